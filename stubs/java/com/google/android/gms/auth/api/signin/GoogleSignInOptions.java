/*
 * Stand-in for Google Sign-In's GoogleSignInOptions (play-services-auth): the scopes to ask and
 * whether a server auth code is wanted.
 */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    static {
        DEFAULT_GAMES_SIGN_IN.scopes.add(new Scope("https://www.googleapis.com/auth/games_lite"));
    }

    final Set<Scope> scopes = new HashSet<>();
    boolean serverAuthCode;

    public static final class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder(GoogleSignInOptions options) {
            this.options.scopes.addAll(options.scopes);
            this.options.serverAuthCode = options.serverAuthCode;
        }

        /**
         * The server client id is ignored here, while play-services-auth keeps it and issues the
         * auth code for that client.
         */
        public Builder requestServerAuthCode(String serverClientId) {
            options.serverAuthCode = true;
            return this;
        }

        public Builder requestProfile() {
            options.scopes.add(new Scope("profile"));
            return this;
        }

        public Builder requestScopes(Scope... scopes) {
            options.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
