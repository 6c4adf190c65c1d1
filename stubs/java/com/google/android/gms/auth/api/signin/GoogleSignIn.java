/*
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth), which signs in only through the
 * Google Play services app and Google's servers. It keeps the accounts in memory for the process:
 * the sign-in screen (SignInScreenActivity) signs one in, and these calls read that state.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleSignIn {
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_SERVER_AUTH_CODE = "serverAuthCode";
    static final String EXTRA_EMAIL = "email";

    // Every account that has signed in, by email, with the scopes it holds.
    private static final Map<String, GoogleSignInAccount> accounts = new HashMap<>();
    // Null when no account is signed in.
    static GoogleSignInAccount signedIn;
    private static int serverAuthCodes;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return signedIn;
    }

    public static boolean hasPermissions(GoogleSignInAccount account, Scope... scopes) {
        return account != null && account.scopes.containsAll(Arrays.asList(scopes));
    }

    public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, Scope... scopes) {
        activity.startActivityForResult(screenIntent(activity, Arrays.asList(scopes), false), requestCode);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = (data == null) ? null : accounts.get(data.getStringExtra(EXTRA_EMAIL));
        if (account == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(account);
    }

    /** The intent of the sign-in screen; it carries the scopes asked and whether a server auth code is wanted. */
    static Intent screenIntent(Context context, Collection<Scope> scopes, boolean serverAuthCode) {
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : scopes) {
            uris.add(scope.getScopeUri());
        }
        return new Intent(context, SignInScreenActivity.class)
                .putStringArrayListExtra(EXTRA_SCOPES, uris)
                .putExtra(EXTRA_SERVER_AUTH_CODE, serverAuthCode);
    }

    /** What an accepted screen does: the account holds the scopes asked besides its own, and is signed in. */
    static void signIn(String email, List<String> scopeUris, boolean serverAuthCode) {
        GoogleSignInAccount account = accounts.get(email);
        if (account == null) {
            account = new GoogleSignInAccount(email);
            accounts.put(email, account);
        }
        for (String uri : scopeUris) {
            account.scopes.add(new Scope(uri));
        }
        if (serverAuthCode) {
            account.serverAuthCode = "server-auth-code-" + (++serverAuthCodes);
        }
        signedIn = account;
    }
}
