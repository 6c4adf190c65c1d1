/*
 * Wraps Google Sign-In for a games app as one process-wide instance. initializeInstance stores the
 * activity and builds a sign-in client whose options depend on the scopes the cached account
 * already holds. authenticate either tries a silent sign-in, which can fall back to the sign-in
 * screen, or opens that screen directly. Results of the screen and of permission requests arrive
 * through onActivityResult of the listener from getActivityListener. Sign-in outcomes go to every
 * registered listener, while one pending callback receives each permission result, and
 * _isConnecting keeps a second attempt from starting while one is in flight.
 */
package com.beldavel.LLSocialGPGS.util;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLInterfaces;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLPermissionListener;
import com.beldavel.LLSocialGPGS.util.Interfaces.ILLSignInListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LLGoogleSignInConnector {

    private static final String TAG = "LLGoogleSignInConnector";

    /**
     * Request codes passed to startActivityForResult and requestPermissions; onActivityResult
     * claims exactly these four, so other request codes used by the same activity must differ from
     * them.
     */
    private static final int    CONST_CONNECT                       = 5100;
    private static final int    CONST_REQUEST_PERMISSION_PROFILE    = 5101;
    private static final int    CONST_REQUEST_PERMISSION_DRIVE      = 5102;
    private static final int    CONST_REQUEST_PERMISSION_GAMES_LITE = 5103;

    private       Activity                 _activity                = null;
    private final LLInterfaces.ILLActivityListener _activityListener = new LLInterfaces.ILLActivityListener() {

        @Override
        public void onResume() {

        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
        }

        // Returns true only for this class's own request codes, telling the caller the result was
        // consumed; any other code falls through to false.
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            LLCustomDebug.logDebug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

            switch (requestCode) {
                case CONST_CONNECT:
                    handleResultSignIn(resultCode, data);
                    return true;

                // GamesLite gets no extra handling after the grant; handleResultRequestPermission
                // only reports its outcome to the pending callback.
                case CONST_REQUEST_PERMISSION_PROFILE:
                case CONST_REQUEST_PERMISSION_DRIVE:
                case CONST_REQUEST_PERMISSION_GAMES_LITE:
                    handleResultRequestPermission(requestCode, resultCode);
                    return true;
            }

            return false;
        }

        @Override
        public void onDestroy() {
        }

    };
    private       GoogleSignInClient       _googleSignInClient      = null;
    /**
     * Listeners stay registered across attempts, and the list allows duplicates, so a listener
     * added twice is told twice.
     */
    private       List<ILLSignInListener>  _listeners               = new ArrayList<>();
    /**
     * Records every permission passed to the public requestPermission, even one already held, and
     * is never cleared here; onSignedIn relies on it so the profile reconnect runs at most once
     * per process.
     */
    private       Set<LLGooglePermission>  _requestedPermissions    = new HashSet<>();
    /**
     * Holds a single pending callback, so a new request replaces one that has not yet answered.
     */
    private       ILLPermissionListener    _permissionCallback;
    private       boolean                  _isConnecting;
    private       String                   _webClientId             = null;
    /**
     * Read by setupGoogleSignInClient, so it only takes effect when the client is next built;
     * requestServerAuthCode should therefore run before initializeInstance.
     */
    private       boolean                  _isRequestServerAuthCode;
    private       String                   _serverAuthCode          = null;

    private LLGoogleSignInConnector() {
    }

    /**
     * Rebuilds the client so its options include newly held scopes, then signs in silently again
     * only if an account is cached; a silent reconnection passes canInteract false, so failure
     * reports false instead of showing the sign-in screen. With no cached account, listeners hear
     * nothing.
     */
    private void fullReconnection(final boolean isSilentReconnection) {
        LLCustomDebug.logDebug(TAG, "Start full reconnection");

        setupGoogleSignInClient();
        if (isSignedIn()) {
            silentSignIn(!isSilentReconnection);
        }
    }

    private Activity getCurrentActivity() {
        return _activity;
    }

    public static LLGoogleSignInConnector getInstance() {
        return Singleton.getInstance();
    }

    /**
     * A Profile grant only rebuilds the client, while a Drive grant also re-signs so the new scope
     * is applied; the callback is told the result whether granted or denied, then cleared.
     */
    private void handleResultRequestPermission(int requestCode, int resultCode) {
        boolean isSuccess = (resultCode == Activity.RESULT_OK);

        if (isSuccess) {
            LLCustomDebug.logDebug(TAG, "Received permission with request code: " + requestCode);
            switch (requestCode) {
                case CONST_REQUEST_PERMISSION_PROFILE:
                    setupGoogleSignInClient();
                    break;
                case CONST_REQUEST_PERMISSION_DRIVE:
                    fullReconnection(false);
                    break;
            }
        } else {
            LLCustomDebug.logDebug(TAG, "Access denied. Permission with request code: " + requestCode);
        }

        if (_permissionCallback != null) {
            _permissionCallback.onComplete(isSuccess);
            _permissionCallback = null;
        }
    }

    /**
     * Clears _isConnecting first; getResult(ApiException.class) throws when the intent holds no
     * account, so only a real account reaches onSignedIn and the early return, while cancellation
     * and failures both end with listeners told false.
     */
    private void handleResultSignIn(int resultCode, Intent data) {
        _isConnecting = false;
        String resultStatus;
        if (resultCode == Activity.RESULT_OK) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                LLCustomDebug.logDebug(TAG, "Interactive sign-in successful");
                GoogleSignInAccount signInAccount = task.getResult(ApiException.class);
                onSignedIn(signInAccount);
                return;
            } catch (ApiException apiException) {
                resultStatus = "Interactive sign-in failed. " + apiException.getStatusCode() + apiException.getMessage();
            }
        } else {
            resultStatus = "Interactive sign-in canceled";
        }

        LLCustomDebug.logDebug(TAG, resultStatus);
        notifyListeners(false);
    }

    private boolean hasPermission(Scope scope) {
        GoogleSignInAccount account = getLastSignedInAccount();
        return GoogleSignIn.hasPermissions(account, scope);
    }

    /**
     * Must run before the other methods, because the stored activity is used for building the
     * client, looking up the cached account and starting activities; calling it again replaces the
     * activity and rebuilds the client.
     */
    public static void initializeInstance(Activity activity) {
        LLCustomDebug.logDebug(TAG, "Initialize LLGoogleSignInConnector");
        getInstance()._activity = activity;

        getInstance().setupGoogleSignInClient();
    }

    private void notifyListeners(boolean isSuccess) {
        if (_listeners != null) {
            for (ILLSignInListener listener : _listeners) {
                listener.onComplete(isSuccess);
            }
        }
    }

    /**
     * When the cached account already holds the profile scope but Profile has not been marked, the
     * permission is marked (held, so no UI appears) and a silent reconnection follows, so
     * listeners hear the result of that second sign-in instead of this one.
     */
    private void onSignedIn(GoogleSignInAccount account) {
        if (_isRequestServerAuthCode) {
            _serverAuthCode = account.getServerAuthCode();
        }

        LLCustomDebug.logDebug(TAG, "Server auth code " + (_serverAuthCode == null ? "null" : "<hidden>"));
        LLCustomDebug.logDebug(TAG, "Id " + account.getId());

        if (hasPermission(LLGooglePermission.Profile) && !isRequestedPermission(LLGooglePermission.Profile)) {
            requestPermission(LLGooglePermission.Profile, null);
            fullReconnection(true);
        } else {
            _isConnecting = false;
            notifyListeners(true);
        }

    }

    /**
     * The result comes back through onActivityResult under permissionCode and is handled by
     * handleResultRequestPermission.
     */
    private void requestPermission(int permissionCode, Scope... scopes) {

        LLCustomDebug.logDebug(TAG, "Request scopes");
        for (int i = 0; i < scopes.length; i++) {
            LLCustomDebug.logDebug(TAG, "scope " + scopes[i]);
        }

        GoogleSignIn.requestPermissions(getCurrentActivity(), permissionCode, getLastSignedInAccount(), scopes);
    }

    /**
     * A null or empty id leaves any earlier setting unchanged.
     */
    public static void requestServerAuthCode(String webClientId) {
        if (webClientId != null && !webClientId.isEmpty()) {
            getInstance()._isRequestServerAuthCode = true;
            getInstance()._webClientId = webClientId;
        } else {
            LLCustomDebug.logDebug(TAG, "ServerAuthCode will not be requested. WebClientId can't be null or empty!");
        }
    }

    /**
     * Starts from the games defaults and adds profile and Drive app-folder scopes only when the
     * cached account already holds them, so a rebuild after a grant keeps those scopes on later
     * sign-ins; the old client is replaced.
     */
    private void setupGoogleSignInClient() {
        LLCustomDebug.logDebug(TAG, "Setup google sign in client");
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        if (_isRequestServerAuthCode) {
            LLCustomDebug.logDebug(TAG, "Request server auth code");
            builder = builder.requestServerAuthCode(_webClientId);
        }

        if (hasPermission(LLGooglePermission.Profile)) {
            LLCustomDebug.logDebug(TAG, "Request profile");
            builder = builder.requestProfile();
        }

        if (hasPermission(LLGooglePermission.DriveAppFolder)) {
            LLCustomDebug.logDebug(TAG, "Request DriveAppFolder");
            builder = builder.requestScopes(Drive.SCOPE_APPFOLDER);
        }

        GoogleSignInOptions signInOptions = builder.build();
        _googleSignInClient = GoogleSignIn.getClient(getCurrentActivity(), signInOptions);
    }

    /**
     * The screen's result returns under CONST_CONNECT and is handled by handleResultSignIn.
     */
    private void signIn() {
        LLCustomDebug.logDebug(TAG, "Interactive sign-in");
        _isConnecting = true;
        Intent intent = _googleSignInClient.getSignInIntent();
        getCurrentActivity().startActivityForResult(intent, CONST_CONNECT);
    }

    private void silentSignIn(final boolean canInteract) {
        LLCustomDebug.logDebug(TAG, "Try silent sign-in");
        _isConnecting = true;
        // Not scoped to the activity: a result that comes after it stops still ends the connecting
        // state.
        _googleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {

            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The signed in account is stored in the task's result.
                    LLCustomDebug.logDebug(TAG, "Silent sign-in is successful");
                    GoogleSignInAccount signedInAccount = task.getResult();
                    onSignedIn(signedInAccount);
                } else {
                    LLCustomDebug.logDebug(TAG, "Silent sign-in is failed");

                    // Cleared on failure so getServerAuthCode returns an empty string instead of a
                    // code from an earlier sign-in.
                    _serverAuthCode = null;
                    // Player will need to sign-in explicitly via UI.
                    if (canInteract) {
                        signIn();
                    } else {
                        _isConnecting = false;
                        notifyListeners(false);
                    }

                }
            }

        });
    }

    /**
     * While an attempt is in flight no new one starts; listeners are told the cached state at
     * once. For example, a second call during a pending silent sign-in with no cached account
     * sends false now, and listeners are told again when the pending attempt ends.
     */
    public void authenticate(boolean isSilently) {

        LLCustomDebug.logDebug(TAG, "Call authenticate");

        if (!_isConnecting) {

            // Reset so a code from an earlier sign-in is not returned if this attempt fails.
            _serverAuthCode = null;

            if (isSilently) {
                silentSignIn(true);
            } else {
                signIn();
            }
        } else {
            notifyListeners(isSignedIn());
        }
    }

    public LLInterfaces.ILLActivityListener getActivityListener() {
        return _activityListener;
    }

    public GoogleSignInAccount getLastSignedInAccount() {
        return GoogleSignIn.getLastSignedInAccount(getCurrentActivity());
    }

    public String getServerAuthCode() {
        return _serverAuthCode == null ? "" : _serverAuthCode;
    }

    /**
     * Maps each permission to its scope and checks it against the cached account; any value not
     * listed reports false.
     */
    public boolean hasPermission(LLGooglePermission permission) {
        Scope scope;

        switch (permission) {
            case Profile:
                scope = new Scope("profile");
                break;
            case DriveAppFolder:
                scope = Drive.SCOPE_APPFOLDER;
                break;
            case GamesLite:
                scope = Games.SCOPE_GAMES_LITE;
                break;
            default:
                return false;
        }

        return hasPermission(scope);
    }

    public boolean isConnecting() {
        return _isConnecting;
    }

    public boolean isRequestedPermission(LLGooglePermission permission) {
        return _requestedPermissions.contains(permission);
    }

    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(getCurrentActivity()) != null;
    }

    public void removeListener(ILLSignInListener listener) {
        _listeners.remove(listener);
    }

    /**
     * A permission already held is answered true at once with no UI; otherwise the system dialog
     * opens. DriveAppFolder asks for the games-lite and Drive app-folder scopes together.
     */
    public void requestPermission(LLGooglePermission permission, ILLPermissionListener callback) {
        _permissionCallback = callback;
        _requestedPermissions.add(permission);

        if (hasPermission(permission)) {
            if (_permissionCallback != null) {
                _permissionCallback.onComplete(true);
                _permissionCallback = null;
            }
        } else {
            switch (permission) {
                case Profile:
                    requestPermission(CONST_REQUEST_PERMISSION_PROFILE, new Scope("profile"));
                    return;
                case DriveAppFolder:
                    requestPermission(CONST_REQUEST_PERMISSION_DRIVE, Games.SCOPE_GAMES_LITE, Drive.SCOPE_APPFOLDER);
                    return;
                case GamesLite:
                    requestPermission(CONST_REQUEST_PERMISSION_GAMES_LITE, Games.SCOPE_GAMES_LITE);
                    return;
            }
        }
    }

    public void setListener(ILLSignInListener listener) {
        _listeners.add(listener);
    }

    /**
     * Only calls the client when an account is cached; listeners are not notified and the stored
     * server auth code is kept.
     */
    public void signOut() {
        LLCustomDebug.logDebug(TAG, "Sign-out");

        if (isSignedIn()) {
            _googleSignInClient.signOut();
        }
    }

    /**
     * Holder class: the instance is created when getInstance first loads this class, and the JVM
     * runs class initialization once, so every caller shares one instance.
     */
    private static class Singleton {

        private static final LLGoogleSignInConnector instance = new LLGoogleSignInConnector();

        private static LLGoogleSignInConnector getInstance() {
            return instance;
        }
    }

}
