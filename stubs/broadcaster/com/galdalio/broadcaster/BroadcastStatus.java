/*
 * Stand-in for the maker's broadcaster library (com.galdalio.broadcaster), which can't be had
 * here. Only what the app calls is present. See Broadcaster.java.
 */
package com.galdalio.broadcaster;

/** Connection status of a broadcast. */
public enum BroadcastStatus {
    IDLE,
    STARTING,
    PREPARED,
    CAPTURING,
    RECONNECTING,
}
