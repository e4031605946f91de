/*
 * Tests the preference screen that the viewfinder's settings button opens. Each test logs in,
 * opens SettingsActivity, finds preferences by key or, for those without one, by category and
 * index, and clicks them through the fragment's screen. The values then in host.mSettings are
 * checked, as is their effect on a fresh viewfinder and its broadcaster. Capability tests set
 * package-manager features and camera info before starting a new SettingsActivity, and permission
 * tests read the request intent and feed a result back to the fragment.
 */
package com.galdalio.iris;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.webkit.WebView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule public final HostRule host = new HostRule();

    /**
     * The viewfinder is kept so the logout test can pause and resume the same activity after
     * settings has finished.
     */
    private ViewfinderActivity viewfinder;

    /** Logs in and opens settings with the viewfinder's SettingsButton. */
    private SettingsActivity openSettings() {
        viewfinder = host.logIn();
        viewfinder.findViewById(R.id.SettingsButton).performClick();
        // The cast holds only while the settings button starts SettingsActivity.
        return (SettingsActivity) HostRule.follow(viewfinder);
    }

    private static PreferenceFragment fragment(SettingsActivity settings) {
        // The preference fragment fills android.R.id.content, so it is looked up by that id rather
        // than by tag.
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static Preference pref(SettingsActivity settings, String key) {
        return fragment(settings).findPreference(key);
    }

    /** The preference at index of the category at category, for those without a key. */
    private static Preference pref(SettingsActivity settings, int category, int index) {
        PreferenceScreen screen = fragment(settings).getPreferenceScreen();
        // Both indices count from zero, first within the screen, then within the category;
        // reordering the preference layout breaks the logout and about tests, which depend on
        // these positions.
        return ((PreferenceCategory) screen.getPreference(category)).getPreference(index);
    }

    private static void click(SettingsActivity settings, Preference preference) {
        // Clicking through the screen takes the same path a tap does, so the switch toggles and
        // its listeners run.
        preference.performClick(fragment(settings).getPreferenceScreen());
    }

    @Test
    public void switchesAreStoredUnderTheirKeysAndTheAppFollowsThem() {
        // Location permissions are granted first, so turning geotag on needs no permission result,
        // unlike the refused case tested below.
        shadowOf(host.mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SettingsActivity settings = openSettings();
        // Each click flips one switch. The assertions show that landscape_live, video_high and
        // audio start on and geotag starts off.
        for (String key : new String[] {"landscape_live", "video_high", "audio", "geotag"}) {
            click(settings, pref(settings, key));
        }
        assertFalse(host.mSettings.getLandscapeOnlyLive());
        assertFalse(host.mSettings.getVideoHigh() || host.mSettings.getAudio());
        assertTrue(host.mSettings.getGeotag());

        // A new viewfinder reads the changed settings: with landscape-only live turned off it
        // requests an unspecified orientation instead of sensor landscape.
        ViewfinderActivity live = HostRule.start(ViewfinderActivity.class, null);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.getRequestedOrientation());
        live.findViewById(R.id.BroadcastButton).performClick();
        // Once the broadcaster has a username, the broadcast has been configured from the
        // settings, and its flags can be checked.
        HostRule.waitFor(() -> live.mBroadcaster.getUsername() != null);
        assertFalse(live.mBroadcaster.getVideoHigh() || live.mBroadcaster.getAudio());
        assertTrue(live.mBroadcaster.getGeotag());
    }

    @Test
    public void switchesNeedingACapabilityAreEnabledByIt() {
        // With no microphone, audio output or camera registered, all three capability switches are
        // disabled, and the off-summary names the device model and Android release.
        SettingsActivity settings = openSettings();
        assertFalse(pref(settings, "talkback_mixin").isEnabled());
        assertFalse(pref(settings, "record").isEnabled());
        assertFalse(pref(settings, "capsound").isEnabled());
        assertEquals("Not available on " + Build.MODEL + " with Android " + Build.VERSION.RELEASE,
                ((SwitchPreference) pref(settings, "talkback_mixin")).getSummaryOff().toString());

        // The features and a camera are registered before a fresh SettingsActivity is started,
        // because the first one had already read the device's capabilities.
        shadowOf(host.mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(host.mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SettingsActivity again = HostRule.start(SettingsActivity.class, null);
        assertTrue(pref(again, "talkback_mixin").isEnabled() && pref(again, "record").isEnabled()
                && pref(again, "capsound").isEnabled());
        // Once available, the off-summary returns to its normal text.
        assertEquals("Talkback audio is not broadcast", ((SwitchPreference) pref(again, "talkback_mixin")).getSummaryOff().toString());
    }

    /** The permissions that the last request asked for. */
    private static List<String> requested(SettingsActivity settings) {
        // Robolectric records a permission request as an activity started for result; reading it
        // removes it, so each call sees the latest request.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        return Arrays.asList(request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
    }

    @Test
    public void recordAndGeotagAskForPermissionAndTurnOffWhenRefused() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SettingsActivity settings = openSettings();
        // The record switch turns on and is stored at once, before any permission answer, and asks
        // only for read access to external storage.
        click(settings, pref(settings, "record"));
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), requested(settings));
        assertTrue(host.mSettings.getRecordLocal());
        // Request code 1 with null arrays is handled as a refusal of the record request and turns
        // record off; code 2 does the same for geotag.
        fragment(settings).onRequestPermissionsResult(1, null, null);
        assertFalse(host.mSettings.getRecordLocal());

        click(settings, pref(settings, "geotag"));
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                requested(settings));
        assertTrue(host.mSettings.getGeotag());
        fragment(settings).onRequestPermissionsResult(2, null, null);
        assertFalse(host.mSettings.getGeotag());
    }

    @Test
    public void logoutStopsUploadsClearsLoginAndShowsLoginScreen() {
        SettingsActivity settings = openSettings();
        // The first entry of the first category is logout, and its summary shows the stored login.
        Preference logout = pref(settings, 0, 0);
        assertEquals("demo", logout.getSummary().toString());
        click(settings, logout);
        assertTrue(settings.isFinishing());
        // Logging out stops the upload service; getNextStoppedService removes that record from the
        // queue.
        assertEquals(UploadService.class.getName(), shadowOf(host.mApp).getNextStoppedService().getComponent().getClassName());
        assertTrue(host.mSettings.getIrisLogin().isEmpty() && host.mSettings.getIrisToken().isEmpty());
        // Login, token and author are all cleared.
        assertTrue(host.mSettings.getAuthor().isEmpty());

        // Pausing and resuming the viewfinder left beneath settings makes it check the login again
        // and open the login screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(viewfinder);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(viewfinder);
        assertEquals(LoginActivity.class, HostRule.follow(viewfinder).getClass());
    }

    @Test
    public void aboutOpensTheLicencesPage() throws Exception {
        SettingsActivity settings = openSettings();
        // The third entry of the third category opens the about page.
        click(settings, pref(settings, 2, 2));
        Activity about = HostRule.follow(settings);
        assertEquals(AboutActivity.class, about.getClass());
        // The about page's WebView is the first child of its content view.
        WebView webView = (WebView) ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/licenses.html", shadowOf(webView).getLastLoadedUrl());
        // The licence asset itself is read to check that it lists a library the app uses.
        assertTrue(new String(host.mApp.getAssets().open("licenses.html").readAllBytes()).contains("OkHttp"));
    }
}
