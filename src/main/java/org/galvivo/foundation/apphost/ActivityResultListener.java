/*
 * Receives the activity result that ProxyActivity forwards for its own request code.
 */
package org.galvivo.foundation.apphost;

import android.content.Intent;

public interface ActivityResultListener extends ActivityListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
