/*
 * Exercises the Play Games static entry points the way the engine calls them, with an
 * ILLLibSetCallback that records each answer in order. Sign-in accounts live in static, in-memory
 * state for the whole process. For that reason setUp signs out, and every test signs in email
 * addresses of its own, so scores and friends from other tests never mix in. A sign-in calls
 * authenticate and then has TestHost answer the sign-in screen that the activity started. Each
 * idle runs the posted callbacks before the assertions read them.
 */
package com.beldavel.LLSocialGPGS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.beldavel.TestHost;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Google Play Games jobs from their static entry points, as the engine calls them, against the
 * in-memory stand-in. Each test signs in accounts of its own, as the stand-in keeps them.
 */
@RunWith(RobolectricTestRunner.class)
public class LLSocialGPGSTest {
    /**
     * Integer codes that the entry points take: permission kinds here, then the score-load types
     * and the time span below.
     */
    private static final int PROFILE = 0;
    private static final int DRIVE_APP_FOLDER = 1;
    private static final int TOP = 2;
    private static final int CENTERED = 1;
    private static final int CURRENT_PLAYER = 0;
    private static final int ALL_TIME = 2;

    private ActivityController<LLActivity> _controller;
    private LLActivity _activity;

    /** The engine's callback: records every answer. */
    private static class Answers implements ILLLibSetCallback {
        /**
         * Answers are kept in call order; tests compare whole lists, so an extra or a missing
         * callback fails them.
         */
        final List<Object> list = new ArrayList<>();

        @Override
        public void OnCallback(Object result) {
            list.add(result);
        }
    }

    @Before
    public void setUp() {
        // setup takes LLActivity through create, start and resume, so it is the running activity
        // before Init.
        _controller = Robolectric.buildActivity(LLActivity.class).setup();
        _activity = _controller.get();
        TestHost.idle();
        LLSocialGPGS.LLSocialGPGSInit("web-client-id");
        // Clears any account left signed in by an earlier test in the same process.
        LLSocialGPGS.LLSocialGPGSSignOut();
    }

    private Answers authenticate() {
        Answers answers = new Answers();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(answers);
        TestHost.idle();
        return answers;
    }

    private void signIn(String email) {
        // Signing out first means the accepted screen makes this email the signed-in account, in
        // place of whoever was signed in before.
        LLSocialGPGS.LLSocialGPGSSignOut();
        authenticate();
        TestHost.acceptSignInScreen(_activity, email);
    }

    private JSONArray loadScores(String leaderboardId, int type, int rows) throws Exception {
        Answers answers = new Answers();
        LLSocialGPGS.LLSocialGPGSLoadScores(leaderboardId, type, ALL_TIME, rows, answers);
        TestHost.idle();
        // The first answer must be a JSON array string; an empty-string answer would throw here,
        // so the signed-out case reads the raw list instead.
        return new JSONArray((String) answers.list.get(0));
    }

    @Test
    public void authenticateAcceptedSignsInThePlayer() throws Exception {
        Answers answers = authenticate();
        TestHost.acceptSignInScreen(_activity, "ada.signin@example.com");

        assertEquals(Arrays.asList(true), answers.list);
        assertTrue(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
        // The display name is the part of the email before the @.
        assertEquals("ada.signin", new JSONObject(LLLocalUserGPGS.LLLocalUserGPGSGetCurrentPlayerJSON()).getString("displayName"));
        assertFalse(LLSocialGPGS.LLSocialGPGSGetServerAuthCode().isEmpty());
    }

    @Test
    public void authenticateCancelledAnswersFalse() {
        Answers answers = authenticate();
        TestHost.cancelSignInScreen(_activity);

        assertEquals(Arrays.asList(false), answers.list);
        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }

    @Test
    public void authenticateAnswersWhenTheActivityStopsDuringSignInOrPlayerLoad() {
        signIn("ada.stops@example.com");
        Answers answers = new Answers();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(answers);
        // The activity stops before the queued work runs, yet the authenticate above must still
        // answer.
        _controller.pause().stop();
        TestHost.idle();

        _controller.restart().resume();
        LLLocalUserGPGS.LLLocalUserGPGSAuthenticate(answers);
        // Runs only the first posted task, so the activity stops part-way through the second
        // authenticate.
        shadowOf(Looper.getMainLooper()).runOneTask();
        _controller.pause().stop();
        TestHost.idle();

        // Each authenticate answers exactly once, with true, even when the activity stops during
        // it.
        assertEquals(Arrays.asList(true, true), answers.list);
    }

    @Test
    public void signOutEndsAuthentication() {
        signIn("ada.signout@example.com");
        // No idle is needed: sign-out takes effect at once.
        LLSocialGPGS.LLSocialGPGSSignOut();

        assertFalse(LLLocalUserGPGS.LLLocalUserGPGSIsAuthenticated());
    }

    @Test
    public void requestPermissionAcceptedGrantsIt() {
        signIn("ada.drive@example.com");
        // Being signed in does not grant the drive app folder permission; the request opens
        // another screen, and accepting it with the same email adds the scope to that account.
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(DRIVE_APP_FOLDER));

        Answers answers = new Answers();
        LLSocialGPGS.LLSocialGPGSRequestPermission(DRIVE_APP_FOLDER, answers);
        TestHost.acceptSignInScreen(_activity, "ada.drive@example.com");

        assertEquals(Arrays.asList(true), answers.list);
        assertTrue(LLSocialGPGS.LLSocialGPGSHasPermission(DRIVE_APP_FOLDER));
    }

    @Test
    public void requestPermissionCancelledAnswersFalse() {
        signIn("ada.profile@example.com");

        Answers answers = new Answers();
        LLSocialGPGS.LLSocialGPGSRequestPermission(PROFILE, answers);
        TestHost.cancelSignInScreen(_activity);

        assertEquals(Arrays.asList(false), answers.list);
        assertFalse(LLSocialGPGS.LLSocialGPGSHasPermission(PROFILE));
    }

    @Test
    public void friendsOfASecondPlayerNameTheFirst() {
        signIn("ada.friends@example.com");
        // The second sign-in switches the current player, so the friends loaded next belong to the
        // second account.
        signIn("bob.friends@example.com");

        Answers answers = new Answers();
        LLLocalUserGPGS.LLLocalUserGPGSLoadFriends(answers);
        TestHost.idle();

        String friends = (String) answers.list.get(0);
        assertTrue(friends.contains("\"ada.friends\""));
        assertFalse(friends.contains("\"bob.friends\""));
        // GetFriends returns the same string that the load callback answered.
        assertEquals(friends, LLLocalUserGPGS.LLLocalUserGPGSGetFriends());
    }

    @Test
    public void scoresLoadRankedForTopCenteredAndCurrentPlayer() throws Exception {
        signIn("ada.scores@example.com");
        LLSocialGPGS.LLSocialGPGSSubmitScore(200, "board-ranks", new Answers());
        signIn("bob.scores@example.com");
        LLSocialGPGS.LLSocialGPGSSubmitScore(100, "board-ranks", new Answers());

        // Rows are ordered by score, highest first: 200 gets rank 1 and 100 gets rank 2.
        JSONArray top = loadScores("board-ranks", TOP, 10);
        assertEquals(2, top.length());
        assertEquals("ada.scores", top.getJSONObject(0).getString("displayName"));
        assertEquals(1, top.getJSONObject(0).getLong("rank"));
        assertEquals(200, top.getJSONObject(0).getLong("score"));
        assertEquals("bob.scores", top.getJSONObject(1).getString("displayName"));
        assertEquals(2, top.getJSONObject(1).getLong("rank"));

        // With only two entries and 10 rows asked, the window centered on the current player
        // covers both, so it matches the top load.
        assertEquals(top.toString(), loadScores("board-ranks", CENTERED, 10).toString());

        // The current-player load gives only the signed-in player's row, with its overall rank of
        // 2.
        JSONArray own = loadScores("board-ranks", CURRENT_PLAYER, 10);
        assertEquals(1, own.length());
        assertEquals("bob.scores", own.getJSONObject(0).getString("displayName"));
        assertEquals(2, own.getJSONObject(0).getLong("rank"));
    }

    @Test
    public void loadScoresCapsRowsAt25() throws Exception {
        // 26 players submit scores 0 to 25; asking for 100 rows still returns only 25.
        for (int i = 0; i < 26; i++) {
            signIn("player" + i + ".cap@example.com");
            LLSocialGPGS.LLSocialGPGSSubmitScore(i, "board-cap", new Answers());
        }

        assertEquals(25, loadScores("board-cap", TOP, 100).length());
    }

    @Test
    public void loadScoresWithoutSignInAnswersEmpty() {
        Answers answers = new Answers();
        LLSocialGPGS.LLSocialGPGSLoadScores("board-ranks", TOP, ALL_TIME, 10, answers);
        TestHost.idle();

        // Without a signed-in account the answer is an empty string, not an empty JSON array.
        assertEquals(Arrays.asList(""), answers.list);
    }

    @Test
    public void achievementsLoadWithStateAndSteps() throws Exception {
        signIn("ada.achievements@example.com");
        LLSocialGPGS.LLSocialGPGSUnlockAchievement("first-win", new Answers());
        // Increments add up: 3 + 2 gives 5 current steps, and this achievement reports state 1
        // while the unlocked one reports 0.
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("ten-wins", 3, new Answers());
        LLSocialGPGS.LLSocialGPGSIncrementAchievement("ten-wins", 2, new Answers());

        Answers answers = new Answers();
        LLSocialGPGS.LLSocialGPGSLoadAchievements(answers);
        TestHost.idle();

        JSONArray achievements = new JSONArray((String) answers.list.get(0));
        assertEquals(2, achievements.length());
        assertEquals("first-win", achievements.getJSONObject(0).getString("achievementId"));
        assertEquals(0, achievements.getJSONObject(0).getInt("state"));
        assertEquals("ten-wins", achievements.getJSONObject(1).getString("achievementId"));
        assertEquals(1, achievements.getJSONObject(1).getInt("state"));
        assertEquals(5, achievements.getJSONObject(1).getInt("currentSteps"));
    }

    @Test
    public void savedGameSavesLoadsAndDeletes() {
        signIn("ada.saves@example.com");
        Answers saved = new Answers();
        Answers loaded = new Answers();
        // Callbacks are set before Init: the save callback gets true on success, and the load
        // callback gets the saved text, or "" when there is none.
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(saved, loaded);
        LLSavedGamesGPGS.LLSavedGamesGPGSInit();

        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":3}");
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSDeleteGameProgress();
        TestHost.idle();
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();

        assertEquals(Arrays.asList(true), saved.list);
        // After the delete, the load finds nothing and answers "".
        assertEquals(Arrays.asList("{\"level\":3}", ""), loaded.list);
    }

    @Test
    public void loadWhileOneRunsAnswersEmptyAtOnce() {
        signIn("ada.busy@example.com");
        Answers loaded = new Answers();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(new Answers(), loaded);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":4}");
        TestHost.idle();

        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        // The second load starts while the first is still pending, so it answers "" at once,
        // before the first delivers the saved data on idle.
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();

        assertEquals(Arrays.asList("", "{\"level\":4}"), loaded.list);
    }

    @Test
    public void aLoadThatFailsToOpenDuringASaveFailsOnlyTheLoad() {
        signIn("ada.overlap@example.com");
        Answers saved = new Answers();
        Answers loaded = new Answers();
        LLSavedGamesGPGS.LLSavedGamesGPGSSetCallbacks(saved, loaded);
        LLSavedGamesGPGS.LLSavedGamesGPGSSaveGameProgress("{\"level\":5}");
        // Save and load are both started before any idle; the load fails to open and answers "",
        // while the save still reports true.
        LLSavedGamesGPGS.LLSavedGamesGPGSLoadGameProgress();
        TestHost.idle();

        assertEquals(Arrays.asList(true), saved.list);
        assertEquals(Arrays.asList(""), loaded.list);
    }
}
