/*
 * Stand-in for Google Play Games' PlayerBuffer (play-services-games, not served): a list in memory.
 */
package com.google.android.gms.games;

import java.util.Iterator;
import java.util.List;

public class PlayerBuffer implements Iterable<Player> {
    private final List<Player> players;

    PlayerBuffer(List<Player> players) {
        this.players = players;
    }

    @Override
    public Iterator<Player> iterator() {
        return players.iterator();
    }

    /** Nothing to free in memory. */
    public void release() {
    }
}
