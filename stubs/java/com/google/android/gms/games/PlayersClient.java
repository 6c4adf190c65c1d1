/*
 * Stand-in for Google Play Games' PlayersClient (play-services-games, not served). The friends are
 * the other players who have signed in.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class PlayersClient {
    private final Player player;

    PlayersClient(Player player) {
        this.player = player;
    }

    public Task<Player> getCurrentPlayer() {
        return Tasks.forResult(player);
    }

    public Task<AnnotatedData<PlayerBuffer>> loadFriends(int pageSize, boolean forceReload) {
        List<Player> friends = new ArrayList<>();
        for (Player other : Games.players.values()) {
            if (friends.size() < pageSize && !other.getPlayerId().equals(player.getPlayerId())) {
                friends.add(other);
            }
        }
        return Tasks.forResult(new AnnotatedData<>(new PlayerBuffer(friends)));
    }
}
