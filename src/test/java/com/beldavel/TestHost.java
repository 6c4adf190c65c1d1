package com.beldavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.galvivo.foundation.apphost.AppHostProvider;
import org.robolectric.RuntimeEnvironment;

/** Android's part as the host: process start and the main looper. */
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
}
