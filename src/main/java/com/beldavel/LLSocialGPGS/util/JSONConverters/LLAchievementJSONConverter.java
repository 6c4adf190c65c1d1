/*
 * Turns a buffer of Play Games achievements into a JSON array string, one object per achievement.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Achievements as a JSON array of their id, state (Achievement.STATE_*) and current steps.
 */
public class LLAchievementJSONConverter {
    /**
     * An empty buffer gives "[]". A JSONException anywhere gives "" rather than a partial array.
     */
    public String toJSON(AchievementBuffer achievements) {
        try {
            JSONArray array = new JSONArray();
            for (Achievement achievement : achievements) {
                array.put(new JSONObject()
                        .put("achievementId", achievement.getAchievementId())
                        .put("state", achievement.getState())
                        .put("currentSteps", achievement.getCurrentSteps()));
            }
            return array.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
