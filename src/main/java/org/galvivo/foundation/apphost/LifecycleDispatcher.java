/*
 * Relays the lifecycle of the app's launch activity, and of no other activity, to a list of
 * LifecycleListener objects. AppHostProvider registers one instance with the Application, so the
 * system calls the onActivity methods. Each records a stage in state, then notifies listeners in
 * forward order for create, start and resume and in reverse order for pause, stop and destroy.
 * List changes and dispatches hold the instance lock, and changes a listener makes during a
 * dispatch are queued and applied by flushPending once it ends. The replay variants let a late
 * listener catch up to, or wind down from, the recorded stage.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import app.logging.core.Logger;

public class LifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    public final
    String
            tag = LifecycleDispatcher.class.getName();
    /**
     * Class name of the package's launcher activity. When none is found it stays null,
     * isLaunchActivity then always returns false, and nothing is ever dispatched.
     */
    public String
            launchActivityName = null;
    // Last lifecycle stage of the launch activity: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed.
    public int
            state = 0;
    // While listeners are being notified, additions and removals are queued and applied afterwards.
    public boolean
            dispatching = false;
    /**
     * Listeners are kept in add order, duplicates are allowed and each copy is notified.
     * pendingAdds and pendingRemoves only fill while a dispatch is running.
     */
    public List<LifecycleListener>
            listeners = new ArrayList<>(),
            pendingAdds = new ArrayList<>(),
            pendingRemoves = new ArrayList<>();

    /**
     * Resolves the launcher intent through the package manager; the class name of its component is
     * what incoming activities are matched against.
     */
    public LifecycleDispatcher(Context applicationContext) {
        Intent
                launchIntent = applicationContext.getPackageManager().getLaunchIntentForPackage(applicationContext.getPackageName());
        String
                name = launchIntent != null && launchIntent.getComponent() != null ? launchIntent.getComponent().getClassName() : null;

        if (name == null) {
            Logger.warning(tag, "Unable to determine a launch activity.");
        }
        this.launchActivityName = name;
    }

    /**
     * Applies removals before additions, so a listener queued for both ends up registered. The
     * queues hold only the listener, so queued adds go in without replay and queued removals get
     * no stop callbacks. It must run with dispatching false, or every call would just be queued
     * again.
     */
    public final void flushPending() {
        synchronized (this) {
            if (this.pendingRemoves.size() > 0) {
                for (LifecycleListener listener : this.pendingRemoves) {
                    this.removeListener(listener);
                }
                this.pendingRemoves.clear();
            }
            if (this.pendingAdds.size() > 0) {
                for (LifecycleListener listener : this.pendingAdds) {
                    this.addListener(listener);
                }
                this.pendingAdds.clear();
            }
        }
    }

    public final boolean isLaunchActivity(Activity activity) {
        if (this.launchActivityName == null) {
            return false;
        }
        // Exact class-name match, so a subclass of the launcher activity is ignored like any other
        // activity.
        return (activity.getClass().getName().equals(this.launchActivityName));
    }

    public void addListener(LifecycleListener listener) {
        this.addListenerReplaying(listener, false);
    }

    /**
     * With callbackReplay set, a late listener gets the forward callbacks up to the recorded
     * stage. For example, state 2 (started) yields onCreate then onStart, and state 0 yields none.
     * While dispatching, the request is queued and the replay flag is dropped.
     */
    public void addListenerReplaying(LifecycleListener listener, boolean callbackReplay) {
        synchronized (this) {
            if (this.dispatching) {
                this.pendingAdds.add(listener);
            } else {
                this.listeners.add(listener);
                if (callbackReplay) {
                    if (this.state >= 0x01) {
                        listener.onCreate();
                    }
                    if (this.state >= 0x02) {
                        listener.onStart();
                    }
                    if (this.state >= 0x03) {
                        listener.onResume();
                    }
                }
            }
        }
    }

    public void removeListener(LifecycleListener listener) {
        this.removeListenerAndStop(listener, false);
    }

    /**
     * With callbackReplay set, sends the teardown callbacks not yet broadcast. At state 3
     * (resumed) that is onPause, onStop and onDestroy, at state 5 (stopped) only onDestroy, and at
     * state 6 none. Only the first matching entry is removed.
     */
    public void removeListenerAndStop(LifecycleListener listener, boolean callbackReplay) {
        synchronized (this) {
            if (this.dispatching) {
                this.pendingRemoves.add(listener);
            } else {
                this.listeners.remove(listener);
                if (callbackReplay) {
                    if (this.state < 0x04) {
                        listener.onPause();
                    }
                    if (this.state < 0x05) {
                        listener.onStop();
                    }
                    if (this.state < 0x06) {
                        listener.onDestroy();
                    }
                }
            }
        }
    }

    /* ---------------------------------------------------------------------------------------------------------------
     Application.ActivityLifecycleCallbacks
     --------------------------------------------------------------------------------------------------------------- */
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (!this.isLaunchActivity(activity)) return;
        // The lock is reentrant, so a listener that adds or removes from inside its callback
        // re-enters on the same thread, sees dispatching true and is queued. Other threads block
        // until the dispatch ends.
        synchronized (this) {
            AppHostState.trackActivity(activity);
            this.state = 0x01;
            int
                    size;
            this.dispatching = true;
            // Reading the size once is sound because the list cannot change while dispatching is
            // set.
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityCreated to %d listeners.", size);
            for (int i = 0; i < size; i++) {
                this.listeners.get(i).onCreate();
            }
            this.dispatching = false;
            // Queued changes take effect only after every listener has been notified, so a
            // listener added from a callback first sees the next stage.
            this.flushPending();
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!this.isLaunchActivity(activity)) return;
        synchronized (this) {
            this.state = 0x02;
            int
                    size;
            this.dispatching = true;
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityStarted to %d listeners.", size);
            for (int i = 0; i < size; i++) {
                this.listeners.get(i).onStart();
            }
            this.dispatching = false;
            this.flushPending();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!this.isLaunchActivity(activity)) return;
        synchronized (this) {
            this.state = 0x03;
            int
                    size;
            this.dispatching = true;
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityResumed to %d listeners.", size);
            for (int i = 0; i < size; i++) {
                this.listeners.get(i).onResume();
            }
            this.dispatching = false;
            this.flushPending();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (!this.isLaunchActivity(activity)) return;
        synchronized (this) {
            this.state = 0x04;
            int
                    size;
            this.dispatching = true;
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityPaused to %d listeners.", size);
            // Reverse order makes teardown mirror setup: the last listener added is paused first.
            for (int i = size - 1; i >= 0; i--) {
                this.listeners.get(i).onPause();
            }
            this.dispatching = false;
            this.flushPending();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (!this.isLaunchActivity(activity)) return;
        synchronized (this) {
            this.state = 0x05;
            int
                    size;
            this.dispatching = true;
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityStopped to %d listeners.", size);
            for (int i = size - 1; i >= 0; i--) {
                this.listeners.get(i).onStop();
            }
            this.dispatching = false;
            this.flushPending();
        }
    }

    /**
     * Saving instance state is not relayed and leaves state unchanged.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (!this.isLaunchActivity(activity)) return;
        synchronized (this) {
            this.state = 0x06;
            int
                    size;
            this.dispatching = true;
            size = this.listeners.size();
            Logger.debug(this.tag, "Broadcast onActivityDestroyed to %d listeners.", size);
            for (int i = size - 1; i >= 0; i--) {
                this.listeners.get(i).onDestroy();
            }
            this.dispatching = false;
            this.flushPending();
            AppHostState.trackActivity(null);
        }
    }
}
