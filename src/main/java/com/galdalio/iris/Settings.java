/*
 * Stores the login name and token, author, live title and API base address in the default
 * SharedPreferences, and reads the broadcast switches from the same store. One instance is shared
 * per application context. Writes use apply(), so a getter called right after a setter already
 * sees the new value. Some switches are also gated by the Broadcaster's device capability checks,
 * so a stored true reads as false on a device that lacks the feature.
 */
package com.galdalio.iris;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.galdalio.broadcaster.Broadcaster;

/**
 * The app's settings, kept in the default SharedPreferences. The switches are read under the keys
 * and defaults that SettingsActivity stores them under.
 */
final class Settings {

    private static final String LOGIN = "iris_login";
    private static final String TOKEN = "iris_token";
    private static final String AUTHOR = "author";
    private static final String LIVE_TITLE = "live_title";
    private static final String API_BASE_URL = "api_base_url";
    private static final String DEFAULT_API_BASE_URL = "https://api.example";

    private static Settings sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private Settings(Context appContext) {
        mContext = appContext;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(appContext);
    }

    /** One instance for the application. */
    static synchronized Settings getInstance(Context context) {
        final Context appContext = context.getApplicationContext();
        // A different application context, as a fresh Application gives, gets a new instance
        // rather than one bound to the old context's preferences.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new Settings(appContext);
        }
        return sInstance;
    }

    /** Empty, never null, when logged out. */
    String getIrisLogin() {
        return mPrefs.getString(LOGIN, "");
    }

    /** Empty, never null, when logged out. */
    String getIrisToken() {
        return mPrefs.getString(TOKEN, "");
    }

    /** Null values clear both. */
    void storeIrisCredentials(String login, String token) {
        // Either null clears both keys, so a login is never stored without its token or a token
        // without its login.
        if (login == null || token == null) {
            mPrefs.edit().remove(LOGIN).remove(TOKEN).apply();
        } else {
            mPrefs.edit().putString(LOGIN, login).putString(TOKEN, token).apply();
        }
    }

    String getAuthor() {
        return mPrefs.getString(AUTHOR, "");
    }

    void setAuthor(String author) {
        putOrRemove(AUTHOR, author);
    }

    String getLiveTitle() {
        return mPrefs.getString(LIVE_TITLE, "");
    }

    void setLiveTitle(String title) {
        putOrRemove(LIVE_TITLE, title);
    }

    /** The API server's base address; IrisApi and UploadHelper build their URLs from it. */
    String getApiBaseUrl() {
        // Without a stored value the built-in default address is returned; setApiBaseUrl(null)
        // returns to it.
        return mPrefs.getString(API_BASE_URL, DEFAULT_API_BASE_URL);
    }

    void setApiBaseUrl(String baseUrl) {
        putOrRemove(API_BASE_URL, baseUrl);
    }

    boolean getVideoHigh() {
        return mPrefs.getBoolean("video_high", true);
    }

    boolean getAudio() {
        return mPrefs.getBoolean("audio", true);
    }

    boolean getTalkbackMixin() {
        // The capability check comes first, so a stored true counts only where the device can talk
        // back.
        return getTalkbackCapability() && mPrefs.getBoolean("talkback_mixin", false);
    }

    boolean getRecordLocal() {
        return getRecordLocalCapability() && mPrefs.getBoolean("record", false);
    }

    boolean getLandscapeOnlyLive() {
        return mPrefs.getBoolean("landscape_live", true);
    }

    boolean getGeotag() {
        return mPrefs.getBoolean("geotag", false);
    }

    boolean getCaptureSound() {
        return getCaptureSoundCapability() && mPrefs.getBoolean("capsound", true);
    }

    boolean getTalkbackCapability() {
        return Broadcaster.canTalkback(mContext);
    }

    boolean getRecordLocalCapability() {
        return Broadcaster.canRecordLocal(mContext);
    }

    boolean getCaptureSoundCapability() {
        return Broadcaster.canPlayCaptureSound(mContext);
    }

    /**
     * Removing the key on null makes the matching getter fall back to its default again, such as
     * "" for author and title.
     */
    private void putOrRemove(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).apply();
        } else {
            mPrefs.edit().putString(key, value).apply();
        }
    }
}
