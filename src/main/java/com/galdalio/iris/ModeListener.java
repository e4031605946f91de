/*
 * Callbacks that a hosting activity provides to mode fragments: camera capabilities, lifecycle
 * notices, broadcast start and logout.
 */
package com.galdalio.iris;

import org.json.JSONObject;

interface ModeListener {

    void startBroadcast(JSONObject broadcastDescription);

    void onFragmentPaused();

    void onFragmentCreated(String tag);

    int getCamCount();

    boolean hasTorch();

    void logout();
}
