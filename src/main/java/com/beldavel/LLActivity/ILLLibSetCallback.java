package com.beldavel.LLActivity;

/**
 * The engine's result callback; the engine hands it in. Results are Boolean or String.
 */
public interface ILLLibSetCallback {
    void OnCallback(Object result);
}
