/*
 * Keeps a static reference to the latest created instance and passes each lifecycle event to a
 * list of listeners. onCreate stores the instance after super, so getSelfInstance is null until
 * the first activity is created. onResume, onPause, onStop and onDestroy each call super first and
 * then every handler in insertion order. Handlers are only ever added, never removed, and one
 * added twice hears each event twice.
 */
package com.beldavel.LLActivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.beldavel.LLActivity.util.LLInterfaces;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity. It records itself for the plug-ins and hands its lifecycle and activity
 * results to the handlers added with AddHandler.
 */
public class LLActivity extends Activity {
    /**
     * Set in onCreate and read by the plug-ins through getSelfInstance; null until the first
     * onCreate.
     */
    public static Activity selfInstance;

    /**
     * Adding a handler while one of the dispatch loops iterates this list would make the for-each
     * throw ConcurrentModificationException.
     */
    private final List<LLInterfaces.ILLActivityListener> _handlers = new ArrayList<>();

    public static Activity getSelfInstance() {
        return selfInstance;
    }

    public void AddHandler(LLInterfaces.ILLActivityListener handler) {
        _handlers.add(handler);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selfInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onPause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onStop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            handler.onDestroy();
        }
    }

    /**
     * Each result goes to the handlers in the order they were added, until one takes it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (LLInterfaces.ILLActivityListener handler : _handlers) {
            // The order of AddHandler calls decides which handler gets first claim; when none
            // returns true, the result is dropped after super has seen it.
            if (handler.onActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }
    }
}
