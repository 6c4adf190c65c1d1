package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.beldavel.LLActivity.LLActivity;
import com.google.android.gms.auth.api.signin.SignInScreenActivity;

import org.galvivo.foundation.apphost.AppHostProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Android's part as the host (process start, the launcher activity, the main looper) and the user's on the sign-in screen. */
public final class TestHost {
    /** Creates the manifest's AppHostProvider with the Application, as Android does at process start. */
    public static void startProcess() {
        Application application = RuntimeEnvironment.getApplication();
        new AppHostProvider().attachInfo(application, application.getPackageManager().resolveContentProvider("com.beldavel.app.apphost", 0));
    }

    /** Runs what is posted to the main looper (task listeners, callbacks, onPostExecute). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches a fresh LLActivity, as Android does, and idles the main looper. */
    public static LLActivity startActivity() {
        LLActivity activity = Robolectric.buildActivity(LLActivity.class).setup().get();
        idle();
        return activity;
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
