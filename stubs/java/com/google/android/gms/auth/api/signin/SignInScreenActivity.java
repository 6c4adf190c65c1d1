/*
 * Stand-in for the Google sign-in screen of the Google Play services app. Nothing is drawn; the
 * user's part is accept(accountEmail) or cancel().
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

public class SignInScreenActivity extends Activity {

    /** The user chooses this account and accepts what the intent asks. */
    public void accept(String accountEmail) {
        Intent intent = getIntent();
        GoogleSignIn.signIn(accountEmail,
                intent.getStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES),
                intent.getBooleanExtra(GoogleSignIn.EXTRA_SERVER_AUTH_CODE, false));
        setResult(RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, accountEmail));
        finish();
    }

    /** The user cancels; nothing changes. */
    public void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
