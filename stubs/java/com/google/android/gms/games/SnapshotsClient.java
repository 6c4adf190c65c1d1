/*
 * Stand-in for Google Play Games' SnapshotsClient (play-services-games, not served). A snapshot's
 * committed bytes are kept in memory per player and name; a snapshot that is open can't be opened
 * again until it is closed or deleted. It never reports a conflict.
 */
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SnapshotsClient {
    // Play Games' status code for a snapshot that does not exist.
    private static final int STATUS_SNAPSHOT_NOT_FOUND = 26570;
    // Play Games' status code for snapshot contents that can't be had, here: already open.
    private static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 26572;

    // Committed bytes, by player id and snapshot name.
    private static final Map<String, byte[]> committed = new HashMap<>();
    // The snapshots open now, by player id and snapshot name.
    private static final Set<String> open = new HashSet<>();

    private final Player player;

    SnapshotsClient(Player player) {
        this.player = player;
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] bytes = committed.get(key(name));
        if (bytes == null && !createIfNotFound) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
        if (!open.add(key(name))) {
            return Tasks.forException(new ApiException(new Status(STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE)));
        }
        SnapshotContents contents = new SnapshotContents(bytes == null ? new byte[0] : bytes);
        return Tasks.forResult(new DataOrConflict<>(new Snapshot(new SnapshotMetadata(name), contents)));
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange metadataChange) {
        open.remove(key(snapshot.getMetadata().getUniqueName()));
        try {
            committed.put(key(snapshot.getMetadata().getUniqueName()), snapshot.getSnapshotContents().readFully());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(snapshot.getMetadata());
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        open.remove(key(snapshot.getMetadata().getUniqueName()));
        return Tasks.forResult(null);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        committed.remove(key(metadata.getUniqueName()));
        open.remove(key(metadata.getUniqueName()));
        return Tasks.forResult(metadata.getUniqueName());
    }

    private String key(String name) {
        return player.getPlayerId() + "/" + name;
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        /** The stand-in never reports a conflict. */
        public boolean isConflict() {
            return false;
        }
    }
}
