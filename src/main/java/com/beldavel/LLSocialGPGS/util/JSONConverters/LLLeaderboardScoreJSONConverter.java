package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Scores as a JSON array: each row is the holder's player object with its rank and score.
 */
public class LLLeaderboardScoreJSONConverter {
    public String toJSON(LeaderboardScoreBuffer scores) {
        try {
            JSONArray array = new JSONArray();
            for (LeaderboardScore score : scores) {
                array.put(LLPlayerJSONConverter.toJSONObject(score.getScoreHolder())
                        .put("rank", score.getRank())
                        .put("score", score.getRawScore()));
            }
            return array.toString();
        } catch (JSONException e) {
            return "";
        }
    }
}
