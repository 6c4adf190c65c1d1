/*
 * Process-wide static holder for the Application and the LifecycleDispatcher, filled once by
 * AppHostProvider.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

final public class AppHostState {
    public static boolean
            initialized = false;
    public static Application
            application = null;
    public static LifecycleDispatcher
            lifecycleDispatcher = null;

    /**
     * Tests application, not the initialized flag; AppHostProvider sets both together.
     */
    public static boolean isInitialized() {
        return application != null;
    }

    public static void trackActivity(Activity activity) {
        if (activity != null) {
            new WeakReference<Activity>(activity);
        }
    }
}
