/*
 * Stand-in for Google Sign-In's GoogleSignInAccount (play-services-auth): an account of the
 * in-memory sign-in state that GoogleSignIn keeps.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
    private final String email;
    final Set<Scope> scopes = new HashSet<>();
    String serverAuthCode;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /** Computed from the email. */
    public String getId() {
        return String.valueOf(email.hashCode() & 0x7fffffff);
    }

    public String getEmail() {
        return email;
    }

    public String getServerAuthCode() {
        return serverAuthCode;
    }
}
