/*
 * Turns Play Games players into JSON strings, either one object or an array. Both paths go through
 * a single builder, which the leaderboard converter also uses.
 */
package com.beldavel.LLSocialGPGS.util.JSONConverters;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player as a JSON object, and a buffer of players as an array of them.
 */
public class LLPlayerJSONConverter {
    public String toJSON(Player player) {
        try {
            return toJSONObject(player).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * An empty buffer gives "[]"; a failure on any player gives "" for the whole buffer.
     */
    public String toJSON(PlayerBuffer players) {
        try {
            JSONArray array = new JSONArray();
            for (Player player : players) {
                array.put(toJSONObject(player));
            }
            return array.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Package-private and throwing, so each caller decides how to handle JSONException. Both
     * toJSON overloads turn it into an empty string.
     */
    static JSONObject toJSONObject(Player player) throws JSONException {
        return new JSONObject()
                .put("playerId", player.getPlayerId())
                .put("displayName", player.getDisplayName());
    }
}
