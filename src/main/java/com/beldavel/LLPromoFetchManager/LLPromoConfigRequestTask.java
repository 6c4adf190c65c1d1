/*
 * Fetches a promo configuration as JSON over HTTPS on a background thread and passes the parsed
 * result to a listener on the main thread. doInBackground takes the URL, the authorization value
 * and a version string, in that order, and calls getPromoConfigFromServer. That method sends a
 * conditional GET. A 200 body is cached in preferences under a key built from the URL and then
 * parsed. A 304 reuses that cached body. Any other status, a missing cache entry or any exception
 * gives the listener null. The listener must be set before the task runs.
 */
package com.beldavel.LLPromoFetchManager;

import android.os.AsyncTask;

import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig> {
    /**
     * Joined with the request URL and passed through getBundlePreferencesKey, so each endpoint has
     * its own cached body.
     */
    private static final String CACHED_SERVER_RESPONSE_KEY = "CACHED_SERVER_RESPONSE";
    private ICompleteListener completeListener;

    /**
     * Returns this so the call can be chained with execute.
     */
    public LLPromoConfigRequestTask setCompleteListener(ICompleteListener completeListener) {
        this.completeListener = completeListener;

        return this;
    }

    private LLServerPromoConfig getPromoConfigFromServer(String postUrl, String authString, String versionString) throws IOException {
        LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Start request with ifMatchValue: " + versionString + ", url: " + postUrl);

        LLServerPromoConfig config = null;
        BufferedReader reader = null;
        String configString = "";

        try {
            // A URL that is not https gives a different connection class, and the cast throws;
            // doInBackground catches that and reports null.
            HttpsURLConnection connection = (HttpsURLConnection) new URL(postUrl).openConnection();

            connection.setRequestMethod("GET");
            // Connect times out after 5 s and reads after 10 s; either throws
            // SocketTimeoutException, which also ends as null.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("authorization", authString);
            // The server's 304 reply to this version is taken to mean the cached body is still
            // current.
            connection.setRequestProperty("if-match", versionString);
            connection.setRequestProperty("cache-control", "no-cache");
            connection.setRequestProperty("platform", "android");

            connection.connect();

            LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Response code: " + connection.getResponseCode() + ", message: " + connection.getResponseMessage());

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Server response received");

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                StringBuilder responseBuilder = new StringBuilder();
                String line;

                // readLine strips line endings, so each line is re-appended with "\n"; the
                // trailing newline does not affect Gson.
                while ((line = reader.readLine()) != null) {
                    responseBuilder.append(line).append("\n");
                }

                configString = responseBuilder.toString();

                // The raw body is cached before parsing; malformed JSON then throws from fromJson
                // and reaches doInBackground.
                LLCustomPreferences.putString(
                        LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY.concat(postUrl)),
                        configString
                );
            } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Not modified: reuse the response cached for this URL
                LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Data not modified, cached server response use.");

                configString = LLCustomPreferences.getString(
                        LLPromoFetchManager.getInstance().getCurrentActivity(),
                        LLPromoFetchManager.getInstance().getBundlePreferencesKey(CACHED_SERVER_RESPONSE_KEY.concat(postUrl)),
                        ""
                );
            }

            // Empty when the status was neither 200 nor 304, or when a 304 found no cached body;
            // config then stays null.
            if (!configString.isEmpty()) {
                config = new Gson().fromJson(configString, LLServerPromoConfig.class);
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return config;
    }

    @Override
    protected LLServerPromoConfig doInBackground(String... params) {
        // Expects at least three parameters; fewer would throw before the try block.
        String url = params[0];
        String authString = params[1];
        String versionString = params[2];

        LLServerPromoConfig config = null;

        try {
            config = getPromoConfigFromServer(url, authString, versionString);
        } catch (Exception e) {
            LLCustomDebug.logDebug(LLPromoFetchManager.TAG, "Error getting data from server: " + e);
        }

        return config;
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig result) {
        // AsyncTask runs this on the main thread, so the listener may touch the UI.
        completeListener.onComplete(result);
    }

    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig config);
    }
}
