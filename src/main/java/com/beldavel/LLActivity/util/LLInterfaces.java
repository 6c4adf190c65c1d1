package com.beldavel.LLActivity.util;

import android.content.Intent;

public interface LLInterfaces {
    /**
     * Added to LLActivity with AddHandler. onActivityResult returns true when it takes the result.
     */
    interface ILLActivityListener {
        void onResume();

        void onPause();

        void onStop();

        boolean onActivityResult(int requestCode, int resultCode, Intent data);

        void onDestroy();
    }
}
