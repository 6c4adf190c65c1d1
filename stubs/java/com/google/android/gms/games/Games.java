/*
 * Stand-in for Google Play Games' Games (play-services-games, not served). It makes the clients
 * for the signed-in account's player and knows every player that a client was made for.
 */
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Games {
    public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

    // The players who have signed in, by player id.
    static final Map<String, Player> players = new LinkedHashMap<>();

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
        return new LeaderboardsClient(playerOf(account));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        return new AchievementsClient(playerOf(account));
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
        return new PlayersClient(playerOf(account));
    }

    public static SnapshotsClient getSnapshotsClient(Activity activity, GoogleSignInAccount account) {
        return new SnapshotsClient(playerOf(account));
    }

    /** The account's player: its id is the account's, its name the email's part before '@'. */
    private static Player playerOf(GoogleSignInAccount account) {
        Player player = new Player(account.getId(), account.getEmail().split("@")[0]);
        players.put(player.getPlayerId(), player);
        return player;
    }
}
