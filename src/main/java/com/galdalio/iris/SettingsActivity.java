/*
 * Builds the app's settings screen in code and hosts it in an activity whose whole content is one
 * preference fragment. The fragment creates account, live and general categories, fills them with
 * switches and clickable entries, and lets the preference framework store each switch's value
 * under its key. Switches for features the device cannot support are disabled, based on capability
 * checks from Settings. Turning on recording or geotagging starts a runtime permission request,
 * and the result handler later unchecks the switch if the permission is still missing, so a denial
 * turns the switch back off.
 */
package com.galdalio.iris;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import java.util.ArrayList;
import java.util.List;

// Shows user settings.
public final class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing android.R.id.content makes the fragment fill the whole activity, so no layout
        // file is needed.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Request codes that tell onRequestPermissionsResult which switch's permission request has
         * returned; the two values only need to differ from each other.
         */
        private static final int STORAGE_PERMISSION_CODE = 1;
        private static final int LOCATION_PERMISSION_CODE = 2;

        /**
         * Set once in onCreate and then read by the capability checks and the logout listener, so
         * it must be assigned before any of them run.
         */
        Settings mSettings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mSettings = Settings.getInstance(getActivity());
            final PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(getActivity());
            setPreferenceScreen(preferenceScreen);

            // Each category goes into the screen before any preference goes into it, because a
            // preference added to a category takes that category's preference manager, which it
            // needs to load and store its value.
            final PreferenceCategory accountCategory = new PreferenceCategory(getActivity());
            accountCategory.setTitle(R.string.account_preference_category);
            preferenceScreen.addPreference(accountCategory);

            final PreferenceCategory liveCategory = new PreferenceCategory(getActivity());
            liveCategory.setTitle(R.string.live_preference_category);
            preferenceScreen.addPreference(liveCategory);

            final PreferenceCategory generalCategory = new PreferenceCategory(getActivity());
            generalCategory.setTitle(R.string.general_preference_category);
            preferenceScreen.addPreference(generalCategory);

            final SwitchPreference videoPref = new SwitchPreference(getActivity());
            videoPref.setTitle(R.string.video_preference_title);
            videoPref.setSummaryOff(R.string.video_preference_summary_off);
            videoPref.setSummaryOn(R.string.video_preference_summary_on);
            videoPref.setSwitchTextOff(R.string.video_preference_switch_off);
            videoPref.setSwitchTextOn(R.string.video_preference_switch_on);
            // The key names the stored value, so renaming it leaves the old saved choice behind
            // and the switch falls back to its default of true.
            videoPref.setKey("video_high");
            videoPref.setDefaultValue(true);
            liveCategory.addPreference(videoPref);

            final SwitchPreference audioPref = new SwitchPreference(getActivity());
            audioPref.setTitle(R.string.audio_preference_title);
            audioPref.setSummaryOff(R.string.audio_preference_summary_off);
            audioPref.setSummaryOn(R.string.audio_preference_summary_on);
            audioPref.setSwitchTextOff(R.string.audio_preference_switch_off);
            audioPref.setSwitchTextOn(R.string.audio_preference_switch_on);
            audioPref.setKey("audio");
            audioPref.setDefaultValue(true);
            liveCategory.addPreference(audioPref);

            final SwitchPreference talkbackPref = new SwitchPreference(getActivity());
            talkbackPref.setTitle(R.string.talkback_mixin_preference_title);
            // When the capability is missing the switch still shows its stored state but cannot be
            // toggled.
            talkbackPref.setEnabled(mSettings.getTalkbackCapability());
            if (mSettings.getTalkbackCapability()) {
                talkbackPref.setSummaryOff(R.string.talkback_mixin_preference_summary_off);
                talkbackPref.setSummaryOn(R.string.talkback_mixin_preference_summary_on);
            } else {
                // Both summaries use the same text, filled with the device model and OS release,
                // so the reason the feature is unavailable shows whichever state is stored.
                talkbackPref.setSummaryOff(getString(R.string.talkback_mixin_preference_summary_disabled, Build.MODEL, Build.VERSION.RELEASE));
                talkbackPref.setSummaryOn(getString(R.string.talkback_mixin_preference_summary_disabled, Build.MODEL, Build.VERSION.RELEASE));
            }
            talkbackPref.setSwitchTextOff(R.string.talkback_mixin_preference_switch_off);
            talkbackPref.setSwitchTextOn(R.string.talkback_mixin_preference_switch_on);
            talkbackPref.setKey("talkback_mixin");
            talkbackPref.setDefaultValue(false);
            liveCategory.addPreference(talkbackPref);

            final SwitchPreference recordPref = new SwitchPreference(getActivity());
            recordPref.setTitle(R.string.record_preference_title);
            // Same pattern as the talkback switch: disabled, with an explanatory summary, when the
            // device cannot record.
            recordPref.setEnabled(mSettings.getRecordLocalCapability());
            if (mSettings.getRecordLocalCapability()) {
                recordPref.setSummaryOff(R.string.record_preference_summary_off);
                recordPref.setSummaryOn(R.string.record_preference_summary_on);
            } else {
                recordPref.setSummaryOff(getString(R.string.record_preference_summary_disabled, Build.MODEL, Build.VERSION.RELEASE));
                recordPref.setSummaryOn(getString(R.string.record_preference_summary_disabled, Build.MODEL, Build.VERSION.RELEASE));
            }
            recordPref.setSwitchTextOff(R.string.record_preference_switch_off);
            recordPref.setSwitchTextOn(R.string.record_preference_switch_on);
            // No default value is set, so recording starts off until the user turns it on.
            recordPref.setKey("record");
            recordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // This is to ensure that the user will be asked for permission when enabling the preference.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning true below accepts the new value at once, even while the
                    // permission request is still open; if permission is then denied,
                    // onRequestPermissionsResult unchecks the switch. Turning the switch off never
                    // asks for anything.
                    if (newValue.equals(true) && !StorageUtils.hasStoragePermission(getActivity())) {
                        List<String> permissions = new ArrayList<String>();
                        permissions.add(StorageUtils.relevantStoragePermission());
                        Utils.requestPermissions(SettingsFragment.this, permissions, STORAGE_PERMISSION_CODE);
                    }
                    return true;
                }
            });
            liveCategory.addPreference(recordPref);

            final SwitchPreference landscapeLivePref = new SwitchPreference(getActivity());
            landscapeLivePref.setTitle(R.string.landscape_live_preference_title);
            landscapeLivePref.setSummaryOff(R.string.landscape_live_preference_summary_off);
            landscapeLivePref.setSummaryOn(R.string.landscape_live_preference_summary_on);
            landscapeLivePref.setSwitchTextOff(R.string.landscape_live_preference_switch_off);
            landscapeLivePref.setSwitchTextOn(R.string.landscape_live_preference_switch_on);
            landscapeLivePref.setKey("landscape_live");
            landscapeLivePref.setDefaultValue(true);
            liveCategory.addPreference(landscapeLivePref);

            final Preference logoutPref = new Preference(getActivity());
            logoutPref.setTitle(R.string.logout_preference_title);
            // The summary shows the stored login, so the account that will be signed out is
            // visible before the click.
            logoutPref.setSummary(mSettings.getIrisLogin());
            logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Stop uploads, forget the credentials and the author, then close settings.
                    getActivity().stopService(new Intent(getActivity().getApplicationContext(), UploadService.class));
                    mSettings.storeIrisCredentials(null, null);
                    mSettings.setAuthor(null);
                    getActivity().finish();
                    return true;
                }
            });
            accountCategory.addPreference(logoutPref);

            final SwitchPreference geotagPref = new SwitchPreference(getActivity());
            geotagPref.setTitle(R.string.geotag_preference_title);
            geotagPref.setSummaryOff(R.string.geotag_preference_summary_off);
            geotagPref.setSummaryOn(R.string.geotag_preference_summary_on);
            geotagPref.setSwitchTextOff(R.string.geotag_preference_switch_off);
            geotagPref.setSwitchTextOn(R.string.geotag_preference_switch_on);
            geotagPref.setKey("geotag");
            // Like recording, geotagging has no default value and starts off.
            geotagPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // This is to ensure that the user will be asked for permission when enabling the preference.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only the location permissions not yet granted are requested; with both
                    // already granted, no request is made and the switch simply turns on.
                    if (newValue.equals(true)) {
                        List<String> permissions = new ArrayList<String>();
                        if (!hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
                        }
                        if (!hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
                        }
                        if (permissions.size() > 0) {
                            Utils.requestPermissions(SettingsFragment.this, permissions, LOCATION_PERMISSION_CODE);
                        }
                    }
                    return true;
                }
            });
            generalCategory.addPreference(geotagPref);

            final SwitchPreference captureSoundPref = new SwitchPreference(getActivity());
            captureSoundPref.setTitle(R.string.capsound_preference_title);
            // Unlike the talkback and recording switches, this one keeps its normal summaries when
            // disabled, so no reason is shown.
            captureSoundPref.setEnabled(mSettings.getCaptureSoundCapability());
            captureSoundPref.setSummaryOff(R.string.capsound_preference_summary_off);
            captureSoundPref.setSummaryOn(R.string.capsound_preference_summary_on);
            captureSoundPref.setSwitchTextOff(R.string.capsound_preference_switch_off);
            captureSoundPref.setSwitchTextOn(R.string.capsound_preference_switch_on);
            captureSoundPref.setKey("capsound");
            captureSoundPref.setDefaultValue(true);
            generalCategory.addPreference(captureSoundPref);

            final Preference aboutPref = new Preference(getActivity());
            aboutPref.setTitle(R.string.about_preference_title);
            aboutPref.setSummary(R.string.about_preference_summary);
            aboutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the about screen on top of settings; returning true marks the click as
                    // handled.
                    getActivity().startActivity(new Intent(getActivity(), AboutActivity.class));
                    return true;
                }
            });
            generalCategory.addPreference(aboutPref);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
            // grantResults is ignored and the actual permission state is checked again, so the
            // outcome is the same whether the user denied or the request returned empty.
            if (requestCode == STORAGE_PERMISSION_CODE) {
                if (!StorageUtils.hasStoragePermission(getActivity())) {
                    // If the user rejects the permission, then disable the preference to record.
                    ((SwitchPreference)findPreference("record")).setChecked(false);
                }
            } else if (requestCode == LOCATION_PERMISSION_CODE) {
                // Geotagging needs both location permissions; if either is still missing the
                // switch is unchecked, which also stores false.
                if (!hasPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) || !hasPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // If the user rejects the permission, then disable the preference to geotag.
                    ((SwitchPreference)findPreference("geotag")).setChecked(false);
                }
            }
        }

        /**
         * Checks against the hosting activity, so this must only be called while the fragment is
         * attached.
         */
        boolean hasPermission(String permission) {
            return Utils.hasPermission(getActivity(), permission);
        }
    }
}
