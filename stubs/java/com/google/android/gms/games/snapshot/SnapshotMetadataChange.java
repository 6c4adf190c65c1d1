/*
 * Stand-in for Google Play Games' SnapshotMetadataChange (play-services-games, not served): the
 * stand-in keeps no metadata besides the name, so a change carries nothing.
 */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {

    public static final class Builder {
        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
