/*
 * Stand-in for Google Play Games' LeaderboardsClient (play-services-games, not served). Scores are
 * kept in memory per leaderboard with player and time; a load ranks each player's best score in
 * the time span, best first.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardsClient {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    // Every submission, by leaderboard id.
    private static final Map<String, List<Submission>> submissions = new HashMap<>();

    private final Player player;

    LeaderboardsClient(Player player) {
        this.player = player;
    }

    public void submitScore(String leaderboardId, long score) {
        if (!submissions.containsKey(leaderboardId)) {
            submissions.put(leaderboardId, new ArrayList<Submission>());
        }
        submissions.get(leaderboardId).add(new Submission(player, score, System.currentTimeMillis()));
    }

    /** Play Games' own screen: nothing is drawn for it. */
    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
    }

    /**
     * The collection argument is ignored, so public and friends collections give the same rows,
     * and maxResults is not held to Play Games' range of 1 to 25.
     */
    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        return scores(ranked(leaderboardId, span), 0, maxResults);
    }

    /** The rows around the player's; the top rows when the player has no score. */
    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
        List<LeaderboardScore> ranked = ranked(leaderboardId, span);
        int index = 0;
        for (int i = 0; i < ranked.size(); i++) {
            if (ranked.get(i).getScoreHolder().getPlayerId().equals(player.getPlayerId())) {
                index = i;
            }
        }
        int start = Math.max(0, Math.min(index - maxResults / 2, ranked.size() - maxResults));
        return scores(ranked, start, maxResults);
    }

    private static Task<AnnotatedData<LeaderboardScores>> scores(List<LeaderboardScore> ranked, int start, int maxResults) {
        List<LeaderboardScore> rows = ranked.subList(start, Math.min(ranked.size(), start + maxResults));
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(new LeaderboardScoreBuffer(rows))));
    }

    private static List<LeaderboardScore> ranked(String leaderboardId, int span) {
        long now = System.currentTimeMillis();
        // Daily and weekly spans are rolling windows of 24 hours and 7 days here, while Play Games
        // resets them at fixed times.
        long since = (span == LeaderboardVariant.TIME_SPAN_DAILY) ? now - DAY_MILLIS
                : (span == LeaderboardVariant.TIME_SPAN_WEEKLY) ? now - 7 * DAY_MILLIS : 0;

        Map<String, Submission> best = new HashMap<>();
        List<Submission> all = submissions.containsKey(leaderboardId) ? submissions.get(leaderboardId) : new ArrayList<Submission>();
        for (Submission submission : all) {
            Submission known = best.get(submission.player.getPlayerId());
            if (submission.time >= since && (known == null || submission.score > known.score)) {
                best.put(submission.player.getPlayerId(), submission);
            }
        }

        List<Submission> order = new ArrayList<>(best.values());
        Collections.sort(order, new Comparator<Submission>() {
            @Override
            public int compare(Submission a, Submission b) {
                return Long.compare(b.score, a.score);
            }
        });

        List<LeaderboardScore> ranked = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            ranked.add(new LeaderboardScore(order.get(i).player, i + 1, order.get(i).score));
        }
        return ranked;
    }

    private static class Submission {
        final Player player;
        final long score;
        final long time;

        Submission(Player player, long score, long time) {
            this.player = player;
            this.score = score;
            this.time = time;
        }
    }

    public static class LeaderboardScores {
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(LeaderboardScoreBuffer scores) {
            this.scores = scores;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }

        /** Nothing to free in memory. */
        public void release() {
        }
    }
}
