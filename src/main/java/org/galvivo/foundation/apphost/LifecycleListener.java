package org.galvivo.foundation.apphost;

/**
 * Added to AppHostState.lifecycleDispatcher; hears the launch activity's lifecycle.
 */
public interface LifecycleListener {
    void onCreate();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
