package com.beldavel.LLPromoFetchManager;

import android.app.Activity;

import com.beldavel.LLActivity.LLActivity;

public class LLPromoFetchManager {
    public static final String TAG = LLPromoFetchManager.class.getSimpleName();

    private static class Singleton {
        private static final LLPromoFetchManager instance = new LLPromoFetchManager();
    }

    public static LLPromoFetchManager getInstance() {
        return Singleton.instance;
    }

    public Activity getCurrentActivity() {
        return LLActivity.getSelfInstance();
    }

    /**
     * The key under this app's bundle id, so what is stored under it is the app's own.
     */
    public String getBundlePreferencesKey(String key) {
        return getCurrentActivity().getPackageName() + "." + key;
    }
}
