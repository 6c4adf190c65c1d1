/*
 * Saves, loads and deletes a single Play Games snapshot, named by GAME_PROGRESS_SNAPSHOT_NAME,
 * through static methods on one shared instance. Each operation first waits, through
 * LLSnapshotCoordinator, for any earlier use of the snapshot to close, then opens it in
 * waitForClosedAndOpen and hands the open snapshot to a read, write or delete step. Results go to
 * the two callback proxies set by setCallbacks: the save callback receives a boolean and the load
 * callback receives the text, with false or "" on failure. Load and save expect setCallbacks to
 * have been called, since each of their paths calls a proxy. Busy flags turn away a second load or
 * save while one is still running.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;
import com.beldavel.LLSocialGPGS.util.LLSnapshotCoordinator;

import java.io.IOException;

/**
 * Can be easily used by calling static methods.
 */
public class LLSavedGamesGPGS {
    //region Fields
    private static final String TAG = "LLSavedGamesGPGS";

    /**
     * Answered with the snapshot text, or with "" when the load is turned away or fails.
     */
    private BeldaVelCallbackProxy _callbackLoaded;
    /**
     * Answered with true only after a successful commit, and with false otherwise.
     */
    private BeldaVelCallbackProxy _callbackSaved;

    /**
     * At most one load and one save run at a time.
     */
    private boolean _isLoading;
    private boolean _isSaving;

    /**
     * Every operation uses this one snapshot name.
     */
    private String GAME_PROGRESS_SNAPSHOT_NAME = "Game_Progress";
    // endregion

    // region Constructors
    private LLSavedGamesGPGS () {
        LLCustomDebug.logDebug(TAG, "Start LLSavedGamesGPGS");
    }
    // endregion

    // region Static Methods
    /**
     * Delete the saved snapshot.
     */
    public static void LLSavedGamesGPGSDeleteGameProgress () {
        getInstance().deleteGameProgress();
    }

    public static void LLSavedGamesGPGSInit () {
        getInstance().initialize();
    }

    public static void LLSavedGamesGPGSLoadGameProgress () {
        getInstance().loadGameProgress();
    }

    public static void LLSavedGamesGPGSSaveGameProgress (String progress) {
        getInstance().saveGameProgress(progress);
    }

    public static void LLSavedGamesGPGSSetCallbacks (
            ILLLibSetCallback callbackSaved,
            ILLLibSetCallback callbackLoaded
    ) {
        getInstance().setCallbacks(callbackSaved, callbackLoaded);
    }
    // endregion

    // region Setter & Getter
    private static LLSavedGamesGPGS getInstance () {
        return LLSavedGamesGPGS.Singleton.getInstance();
    }

    /**
     * Returns null when there is no current LLActivity or no signed-in account; operations check
     * this first and call it again later to get a client for each coordinator call.
     */
    private SnapshotsClient getSnapshotsClient () {
        SnapshotsClient client;
        if (getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) {
            client = Games.getSnapshotsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
        } else {
            client = null;
        }
        return client;
    }

    private Activity getCurrentActivity () {
        return LLActivity.selfInstance;
    }
    // endregion

    //region Private Methods
    private void deleteGameProgress () {
        // Skipped while a save runs, so a delete does not overlap the write of the same snapshot;
        // it may still run alongside a load. A skipped delete is not reported to any callback.
        if (!_isSaving && getSnapshotsClient() != null) {
            deleteSnapshot();
        }
    }

    private void deleteSnapshot () {
        LLCustomDebug.logDebug(TAG, "Delete game progress snapshot");

        // Both flags false, so a failure while waiting or opening clears no flag and answers no
        // callback.
        waitForClosedAndOpen(GAME_PROGRESS_SNAPSHOT_NAME, false, false)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        // A conflict gives no data to delete.
                        if (snapshotDataOrConflict.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");
                            return;
                        }
                        // The snapshot is open - you can proceed to delete it:
                        LLCustomDebug.logDebug(TAG, "Snapshot found, deleting...");
                        Snapshot snapshot = snapshotDataOrConflict.getData();
                        // The result of the delete is not observed.
                        LLSnapshotCoordinator.getInstance().delete(getSnapshotsClient(), snapshot.getMetadata());
                    }
                });
    }

    /**
     * Only logs; it prepares no state that the other methods read.
     */
    private void initialize () {
        LLCustomDebug.logDebug(TAG, "LLSavedGamesGPGS initialize");
    }

    /**
     * Reports the failure to the operation that failed and clears only its flag, so a load or
     * delete that fails leaves a running save alone. A delete has no callback.
     */
    private void invokeCallbackFailedAndReset (boolean isSave, boolean isLoad) {
        if (isSave) {
            _callbackSaved.OnCallback(false);
            _isSaving = false;
        } else if (isLoad) {
            _callbackLoaded.OnCallback("");
            _isLoading = false;
        }
    }

    private void loadGameProgress () {
        // A turned-away load is answered "" at once and leaves _isLoading set, so the running load
        // still reports its own result later.
        if (_isLoading || getSnapshotsClient() == null) {
            _callbackLoaded.OnCallback("");
        } else {
            _isLoading = true;
            loadSnapshot(GAME_PROGRESS_SNAPSHOT_NAME);
        }
    }

    private void loadSnapshot (String fileName) {
        // isLoad is true, so a failure while waiting or opening answers the load callback with ""
        // and clears _isLoading.
        waitForClosedAndOpen(fileName, false, true)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        if (snapshotDataOrConflict.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");

                            // A conflict ends the load with "" and frees the flag.
                            _isLoading = false;
                            _callbackLoaded.OnCallback("");
                        } else {
                            Snapshot snapshot = snapshotDataOrConflict.getData();
                            // readSavedGame answers the callback; the snapshot is then discarded
                            // and closed unchanged, and a failed close is only logged.
                            readSavedGame(snapshot);

                            // Make sure to close unwanted Snapshots!
                            LLSnapshotCoordinator.getInstance().discardAndClose(getSnapshotsClient(), snapshot)
                                    .addOnFailureListener(
                                            new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    LLCustomDebug.logDebug(TAG, "There was a problem discarding the snapshot! " + e);
                                                }
                                            }
                                    );
                        }
                    }
                });
    }

    private void readSavedGame (Snapshot snapshot) {
        // Cleared before reading, so both the success path and the IOException path leave the load
        // finished.
        _isLoading = false;

        try {
            byte[] data = snapshot.getSnapshotContents().readFully();

            // Decoded with the platform default charset, which matches the plain getBytes() used
            // in saveGameProgress.
            String json = (data == null) ? "" : new String(data);

            LLCustomDebug.logDebug(TAG, "Snapshot loaded. " + snapshot.getMetadata().getUniqueName() + ", json: \n" + json);

            _callbackLoaded.OnCallback(json);
        } catch (IOException e) {
            LLCustomDebug.logDebug(TAG, "Error while reading snapshot contents: " + e);

            _callbackLoaded.OnCallback("");
        }
    }

    private void saveGameProgress (String progressJSON) {
        // A turned-away save is answered false at once and leaves _isSaving set for the save
        // already running.
        if (_isSaving || getSnapshotsClient() == null) {
            _callbackSaved.OnCallback(false);
        } else {
            _isSaving = true;
            saveSnapshot(GAME_PROGRESS_SNAPSHOT_NAME, progressJSON.getBytes());
        }
    }

    private void saveSnapshot (String fileName, final byte[] data) {
        // isSave is true, so a failure while waiting or opening answers the save callback with
        // false and clears _isSaving.
        waitForClosedAndOpen(fileName, true, false)
                .addOnSuccessListener(new OnSuccessListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                    @Override
                    public void onSuccess(SnapshotsClient.DataOrConflict<Snapshot> snapshotDataOrConflict) {
                        if (snapshotDataOrConflict.isConflict()) {
                            LLCustomDebug.logDebug(TAG, "Conflict was not resolved automatically.");

                            _isSaving = false;
                            _callbackSaved.OnCallback(false);
                        } else {
                            Snapshot snapshot = snapshotDataOrConflict.getData();

                            // writeSnapshot clears _isSaving and answers the callback once the
                            // commit finishes.
                            writeSnapshot(snapshot, data);
                        }
                    }
                });
    }

    private void setCallbacks (ILLLibSetCallback callbackSaved, ILLLibSetCallback callbackLoaded) {
        // Each call replaces both proxies; an operation that is already running answers whichever
        // proxy the field holds when it finishes.
        _callbackSaved = new BeldaVelCallbackProxy(callbackSaved, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        _callbackLoaded = new BeldaVelCallbackProxy(callbackLoaded, BeldaVelCallbackProxy.HandlerMode.SaveThread);
    }

    /**
     * A failure in either stage clears the caller's busy flag and reports failure through
     * invokeCallbackFailedAndReset, once. The caller's success listener runs only after the open
     * succeeds.
     */
    private Task<SnapshotsClient.DataOrConflict<Snapshot>> waitForClosedAndOpen (final String filename, final boolean isSave, final boolean isLoad) {
        LLCustomDebug.logDebug(TAG, "Opening snapshot using name " + filename);

        return LLSnapshotCoordinator.getInstance().waitForClosed(filename)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        LLCustomDebug.logDebug(TAG, "There was a problem waiting for the file to close! " + exception);

                        invokeCallbackFailedAndReset(isSave, isLoad);
                    }
                })
                .continueWithTask(new Continuation<Result, Task<SnapshotsClient.DataOrConflict<Snapshot>>>() {
                    @Override
                    public Task<SnapshotsClient.DataOrConflict<Snapshot>> then(Task<Result> task) throws Exception {
                        // The wait's failure is already reported: the snapshot is not opened.
                        if (!task.isSuccessful()) {
                            throw task.getException();
                        }
                        // The client is fetched again here, after the wait, instead of reusing the
                        // one the caller checked.
                        return LLSnapshotCoordinator.getInstance().open(getSnapshotsClient(), filename, true, 2)
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception exception) {
                                        LLCustomDebug.logDebug(TAG, "There was a problem opening the current save file. Error: " + exception);

                                        invokeCallbackFailedAndReset(isSave, isLoad);
                                    }
                                });
                    }
                });
    }

    private void writeSnapshot (final Snapshot snapshot, final byte[] data) {
        LLCustomDebug.logDebug(TAG, "Writing data to snapshot: " + snapshot.getMetadata().getUniqueName());

        // Set the data payload for the snapshot.
        snapshot.getSnapshotContents().writeBytes(data);
        // Create the change operation.
        SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder().build();

        // Commit the operation.
        LLSnapshotCoordinator.getInstance().commitAndClose(getSnapshotsClient(), snapshot, metadataChange)
                .addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                    @Override
                    public void onComplete(Task<SnapshotMetadata> task) {
                        // Cleared before either outcome is reported, so a save requested after the
                        // callback is accepted.
                        _isSaving = false;

                        if (task.isSuccessful()) {
                            LLCustomDebug.logDebug(TAG, "Snapshot saved!");
                            _callbackSaved.OnCallback(true);
                        } else {
                            LLCustomDebug.logDebug(TAG, "There was a problem writing the snapshot! " + task.getException());
                            _callbackSaved.OnCallback(false);
                        }
                    }
                });
    }
    // endregion

    // region Inner Classes

    private static class Singleton {
        /**
         * Created when Singleton is first used, which is the first getInstance call; class
         * initialization runs this only once.
         */
        private static final LLSavedGamesGPGS instance = new LLSavedGamesGPGS();

        private static LLSavedGamesGPGS getInstance() {
            return LLSavedGamesGPGS.Singleton.instance;
        }
    }
    // endregion
}
