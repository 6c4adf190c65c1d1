/*
 * Receives permission results forwarded by ProxyActivity, including those it computes itself
 * before API 23.
 */
package org.galvivo.foundation.apphost;

public interface PermissionResultListener extends ActivityListener {
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
