package com.beldavel.LLSocialGPGS.util;

/**
 * Callers pass ordinals of this enum, and the order matches the request codes 5101 to 5103, so
 * keep Profile, DriveAppFolder, GamesLite.
 */
public enum LLGooglePermission {
    Profile,
    DriveAppFolder,
    GamesLite
}
