/*
 * Stand-in for Google Play Games' AchievementsClient (play-services-games, not served).
 * Achievements are unlocked and incremented in memory per player; an achievement is known from
 * its first unlock or increment.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AchievementsClient {
    // By player id, then achievement id.
    private static final Map<String, Map<String, Achievement>> achievements = new HashMap<>();

    private final Map<String, Achievement> mine;

    AchievementsClient(Player player) {
        if (!achievements.containsKey(player.getPlayerId())) {
            achievements.put(player.getPlayerId(), new LinkedHashMap<String, Achievement>());
        }
        mine = achievements.get(player.getPlayerId());
    }

    public void unlock(String id) {
        mine.put(id, new Achievement(id, Achievement.STATE_UNLOCKED, get(id).getCurrentSteps()));
    }

    public void increment(String id, int numSteps) {
        mine.put(id, new Achievement(id, get(id).getState(), get(id).getCurrentSteps() + numSteps));
    }

    /** Play Games' own screen: nothing is drawn for it. */
    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }

    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(new ArrayList<>(mine.values()))));
    }

    private Achievement get(String id) {
        return mine.containsKey(id) ? mine.get(id) : new Achievement(id, Achievement.STATE_REVEALED, 0);
    }
}
