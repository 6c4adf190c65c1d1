/*
 * Uses the creation of a content provider, which Android performs at process start before
 * Application.onCreate, to capture the Application and install the shared LifecycleDispatcher in
 * AppHostState. The isInitialized guard makes any repeat creation a no-op. A context that is not
 * an Application is ignored. Every data method returns null or 0, so the provider exposes no
 * content.
 */
package org.galvivo.foundation.apphost;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class AppHostProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        if (context instanceof Application) {
            Application application = (Application)context;

            if (!AppHostState.isInitialized()) {
                AppHostState.application = application;

                AppHostState.initialized = true;

                // Registering on the Application delivers callbacks for every activity in the
                // process, and LifecycleDispatcher filters them down to the launch activity.
                application.registerActivityLifecycleCallbacks(AppHostState.lifecycleDispatcher = new LifecycleDispatcher(application.getApplicationContext()));
            }
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] strings, String s, String[] strings1, String s1) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
