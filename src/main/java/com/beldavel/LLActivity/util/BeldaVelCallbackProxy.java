package com.beldavel.LLActivity.util;

import android.os.Handler;
import android.os.Looper;

import com.beldavel.LLActivity.ILLLibSetCallback;

/**
 * Wraps the engine's callback. SaveThread delivers the result on the looper of the thread that
 * made the proxy, whatever thread the result comes from.
 */
public class BeldaVelCallbackProxy {
    public enum HandlerMode {
        SaveThread
    }

    private final ILLLibSetCallback _callback;
    private final Handler _handler;

    public BeldaVelCallbackProxy(ILLLibSetCallback callback, HandlerMode mode) {
        _callback = callback;
        _handler = new Handler(Looper.myLooper());
    }

    public void OnCallback(final Object result) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                _callback.OnCallback(result);
            }
        });
    }
}
