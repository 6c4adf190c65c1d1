/*
 * Exposes Google Play Games leaderboards and achievements to callers through static entry points,
 * each of which forwards to one lazily created instance. Every operation first gets a fresh Games
 * client for the current LLActivity and the account last signed in through
 * LLGoogleSignInConnector. If there is no activity or no signed-in account, the operation reports
 * false or an empty string through its callback. Asynchronous loads turn the returned data buffers
 * into JSON strings, release the buffers, and pass the JSON back through a BeldaVelCallbackProxy.
 * Integer arguments from callers are enum ordinals that are resolved here.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLAchievementJSONConverter;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLLeaderboardScoreJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGooglePermission;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

public class LLSocialGPGS {
    private final static String TAG = "LLSocialGPGS";

    // Request code used when launching the Play Games UI
    private static final int RC_GAMES_UI = 4999;

    /**
     * LLSocialGPGSLoadScores picks a constant by its ordinal, so reordering these constants
     * changes what each caller's int selects.
     */
    private enum LLLeaderboardType {
        CurrentPlayer,
        Centered,
        Top
    }

    /**
     * Like LLLeaderboardType, this is indexed by ordinal from LLSocialGPGSLoadScores, so the order
     * of the constants is part of the calling contract.
     */
    private enum LLTimeSpan {
        Daily,
        Weekly,
        AllTime
    }

    /**
     * Both converters live as long as the single instance and are used inside asynchronous
     * completion listeners.
     */
    private LLLeaderboardScoreJSONConverter _leaderboardScoreJSONConverter;
    private LLAchievementJSONConverter _achievementJSONConverter;

    // Prevent multiply instance
    private LLSocialGPGS() {
        LLCustomDebug.logDebug(TAG, "Create LLSocialGPGS");
        _leaderboardScoreJSONConverter = new LLLeaderboardScoreJSONConverter();
        _achievementJSONConverter = new LLAchievementJSONConverter();
    }

    /**
     * Holder idiom: the JVM creates the instance once, when this class is first initialized by
     * getInstance, and no explicit locking is needed.
     */
    private static class Singleton {
        private static final LLSocialGPGS instance = new LLSocialGPGS();

        private static LLSocialGPGS getInstance() {
            return instance;
        }
    }

    private static LLSocialGPGS getInstance() {
        return Singleton.getInstance();
    }


    /**
     * Every non-null constant is mapped. A null time span throws NullPointerException at the switch.
     */
    private int getTimeSpanValue(LLTimeSpan timeSpan) {
        switch (timeSpan) {
            case Daily:
                return LeaderboardVariant.TIME_SPAN_DAILY;
            case Weekly:
                return LeaderboardVariant.TIME_SPAN_WEEKLY;
            case AllTime:
                return LeaderboardVariant.TIME_SPAN_ALL_TIME;
            default:
                return LeaderboardVariant.TIME_SPAN_ALL_TIME;
        }
    }

    /**
     * This can be null. The client getters below then return null, which the operations treat as
     * unavailable.
     */
    private Activity getCurrentActivity() {
        return LLActivity.selfInstance;
    }

    private LeaderboardsClient getLeaderboardsClient() {

        // Both conditions are rechecked on every call, so signing out makes later operations
        // report failure instead of using a stale account.
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            return null;
        }

        // A new client is built on each call and bound to the current activity and last signed-in
        // account, so no client is cached between operations.
        return Games.getLeaderboardsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
    }

    private AchievementsClient getAchievementsClient() {

        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            return null;
        }

        return Games.getAchievementsClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount());
    }


    private void initialize(String clientId) {
        LLCustomDebug.logDebug(TAG, "Initialize LLSocialGPGS");
        LLLocalUserGPGS.getInstance().initialize(getCurrentActivity(), clientId);
    }

    private boolean hasPermission(int index) {
        // The index is an LLGooglePermission ordinal. A value outside its range throws
        // ArrayIndexOutOfBoundsException.
        LLGooglePermission permission = LLGooglePermission.values()[index];
        return LLGoogleSignInConnector.getInstance().hasPermission(permission);
    }

    private void requestPermission(int index, ILLLibSetCallback callback) {

        // Every callback in this class is wrapped in such a proxy and invoked through OnCallback,
        // never directly.
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        LLGooglePermission permission = LLGooglePermission.values()[index];

        // Only the success flag from the connector reaches the caller.
        LLGoogleSignInConnector.getInstance().requestPermission(permission, new ILLPermissionListener() {
            @Override
            public void onComplete(boolean isSuccess) {
                callbackProxy.OnCallback(isSuccess);
            }
        });
    }

    private void signOut() {
        LLGoogleSignInConnector.getInstance().signOut();
    }


    private String getServerAuthCode() {
        return LLGoogleSignInConnector.getInstance().getServerAuthCode();
    }


    /**
     * This calls getLeaderboardsClient again without a null check, so callers must have confirmed
     * that a client exists, as loadScoresJSON does. Centered and CurrentPlayer share the
     * player-centered load and differ only in the row count that loadScoresJSON sets.
     */
    private Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> getLeaderboardTask(final String leaderboardId, final LLLeaderboardType type, final LLTimeSpan timeSpan, final int rows) {

        Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = null;

        switch (type) {
            case Centered:
            case CurrentPlayer:
                // Only the public collection is queried, for both centered and top scores.
                task = getLeaderboardsClient().loadPlayerCenteredScores(leaderboardId, getTimeSpanValue(timeSpan), LeaderboardVariant.COLLECTION_PUBLIC, rows);
                break;
            case Top:
                task = getLeaderboardsClient().loadTopScores(leaderboardId, getTimeSpanValue(timeSpan), LeaderboardVariant.COLLECTION_PUBLIC, rows);
                break;
            default:
                break;
        }

        return task;
    }

    private void showLeaderboardUI() {
        LeaderboardsClient leaderboardsClient = getLeaderboardsClient();

        if (leaderboardsClient != null) {
            LLCustomDebug.logDebug(TAG, "Show leaderboard UI");
            // Only a success listener is attached, so if the intent cannot be fetched, nothing is
            // shown and nothing is reported.
            leaderboardsClient.getAllLeaderboardsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            getCurrentActivity().startActivityForResult(intent, RC_GAMES_UI);
                        }
                    });
        }
    }

    private void loadScoresJSON(final String leaderboardId, final LLLeaderboardType type, final LLTimeSpan timeSpan, int rows, ILLLibSetCallback callback) {

        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        if (getLeaderboardsClient() == null) {

            // An empty string is the no-client result. The caller sees the same value for a failed
            // or empty load.
            callbackProxy.OnCallback("");

        } else {

            // Rows are capped before the CurrentPlayer override. For example, 40 becomes 25 and 10
            // stays 10.
            if (rows > 25) rows = 25;

            // Because this runs after the cap, CurrentPlayer always loads exactly 1 row, whatever
            // was requested.
            if (type == LLLeaderboardType.CurrentPlayer) rows = 1;

            LLCustomDebug.logDebug(TAG, String.format("Try loadScores with leaderboardId: %s, type: %s, rows: %s, time: %s", leaderboardId, type, rows, timeSpan));

            final Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task = getLeaderboardTask(leaderboardId, type, timeSpan, rows);

            // The task is null only when no switch case in getLeaderboardTask matches the type.
            if (task == null) {

                callbackProxy.OnCallback("");

            } else {

                // Not scoped to the activity, so the callback fires even if that activity stops.
                task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<LeaderboardsClient.LeaderboardScores>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<LeaderboardsClient.LeaderboardScores>> task) {

                        String result = "";
                        String message;

                        if (task.isSuccessful()) {

                            LeaderboardsClient.LeaderboardScores scores = task.getResult().get();
                            // The scores are converted before release, because the buffer must not
                            // be read once it is released.
                            result = (scores != null) ? _leaderboardScoreJSONConverter.toJSON(scores.getScores()) : "";

                            message = "LeaderboardScores data: " + result;

                            if (scores != null) {
                                scores.release();
                            }

                        } else {
                            // On failure, result keeps its initial empty string, so the caller
                            // gets the same value as in the no-client case.
                            message = "Could not get LeaderboardScores with error: " + task.getException();
                        }

                        LLCustomDebug.logDebug(TAG, message);

                        callbackProxy.OnCallback(result);
                    }
                });
            }
        }
    }

    /**
     * The submission is not awaited. The callback fires at once and reports only whether a client
     * was available, not whether the score was accepted.
     */
    private void submitScore(long score, String leaderboardId, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final LeaderboardsClient client = getLeaderboardsClient();

        if (client != null) {
            LLCustomDebug.logDebug(TAG, "Submit score " + leaderboardId + " by " + score);
            // No listener is attached to the returned task, so submission errors never reach the
            // caller.
            client.submitScore(leaderboardId, score);
        }

        callbackProxy.OnCallback(client != null);
    }



    /**
     * Like submitScore, this reports only whether a client existed, not whether the unlock
     * succeeded.
     */
    private void unlockAchievement(final String achievementId, ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final AchievementsClient client = getAchievementsClient();

        if (client != null) {
            LLCustomDebug.logDebug(TAG, "Unlock achievement " + achievementId);
            client.unlock(achievementId);
        }

        callbackProxy.OnCallback(client != null);
    }

    /**
     * The step count is passed through unchanged. The callback fires before the increment
     * completes and reflects only whether a client existed.
     */
    private void incrementAchievement(final String achievementId, final int steps, ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);

        final AchievementsClient client = getAchievementsClient();

        if (client != null) {
            LLCustomDebug.logDebug(TAG, "Increment achievement " + achievementId + " by " + steps);
            client.increment(achievementId, steps);
        }

        callbackProxy.OnCallback(client != null);
    }

    private void showAchievementsUI()
    {
        AchievementsClient achievementsClient = getAchievementsClient();

        if (achievementsClient != null) {
            LLCustomDebug.logDebug(TAG, "Show achievements UI");
            achievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // The intent is launched with the shared RC_GAMES_UI request code, the
                            // same one the leaderboard UI uses.
                            getCurrentActivity().startActivityForResult(intent, RC_GAMES_UI);
                        }
                    });
        }
    }

    private void loadAchievements(ILLLibSetCallback callback)
    {
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(callback, BeldaVelCallbackProxy.HandlerMode.SaveThread);
        // This check and the load below each build their own client through getAchievementsClient.
        if (getAchievementsClient() == null) {

            callbackProxy.OnCallback("");

        } else {

            // Passing false lets the Games API return cached achievement data instead of forcing a
            // reload from the server.
            final Task<AnnotatedData<AchievementBuffer>> task = getAchievementsClient().load(false);

            if (task == null) {

                callbackProxy.OnCallback("");

            } else {

                task.addOnCompleteListener(new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<AchievementBuffer>> task) {

                        String result = "";
                        String message;

                        if (task.isSuccessful()) {

                            AchievementBuffer achievements = task.getResult().get();
                            // As with leaderboard scores, the buffer is converted to JSON first
                            // and released only afterwards.
                            result = (achievements != null) ? _achievementJSONConverter.toJSON(achievements) : "";

                            message = "Achievements data: " + result;

                            if (achievements != null) {
                                achievements.release();
                            }

                        } else {
                            message = "Could not get Achievements with error: " + task.getException();
                        }

                        LLCustomDebug.logDebug(TAG, message);

                        callbackProxy.OnCallback(result);
                    }
                });
            }
        }
    }



    // Public static entry points
    public static void LLSocialGPGSInit(String clientId)
    {
        // Initialization passes the current activity and client id to LLLocalUserGPGS. That
        // activity may be null if this runs before LLActivity sets its instance.
        getInstance().initialize(clientId);
    }

    public static void LLSocialGPGSSubmitScore(long value, String leaderboardId, ILLLibSetCallback callback)
    {
        getInstance().submitScore(value, leaderboardId, callback);
    }

    public static void LLSocialGPGSLoadScores(String leaderboardId, int type, int timeSpan, int rows, ILLLibSetCallback callback)
    {
        // The ints are enum ordinals. For type, 0 is CurrentPlayer, 1 is Centered and 2 is Top.
        // For timeSpan, 0 is Daily, 1 is Weekly and 2 is AllTime. Any other value throws
        // ArrayIndexOutOfBoundsException.
        getInstance().loadScoresJSON(leaderboardId, LLLeaderboardType.values()[type], LLTimeSpan.values()[timeSpan], rows, callback);
    }

    public static void LLSocialGPGSUnlockAchievement(String achievementId, ILLLibSetCallback callback)
    {
        getInstance().unlockAchievement(achievementId, callback);
    }

    /**
     * Unlike the other entry points, this answers synchronously with its return value instead of a
     * callback.
     */
    public static boolean LLSocialGPGSHasPermission(int index)
    {
        return getInstance().hasPermission(index);
    }

    public static void LLSocialGPGSRequestPermission(int index, ILLLibSetCallback callback)
    {
        getInstance().requestPermission(index, callback);
    }

    public static void LLSocialGPGSSignOut()
    {
        getInstance().signOut();
    }

    /**
     * The code is returned directly from the sign-in connector without any client check.
     */
    public static String LLSocialGPGSGetServerAuthCode()
    {
        return getInstance().getServerAuthCode();
    }

    public static void LLSocialGPGSShowLeaderboardUI()
    {
        getInstance().showLeaderboardUI();
    }

    public static void LLSocialGPGSShowAchievementsUI()
    {
        getInstance().showAchievementsUI();
    }

    public static void LLSocialGPGSLoadAchievements(ILLLibSetCallback callback)
    {
        getInstance().loadAchievements(callback);
    }


    /**
     * This forwards directly to incrementAchievement, which reports only whether a client was
     * available.
     */
    public static void LLSocialGPGSIncrementAchievement(String achievementId, int steps, ILLLibSetCallback callback)
    {
        getInstance().incrementAchievement(achievementId, steps, callback);
    }
}
