/*
 * Tracks the Google Play Games sign-in state of the local player and exposes it through static
 * entry points on one shared instance. initialize must run first with an LLActivity: it keeps the
 * activity weakly, hooks the sign-in connector into that activity, and registers the sign-in
 * listener. authenticate queues each caller's callback and starts a sign-in only when no
 * connection or player load is already underway. The sign-in listener then loads the current
 * player as JSON and drains the queue with the result. Friends are loaded on demand, and the last
 * successful JSON is cached for later reads.
 */
package com.beldavel.LLSocialGPGS;

import android.app.Activity;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.ILLLibSetCallback;
import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.BeldaVelCallbackProxy;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;
import com.beldavel.LLSocialGPGS.util.JSONConverters.LLPlayerJSONConverter;
import com.beldavel.LLSocialGPGS.util.LLGoogleSignInConnector;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;

/**
 * <p>References:</p>
 * <ul>
 *     <li>{@link Player}</li>
 * </ul>
 */
public class LLLocalUserGPGS {
    //region Fields
    private static final String TAG = "LLLocalUserGPGS";

    // How many friends one load asks for.
    private static final int FRIENDS_PAGE_SIZE = 200;

    /**
     * Set only by initialize, and only when the activity is an LLActivity; held weakly so this
     * singleton does not keep the activity alive.
     */
    private WeakReference<Activity> _activity = null;

    /**
     * Player JSON from the last successful current-player load; "" until then, and kept unchanged
     * when a later load fails.
     */
    private String _currentPlayerJSON;
    private String _friendsJSON;
    private LLPlayerJSONConverter _playerJSONConverter;
    /**
     * True while a current-player request is in flight; authenticate reads it so that no new
     * sign-in starts before the queued callbacks are drained.
     */
    private boolean _isLoadingCurrentPlayer;

    /**
     * Callbacks from authenticate waiting for a sign-in result; each one is polled and answered
     * once, so a caller that queues during a run receives that run's outcome.
     */
    private Queue <BeldaVelCallbackProxy> _callbacksAuthenticate;

    /**
     * {@link LLGoogleSignInConnector} callbacks.
     */
    private ILLSignInListener _signInListener = new ILLSignInListener() {
        @Override
        public void onComplete(boolean success) {
            // On success, callbacks are answered only after the player load finishes, so
            // getCurrentPlayerJSON already holds the new data when they fire; they receive true
            // even if that player load failed.
            LLCustomDebug.logDebug(TAG, "Signed-in: " + success);

            if (success) {
                loadCurrentPlayerJSON(new Runnable() {
                    @Override
                    public void run() {
                        while (!_callbacksAuthenticate.isEmpty()) {
                            BeldaVelCallbackProxy callback = _callbacksAuthenticate.poll();
                            callback.OnCallback(true);
                        }
                    }
                });
            } else {
                // On failure every queued callback receives false and the queue ends empty.
                while (!_callbacksAuthenticate.isEmpty()) {
                    BeldaVelCallbackProxy callback = _callbacksAuthenticate.poll();
                    callback.OnCallback(false);
                }
            }
        }
    };
    //endregion

    //region Constructors
    private LLLocalUserGPGS () {
        LLCustomDebug.logDebug(TAG, "Create LLLocalUserGPGS");

        _currentPlayerJSON = "";
        _friendsJSON = "";
        _playerJSONConverter = new LLPlayerJSONConverter();

        _callbacksAuthenticate = new LinkedList<BeldaVelCallbackProxy>();
    }
    //endregion

    //region Static Methods
    public static void LLLocalUserGPGSAuthenticate (ILLLibSetCallback callback) {
        // Each static method forwards to the single shared instance.
        getInstance().authenticate(callback);
    }

    public static String LLLocalUserGPGSGetCurrentPlayerJSON () {
        return getInstance().getCurrentPlayerJSON();
    }

    public static String LLLocalUserGPGSGetFriends () {
        return getInstance().getFriends();
    }

    public static boolean LLLocalUserGPGSIsAuthenticated () {
        return getInstance().isAuthenticated();
    }

    public static boolean LLLocalUserGPGSIsUnderage () {
        return getInstance().isUnderage();
    }

    public static void LLLocalUserGPGSLoadFriends (ILLLibSetCallback callback) {
        getInstance().loadFriends(callback);
    }
    //endregion

    //region Getters & Setters
    public static LLLocalUserGPGS getInstance () {
        return LLLocalUserGPGS.Singleton.getInstance();
    }

    private Activity getCurrentActivity () {
        return _activity.get();
    }
    //endregion

    //region Public Methods
    public void initialize (Activity activity, String webClientID) {
        LLCustomDebug.logDebug(TAG, "Initialize LLLocalUserGPGS with webClientId " + webClientID );

        // Any other activity type is ignored: nothing is stored and no listener is registered.
        if (activity instanceof LLActivity) {
            _activity = new WeakReference<>(activity);
            ((LLActivity)activity).AddHandler(LLGoogleSignInConnector.getInstance().getActivityListener());

            // A null id skips the server auth code request; when made, the request comes before
            // the connector is initialized with the activity.
            if (webClientID != null) {
                LLGoogleSignInConnector.requestServerAuthCode(webClientID);
            }

            LLGoogleSignInConnector.initializeInstance(activity);
            // The listener is set after initializeInstance, so sign-in results from this connector
            // reach _signInListener.
            LLGoogleSignInConnector.getInstance().setListener(_signInListener);
        }
    }
    //endregion

    //region Private Methods
    private void authenticate (ILLLibSetCallback callback) {
        BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(
                callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread
        );
        // Queued before the check below, so a caller arriving during a sign-in or player load is
        // answered by that run's listener rather than starting a new one.
        _callbacksAuthenticate.add(callbackProxy);

        if (!LLGoogleSignInConnector.getInstance().isConnecting() && !_isLoadingCurrentPlayer) {
            LLGoogleSignInConnector.getInstance().authenticate(true);
        }
    }

    private String getCurrentPlayerJSON () {
        // Null-safe, although the constructor sets "" and only a converter result replaces it.
        return (_currentPlayerJSON == null) ? "" : _currentPlayerJSON;
    }

    private String getFriends () {
        // Never returns null. It returns "" until the first friends load succeeds.
        return _friendsJSON;
    }

    private boolean isAuthenticated () {
        return LLGoogleSignInConnector.getInstance().isSignedIn();
    }

    /**
     * Always false; no age check is made.
     */
    private boolean isUnderage () {
        return false;
    }

    private void loadCurrentPlayerJSON (final Runnable callback) {
        // With no activity or no signed-in account, nothing is requested and callback runs at once.
        if(getCurrentActivity() != null && LLGoogleSignInConnector.getInstance().isSignedIn()) {
            // Set before the request and cleared in its listener, which covers the gap between
            // sign-in success and the draining of the queue.
            _isLoadingCurrentPlayer = true;
            Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount())
                    .getCurrentPlayer()
                    .addOnCompleteListener(new OnCompleteListener<Player>() {
                @Override
                public void onComplete(Task<Player> task) {
                    _isLoadingCurrentPlayer = false;

                    String msg;

                    if (task.isSuccessful()) {
                        // Only a successful load replaces the cached JSON; a failure keeps the
                        // previous value.
                        _currentPlayerJSON = _playerJSONConverter.toJSON(task.getResult());
                        msg = "CurrentPlayer data: " + _currentPlayerJSON;
                    } else {
                        msg = "Could not get CurrentPlayer with error: " + task.getException();
                    }

                    LLCustomDebug.logDebug(TAG, msg);

                    if (callback != null) {
                        // Runs whether the load succeeded or failed.
                        callback.run();
                    }
                }
            });
        } else if (callback != null) {
            callback.run();
        }
    }

    private void loadFriends (ILLLibSetCallback callback) {
        final BeldaVelCallbackProxy callbackProxy = new BeldaVelCallbackProxy(
                callback,
                BeldaVelCallbackProxy.HandlerMode.SaveThread
        );

        // With no activity or no signed-in account, "" is answered at once.
        if (getCurrentActivity() == null || !LLGoogleSignInConnector.getInstance().isSignedIn()) {
            callbackProxy.OnCallback("");
            return;
        }

        // Asks for one page of up to FRIENDS_PAGE_SIZE friends without forcing a reload; only that
        // first page is converted.
        Games.getPlayersClient(getCurrentActivity(), LLGoogleSignInConnector.getInstance().getLastSignedInAccount())
                .loadFriends(FRIENDS_PAGE_SIZE, false)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<PlayerBuffer>>() {
            @Override
            public void onComplete(Task<AnnotatedData<PlayerBuffer>> task) {
                String result = "";
                String msg;

                if (task.isSuccessful()) {
                    // Converted before release(). On failure the JSON from the last successful
                    // load is kept for LLLocalUserGPGSGetFriends.
                    PlayerBuffer friends = task.getResult().get();
                    result = (friends != null) ? _playerJSONConverter.toJSON(friends) : "";
                    _friendsJSON = result;
                    msg = "Friends data: " + result;

                    if (friends != null) {
                        friends.release();
                    }
                } else {
                    msg = "Could not get Friends with error: " + task.getException();
                }

                LLCustomDebug.logDebug(TAG, msg);

                // A failed load answers "" here even though _friendsJSON still holds the older
                // data.
                callbackProxy.OnCallback(result);
            }
        });
    }
    //endregion

    //region Inner Classes
    private static class Singleton {
        /**
         * Created when Singleton is first used, which is the first getInstance call; class
         * initialization runs this only once.
         */
        private static final LLLocalUserGPGS instance = new LLLocalUserGPGS();

        private static LLLocalUserGPGS getInstance() {
            return Singleton.instance;
        }
    }
    //endregion
}
