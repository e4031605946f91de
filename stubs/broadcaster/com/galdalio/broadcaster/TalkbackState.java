/*
 * Stand-in for the maker's broadcaster library (com.galdalio.broadcaster), which can't be had
 * here. Only what the app calls is present. See Broadcaster.java.
 */
package com.galdalio.broadcaster;

/** State of the talkback audio channel from the viewer back to the broadcaster. */
public enum TalkbackState {
    IDLE,
    ACTIVE,
}
