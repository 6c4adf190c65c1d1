package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.auth.api.signin.SignInScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays Android's part and the user's for the Google Play Games code under Robolectric.
 */
public final class GamesTestHost {

    /** Launches a fresh LLActivity, as Android does, and idles the main looper. */
    public static LLActivity startActivity() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Runs what is posted to the main looper (Task listeners, engine callbacks). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user accepts the sign-in screen that the activity started last, with this account. */
    public static void acceptSignInScreen(Activity activity, String accountEmail) {
        answerSignInScreen(activity, accountEmail);
    }

    /** The user cancels the sign-in screen that the activity started last. */
    public static void cancelSignInScreen(Activity activity) {
        answerSignInScreen(activity, null);
    }

    private static void answerSignInScreen(Activity activity, String accountEmail) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            throw new AssertionError("No sign-in screen was started");
        }

        SignInScreenActivity screen = Robolectric.buildActivity(SignInScreenActivity.class, started.intent).setup().get();
        if (accountEmail != null) {
            screen.accept(accountEmail);
        } else {
            screen.cancel();
        }

        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }
}
