package com.beldavel.LLSocialGPGS.util.Interfaces;

/**
 * Told by LLGoogleSignInConnector whether a permission request was granted.
 */
public interface ILLPermissionListener {
    void onComplete(boolean isSuccess);
}
