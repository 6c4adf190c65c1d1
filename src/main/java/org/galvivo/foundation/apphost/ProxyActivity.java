/*
 * Runs one operation for a caller and hands the result to a listener: opCode 1 starts the Intent
 * in the extras for a result, and opCode 2 requests the permissions in the extras. The caller must
 * first put the listener in pendingListeners under the request code it also passes in the extras.
 * onCreate takes the listener out, and onActivityResult or onRequestPermissionsResult forwards the
 * matching result and finishes the activity. Across a configuration change the listener travels
 * through onRetainNonConfigurationInstance instead of the static map.
 */
package org.galvivo.foundation.apphost;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;

import java.util.Objects;

public class ProxyActivity extends Activity {
    public static final String
            tag = ProxyActivity.class.getName();
    /**
     * Listeners waiting for their ProxyActivity, keyed by request code. It is never created here,
     * so it stays null until a caller assigns it; takeListener handles that case.
     */
    public static SparseArray<ActivityListener>
            pendingListeners;

    /* ---------------------------------------------------------------------------------------------------------------
     System
     --------------------------------------------------------------------------------------------------------------- */
    public static synchronized ActivityListener takeListener(int requestCode) {
        // The entry is removed as it is read, so each listener is handed to one activity only. An
        // unknown code or a null map yields null, and the result is then dropped.
        ActivityListener listener = null;
        if (pendingListeners != null) {
            listener = pendingListeners.get(requestCode, null);
        }
        if (listener != null) {
            pendingListeners.remove(requestCode);
        }
        return listener;
    }

    /* ---------------------------------------------------------------------------------------------------------------
     Fields
     --------------------------------------------------------------------------------------------------------------- */
    public int
            requestCode;
    public ActivityListener
            listener = null;

    /* ---------------------------------------------------------------------------------------------------------------
     Lifecycle
     --------------------------------------------------------------------------------------------------------------- */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        if (extras == null) {
            Log.e(tag, "Failed to get extras.");
            this.finish();
            return;
        }

        // A missing opCode reads as 0 and reaches the default branch, which throws.
        int
                opCode = extras.getInt("opCode", 0);

        // A missing requestCode reads as 0, and results are then matched against 0.
        this.requestCode = extras.getInt("requestCode", 0);
        // Recreated (e.g. after rotation): the operation is already running, and its result comes
        // back to this instance, so the listener carried over is kept and nothing starts again.
        if (savedInstanceState != null) {
            this.listener = (ActivityListener) this.getLastNonConfigurationInstance();
            return;
        }
        this.listener = takeListener(this.requestCode);

        switch (opCode) {
            case 0x01:
                // The target Intent is read untyped from the extras, and its result arrives in
                // onActivityResult under this.requestCode.
                this.startActivityForResult((Intent) extras.get("intent"), this.requestCode);
                break;

            case 0x02:
                // requestPermissions exists only from API 23; older versions grant permissions at
                // install, so their current state is the result.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    this.requestPermissions(Objects.requireNonNull(extras.getStringArray("permissions")), this.requestCode);
                } else {
                    String[] permissions = Objects.requireNonNull(extras.getStringArray("permissions"));
                    int[] grantResults = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        // checkPermission reports each permission as granted or denied for this
                        // process and uid.
                        grantResults[i] = this.checkPermission(permissions[i], Process.myPid(), Process.myUid());
                    }
                    // Calling the override directly delivers the result and finishes the activity
                    // while still inside onCreate.
                    this.onRequestPermissionsResult(this.requestCode, permissions, grantResults);
                }
                break;

            default:
                throw new RuntimeException("Invalid operation code: " + opCode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other codes are only passed to super and leave the activity open.
        if (requestCode == this.requestCode) {
            ActivityResultListener
                    listener = this.listener instanceof ActivityResultListener ? (ActivityResultListener) this.listener : null;

            // A listener of the wrong type throws instead of being skipped. With no listener at
            // all, the activity still finishes.
            if (listener == null && this.listener != null) {
                throw new RuntimeException("Invalid listener type: " + this.listener.getClass().getName());
            }

            if (listener != null) {
                listener.onActivityResult(requestCode, resultCode, data);
            }

            this.finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode) {
            PermissionResultListener
                    listener = this.listener instanceof PermissionResultListener ? (PermissionResultListener) this.listener : null;

            if (listener == null && this.listener != null) {
                throw new RuntimeException("Invalid listener type: " + this.listener.getClass().getName());
            }

            if (listener != null) {
                listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }

            this.finish();
        }

        // Activity.onRequestPermissionsResult exists only from API 23, so the call to super is
        // skipped on older versions.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // onCreate reads this back through getLastNonConfigurationInstance when the activity is
        // recreated.
        return this.listener;
    }
}
