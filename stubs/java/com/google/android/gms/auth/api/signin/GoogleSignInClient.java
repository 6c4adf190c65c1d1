/*
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth), over the in-memory state
 * of GoogleSignIn.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return GoogleSignIn.screenIntent(context, options.scopes, options.serverAuthCode);
    }

    /** Succeeds only when the signed-in account already holds the scopes of the options. */
    public Task<GoogleSignInAccount> silentSignIn() {
        // The task is already complete when returned, unlike play-services-auth, where silent
        // sign-in can run asynchronously and refresh tokens over the network.
        GoogleSignInAccount account = GoogleSignIn.signedIn;
        if (GoogleSignIn.hasPermissions(account, options.scopes.toArray(new Scope[0]))) {
            return Tasks.forResult(account);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
    }

    public Task<Void> signOut() {
        GoogleSignIn.signedIn = null;
        return Tasks.forResult(null);
    }
}
