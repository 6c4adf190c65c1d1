package com.beldavel.LLSocialGPGS.util.Interfaces;

/**
 * Told by LLGoogleSignInConnector how a sign-in ended.
 */
public interface ILLSignInListener {
    void onComplete(boolean success);
}
