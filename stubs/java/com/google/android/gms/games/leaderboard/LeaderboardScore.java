/*
 * Stand-in for Google Play Games' LeaderboardScore (play-services-games, not served).
 */
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {
    private final Player scoreHolder;
    private final long rank;
    private final long rawScore;

    /**
     * Play Games' LeaderboardScore is an interface, without this public constructor.
     */
    public LeaderboardScore(Player scoreHolder, long rank, long rawScore) {
        this.scoreHolder = scoreHolder;
        this.rank = rank;
        this.rawScore = rawScore;
    }

    public Player getScoreHolder() {
        return scoreHolder;
    }

    public long getRank() {
        return rank;
    }

    public long getRawScore() {
        return rawScore;
    }
}
