package com.beldavel.LLSocialGPGS.util;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps two operations from holding one snapshot open at once: open marks a name open, and the
 * close operations mark it closed when the client's work is done. waitForClosed completes then.
 */
public class LLSnapshotCoordinator {
    //region Fields
    /**
     * The open snapshots by name; each source completes when its snapshot is closed.
     */
    private final Map<String, TaskCompletionSource<Result>> _openSnapshots = new HashMap<>();
    //endregion

    //region Constructors
    private LLSnapshotCoordinator () {
    }
    //endregion

    //region Getters & Setters
    public static LLSnapshotCoordinator getInstance () {
        return Singleton.instance;
    }
    //endregion

    //region Public Methods
    /**
     * Completes at once when no operation holds the snapshot open.
     */
    public Task<Result> waitForClosed (String name) {
        TaskCompletionSource<Result> closed = _openSnapshots.get(name);
        return (closed == null) ? Tasks.<Result>forResult(Status.RESULT_SUCCESS) : closed.getTask();
    }

    public Task<SnapshotsClient.DataOrConflict<Snapshot>> open (SnapshotsClient client, final String name, boolean createIfNotFound, int conflictPolicy) {
        if (!_openSnapshots.containsKey(name)) {
            _openSnapshots.put(name, new TaskCompletionSource<Result>());
        }

        // A snapshot that failed to open is not held.
        return client.open(name, createIfNotFound, conflictPolicy)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        setClosed(name);
                    }
                });
    }

    public Task<SnapshotMetadata> commitAndClose (SnapshotsClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        return client.commitAndClose(snapshot, change).addOnCompleteListener(closing(snapshot.getMetadata()));
    }

    public Task<Void> discardAndClose (SnapshotsClient client, Snapshot snapshot) {
        return client.discardAndClose(snapshot).addOnCompleteListener(closing(snapshot.getMetadata()));
    }

    public Task<String> delete (SnapshotsClient client, SnapshotMetadata metadata) {
        return client.delete(metadata).addOnCompleteListener(closing(metadata));
    }
    //endregion

    //region Private Methods
    private <T> OnCompleteListener<T> closing (final SnapshotMetadata metadata) {
        return new OnCompleteListener<T>() {
            @Override
            public void onComplete(Task<T> task) {
                setClosed(metadata.getUniqueName());
            }
        };
    }

    private void setClosed (String name) {
        TaskCompletionSource<Result> closed = _openSnapshots.remove(name);
        if (closed != null) {
            closed.setResult(Status.RESULT_SUCCESS);
        }
    }
    //endregion

    //region Inner Classes
    private static class Singleton {
        private static final LLSnapshotCoordinator instance = new LLSnapshotCoordinator();
    }
    //endregion
}
