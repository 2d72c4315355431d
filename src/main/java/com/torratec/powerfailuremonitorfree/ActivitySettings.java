/*
 * Hosts the settings screen as a list of headers, each opening a preference fragment that loads
 * its XML preference set and binds summaries to chosen keys. Each fragment overrides
 * onPreferenceChange to format summaries for its own preferences (seconds, minutes, a masked
 * password, camera sizes) and passes every other preference to the base class. The camera fragment
 * asks the chosen camera for its supported picture and video sizes and rebuilds both resolution
 * lists whenever the direction changes. The activity limits which fragment classes may be shown,
 * opens the about screen straight from its header, and with a debug extra fills stored settings
 * with sample values and closes.
 */
package com.torratec.powerfailuremonitorfree;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.text.TextUtils;

import com.torratec.powerfailuremonitorfree.libs.SQZAppCompatPreferenceActivity;
import com.torratec.powerfailuremonitorfree.libs.SQZCommonApis;
import com.torratec.powerfailuremonitorfree.libs.SQZPreferenceFragment;

import java.util.List;

public class ActivitySettings extends SQZAppCompatPreferenceActivity {
    /**
     * Fragment for the two alarm delays, whose summaries are shown as a number followed by the
     * localized word for seconds.
     */
    public static class PreferenceFragmentGeneral extends SQZPreferenceFragment {
        /**
         * Both delay preferences are kept in fields so onPreferenceChange can recognise them by
         * reference identity rather than by key.
         */
        Preference mPreferenceAlarmDelayPowerDisconnected;
        Preference mPreferenceAlarmDelayPowerConnected;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_general);

            mPreferenceAlarmDelayPowerDisconnected = findPreference("general_alarm_delay_power_disconnected");
            bindPreferenceSummaryToValue(mPreferenceAlarmDelayPowerDisconnected);

            mPreferenceAlarmDelayPowerConnected = findPreference("general_alarm_delay_power_connected");
            bindPreferenceSummaryToValue(mPreferenceAlarmDelayPowerConnected);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // Both delay branches build the same summary, so a value of 30 becomes "30" plus a
            // space and the seconds string.
            String str_prefer_value = value.toString();
            if (preference == mPreferenceAlarmDelayPowerDisconnected) {
                preference.setSummary(str_prefer_value + " " + getString(R.string.common_seconds));
                return true;
            } else if (preference == mPreferenceAlarmDelayPowerConnected) {
                preference.setSummary(str_prefer_value + " " + getString(R.string.common_seconds));
                return true;
            }
            // Any preference that is not one of the two delays is left to the base class handling.
            return super.onPreferenceChange(preference, value);
        }
    }

    /**
     * Fragment for camera direction, rotation, picture and video resolution, quality and video
     * length; the resolution lists are filled at run time from the camera itself rather than from
     * the XML.
     */
    public static class PreferenceFragmentCamera extends SQZPreferenceFragment {
        Preference mPreferenceDirection;
        Preference mPreferenceResolutionTakePicture;
        Preference mPreferenceResolutionRecordVideo;
        Preference mPreferenceRecordVideoLength;
        /**
         * True when the stored or chosen direction is exactly "back"; any other string selects the
         * other camera.
         */
        boolean mbFlagCameraDirection;
        /**
         * The label arrays hold "WxH" texts and the value arrays hold the matching positions "0",
         * "1", ..., so a stored resolution is an index into the current camera's size list, not
         * the dimensions themselves.
         */
        String[] mstrArrayCameraSupportedSizesTakePicture;
        String[] mstrArrayCameraSupportedSizesRecordVideo;
        String[] mstrArrayCameraSupportedSizesValuesTakePicture;
        String[] mstrArrayCameraSupportedSizesValuesRecordVideo;

        /**
         * Returns null when no camera matches the direction (index -1) or the camera cannot be
         * opened; otherwise it opens the camera, reads its picture or video sizes depending on
         * bVideo, and releases it.
         */
        List<Camera.Size> getCameraSupportedSizes(boolean bDirectionBack, boolean bVideo) {
            int i = SQZCommonApis.getCameraIndex(bDirectionBack);
            if (i==-1)
                return null;
            Camera cam;
            try {
                // Camera.open throws when the camera is busy or unavailable; that case is turned
                // into a null result, which the caller treats as "no sizes".
                cam = Camera.open(i);
            } catch (Exception e) {
                return null;
            }
            List<Camera.Size> supportedSizes = SQZCommonApis.getCameraSupportedSizes(cam, bVideo);
            // Released right after the query so the camera is not held open while the settings
            // screen is shown.
            cam.release();
            return supportedSizes;
        }

        /**
         * Rebuilds the picture list and then the video list for the camera chosen by
         * mbFlagCameraDirection; a list whose sizes could not be read is disabled instead of
         * filled.
         */
        void loadCameraSupportedSizes() {
            ListPreference lp_take_picture_resolution = (ListPreference)mPreferenceResolutionTakePicture;
            ListPreference lp_record_video_resolution = (ListPreference)mPreferenceResolutionRecordVideo;
            List<Camera.Size> cmsize_take_picture = getCameraSupportedSizes(mbFlagCameraDirection, false);
            int i;
            if (cmsize_take_picture!=null) {
                mstrArrayCameraSupportedSizesTakePicture = new String[cmsize_take_picture.size()];
                mstrArrayCameraSupportedSizesValuesTakePicture = new String[cmsize_take_picture.size()];
                for (i = 0; i < cmsize_take_picture.size(); i++) {
                    // For example, a size of 1920 by 1080 at position 2 gives the label
                    // "1920x1080" and the stored value "2".
                    mstrArrayCameraSupportedSizesTakePicture[i] = String.format("%dx%d",
                            cmsize_take_picture.get(i).width, cmsize_take_picture.get(i).height);
                    mstrArrayCameraSupportedSizesValuesTakePicture[i] = String.valueOf(i);
                }
                lp_take_picture_resolution.setEntries(mstrArrayCameraSupportedSizesTakePicture);
                lp_take_picture_resolution.setEntryValues(mstrArrayCameraSupportedSizesValuesTakePicture);
                lp_take_picture_resolution.setEnabled(true);
            } else {
                // onPreferenceChange checks this array for null to show the open-camera error text
                // instead of a size.
                mstrArrayCameraSupportedSizesTakePicture = null;
                lp_take_picture_resolution.setEnabled(false);
            }
            List<Camera.Size> cmsize_record_video = getCameraSupportedSizes(mbFlagCameraDirection, true);
            if (cmsize_record_video!=null) {
                mstrArrayCameraSupportedSizesRecordVideo = new String[cmsize_record_video.size()];
                mstrArrayCameraSupportedSizesValuesRecordVideo = new String[cmsize_record_video.size()];
                for (i = 0; i < cmsize_record_video.size(); i++) {
                    mstrArrayCameraSupportedSizesRecordVideo[i] = String.format("%dx%d",
                            cmsize_record_video.get(i).width, cmsize_record_video.get(i).height);
                    mstrArrayCameraSupportedSizesValuesRecordVideo[i] = String.valueOf(i);
                }
                lp_record_video_resolution.setEntries(mstrArrayCameraSupportedSizesRecordVideo);
                lp_record_video_resolution.setEntryValues(mstrArrayCameraSupportedSizesValuesRecordVideo);
                lp_record_video_resolution.setEnabled(true);
            } else {
                // Same null marker for the video list, read by the video resolution branch of
                // onPreferenceChange.
                mstrArrayCameraSupportedSizesRecordVideo = null;
                lp_record_video_resolution.setEnabled(false);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_camera);
            getActivity().setTitle(R.string.activity_settings_camera);

            mPreferenceDirection = findPreference("camera_direction");
            mPreferenceResolutionTakePicture = findPreference("camera_take_picture_resolution");
            mPreferenceResolutionRecordVideo = findPreference("camera_record_video_resolution");

            // The direction is read from stored preferences, with a resource default, before the
            // size lists are built, because loadCameraSupportedSizes depends on the flag.
            String str_camera_direction = mSharedPreferences.getString("camera_direction",
                    getResources().getString(R.string.dvs_camera_direction));
            if (str_camera_direction.equals("back"))
                mbFlagCameraDirection = true;
            else
                mbFlagCameraDirection = false;
            // Runs before the resolution preferences are bound, so their lists already hold this
            // camera's sizes when the summaries are attached.
            loadCameraSupportedSizes();

            bindPreferenceSummaryToValue(findPreference("camera_direction"));
            bindPreferenceSummaryToValue(findPreference("camera_rotation"));
            bindPreferenceSummaryToValue(mPreferenceResolutionTakePicture);
            bindPreferenceSummaryToValue(findPreference("camera_take_picture_quality"));
            bindPreferenceSummaryToValue(mPreferenceResolutionRecordVideo);
            bindPreferenceSummaryToValue(findPreference("camera_record_video_quality"));
            mPreferenceRecordVideoLength = findPreference("camera_record_video_length");
            bindPreferenceSummaryToValue(mPreferenceRecordVideoLength);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String str_prefer_value = value.toString();
            int i;
            // A new direction picks the other camera: the flag is updated, both size lists are
            // rebuilt for it, and both resolution preferences are bound again so their summaries
            // follow the new lists; the direction's own summary is left to the base class.
            if (preference == mPreferenceDirection) {
                String sValue = (String)value;
                if (TextUtils.equals(sValue, "back"))
                    mbFlagCameraDirection = true;
                else
                    mbFlagCameraDirection = false;
                loadCameraSupportedSizes();

                bindPreferenceSummaryToValue(mPreferenceResolutionTakePicture);
                bindPreferenceSummaryToValue(mPreferenceResolutionRecordVideo);
                return super.onPreferenceChange(preference, value);
            } else if (preference == mPreferenceResolutionTakePicture) {
                if (mstrArrayCameraSupportedSizesTakePicture==null) {
                    preference.setSummary(getString(R.string.common_error_open_camera));
                } else {
                    // The value is parsed as an index; a non-numeric value falls back to 0, and an
                    // index past the end of the current list also resets to 0, e.g. a stored "7"
                    // with 5 sizes selects and shows the first size.
                    try { i = Integer.valueOf(str_prefer_value);} catch (Exception e) {i = 0;}
                    if (i >= mstrArrayCameraSupportedSizesTakePicture.length) i = 0;
                    ((ListPreference)preference).setValueIndex(i);
                    // setValueIndex writes the corrected index back into the list preference
                    // before its label becomes the summary.
                    preference.setSummary(mstrArrayCameraSupportedSizesTakePicture[i]);
                }
                // Returning true accepts the change in both branches, including when the camera
                // could not be opened.
                return true;
            } else if (preference == mPreferenceResolutionRecordVideo) {
                if (mstrArrayCameraSupportedSizesRecordVideo==null) {
                    preference.setSummary(getString(R.string.common_error_open_camera));
                } else {
                    // Same index parsing and clamping as for pictures, but against the video size
                    // labels.
                    try { i = Integer.valueOf(str_prefer_value);} catch (Exception e) {i = 0;}
                    if (i >= mstrArrayCameraSupportedSizesRecordVideo.length) i = 0;
                    ((ListPreference)preference).setValueIndex(i);
                    preference.setSummary(mstrArrayCameraSupportedSizesRecordVideo[i]);
                }
                return true;
            } else if (preference == mPreferenceRecordVideoLength) {
                // Video length is shown in seconds, e.g. "10" plus the seconds string.
                preference.setSummary(str_prefer_value + " " + getString(R.string.common_seconds));
                return true;
            }
            return super.onPreferenceChange(preference, value);
        }
    }

    /**
     * Fragment for the outgoing email server settings, with a password whose summary is masked and
     * a help entry that opens a help page.
     */
    public static class PreferenceFragmentEmail extends SQZPreferenceFragment {
        Preference mPreferenceLoginPassword;
        Preference mPreferenceHelp;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_email);
            getActivity().setTitle(R.string.activity_settings_email);

            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("email_server_hostname_ip"));
            bindPreferenceSummaryToValue(findPreference("email_server_port"));
            bindPreferenceSummaryToValue(findPreference("email_server_ssl_type"));
            bindPreferenceSummaryToValue(findPreference("email_server_login_username"));
            mPreferenceLoginPassword = findPreference("email_server_login_password");
            bindPreferenceSummaryToValue(mPreferenceLoginPassword);

            mPreferenceHelp = findPreference("email_server_help");
            // Clicking help opens ActivityHelp and passes a page name built from the localized
            // app_locale_name string, giving "help-email-server-<locale>.html", so each language
            // gets its own page.
            mPreferenceHelp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ActivityHelp.class);
                    intent.putExtra("KEY_UI_DATA1", String.format("help-email-server-%s.html", getString(R.string.app_locale_name)));
                    startActivity(intent);
                    return true;
                }
            });
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            if (preference == mPreferenceLoginPassword) {
                // The summary is replaced by a fixed row of eight asterisks whatever the value, so
                // neither the password nor its length appears on screen.
                preference.setSummary("********");
                return true;
            }
            return super.onPreferenceChange(preference, value);
        }
    }

    /**
     * Fragment for periodic status reports; only the fixed interval gets a custom summary, shown
     * in minutes.
     */
    public static class PreferenceFragmentAutoSendStatus extends SQZPreferenceFragment {
        Preference mPreferenceFixedInterval;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_auto_send_status);
            getActivity().setTitle(R.string.activity_settings_auto_send_status);
            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("auto_send_status_type"));
            bindPreferenceSummaryToValue(findPreference("auto_send_status_fixed_times"));
            mPreferenceFixedInterval = findPreference("auto_send_status_fixed_interval");
            bindPreferenceSummaryToValue(mPreferenceFixedInterval);
            bindPreferenceSummaryToValue(findPreference("auto_send_status_send_email_to"));
            bindPreferenceSummaryToValue(findPreference("auto_send_status_send_http_request_url"));
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String str_prefer_value = value.toString();
            if (preference == mPreferenceFixedInterval) {
                // For example, an interval of 15 becomes "15" plus the localized minutes string.
                preference.setSummary(str_prefer_value + " " + getString(R.string.common_minutes));
                return true;
            }
            return super.onPreferenceChange(preference, value);
        }
    }

    /**
     * Fragment for the alarm sent when power is disconnected; it only binds summaries and keeps
     * the base class change handling.
     */
    public static class PreferenceFragmentAlarmPowerDisconnected extends SQZPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_alarm_power_disconnected);
            getActivity().setTitle(R.string.activity_settings_alarm_power_disconnected);
            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("power_disconnected_message"));
            bindPreferenceSummaryToValue(findPreference("power_disconnected_send_email_to"));
            bindPreferenceSummaryToValue(findPreference("power_disconnected_send_http_request_url"));
        }
    }

    /**
     * Counterpart for the alarm sent when power is connected again, with the same structure and
     * power_connected_ keys.
     */
    public static class PreferenceFragmentAlarmPowerConnected extends SQZPreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_fragment_settings_alarm_power_connected);
            getActivity().setTitle(R.string.activity_settings_alarm_power_connected);
            setHasOptionsMenu(true);

            bindPreferenceSummaryToValue(findPreference("power_connected_message"));
            bindPreferenceSummaryToValue(findPreference("power_connected_send_email_to"));
            bindPreferenceSummaryToValue(findPreference("power_connected_send_http_request_url"));
        }
    }

    /**
     * PreferenceActivity checks fragment class names against this method before it creates them;
     * only the base PreferenceFragment and the six inner fragments are accepted and any other name
     * is refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return
                PreferenceFragment.class.getName().equals(fragmentName) ||
                        PreferenceFragmentGeneral.class.getName().equals(fragmentName) ||
                        PreferenceFragmentCamera.class.getName().equals(fragmentName) ||
                        PreferenceFragmentEmail.class.getName().equals(fragmentName) ||
                        PreferenceFragmentAutoSendStatus.class.getName().equals(fragmentName) ||
                        PreferenceFragmentAlarmPowerDisconnected.class.getName().equals(fragmentName) ||
                        PreferenceFragmentAlarmPowerConnected.class.getName().equals(fragmentName)
                ;
    }

    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // The header list comes from XML; each header there names the fragment that onHeaderClick
        // passes on to the base class.
        loadHeadersFromResource(R.xml.pref_headers_settings, target);
    }

    @Override
    public void onHeaderClick(PreferenceActivity.Header header, int position) {
        // The about header starts ActivityAbout directly instead of opening a fragment pane.
        if (header.id == R.id.pref_header_about) {
            Intent intent = new Intent();
            intent.setClass(this, ActivityAbout.class);
            startActivity(intent);
        } else {
            super.onHeaderClick(header, position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.action_settings);

        Intent intent = getIntent();
        // A non-empty locale extra switches the app language, and the title is set again
        // afterwards so its string is read in the new language.
        String new_locale = intent.getStringExtra("KEY_UI_SET_LOCALE");
        if (!TextUtils.isEmpty(new_locale)) {
            SQZCommonApis.setLocale(ActivitySettings.this, new_locale);
            setTitle(R.string.action_settings);
        }
        String debug_setting = intent.getStringExtra("KEY_UI_DEBUG");
        // Any non-empty debug extra writes sample settings, shows a message and closes the
        // activity before any header is used.
        if (!TextUtils.isEmpty(debug_setting)) {
            writeDebugData();
            SQZCommonApis.showMessage(this, "Write done");
            finish();
        }
    }

    /**
     * Fills the email server, both alarm and auto-send settings with fixed sample values through
     * the editor shared from the base activity.
     */
    private void writeDebugData() {
        mSharedPreferencesEditor.putBoolean("general_camera_side", true);
        mSharedPreferencesEditor.putBoolean("general_display_hint", false);
        mSharedPreferencesEditor.putString("email_server_hostname_ip", "smtp.google.com");
        mSharedPreferencesEditor.putString("email_server_port", "465");
        mSharedPreferencesEditor.putString("email_server_ssl_type", "ssltls");
        mSharedPreferencesEditor.putString("email_server_login_username", "youraddress@gmail.com");
        mSharedPreferencesEditor.putString("email_server_login_password", "yourpassword");

        String str_message = getString(R.string.service_main_status_power_disconnected);
        mSharedPreferencesEditor.putString("power_disconnected_message", str_message);
        mSharedPreferencesEditor.putBoolean("power_disconnected_send_sms", false);
        mSharedPreferencesEditor.putString("power_disconnected_send_sms_to", "11111111,22222222,33333333");
        mSharedPreferencesEditor.putBoolean("power_disconnected_send_email", true);
        mSharedPreferencesEditor.putString("power_disconnected_send_email_to", "addr1@abc.com,addr2@cde.com,addr3@fgh.com");
        mSharedPreferencesEditor.putBoolean("power_disconnected_send_email_take_picture", true);
        mSharedPreferencesEditor.putBoolean("power_disconnected_send_email_record_video", true);
        mSharedPreferencesEditor.putBoolean("power_disconnected_send_http_request", true);
        mSharedPreferencesEditor.putString("power_disconnected_send_http_request_url", "http://www.host.com/powerdisconnected");

        mSharedPreferencesEditor.putString("power_connected_message", getString(R.string.service_main_status_power_connected));
        mSharedPreferencesEditor.putBoolean("power_connected_send_sms", false);
        mSharedPreferencesEditor.putString("power_connected_send_sms_to", "11111111,22222222,33333333");
        mSharedPreferencesEditor.putBoolean("power_connected_send_email", true);
        mSharedPreferencesEditor.putString("power_connected_send_email_to", "addr1@abc.com,addr2@cde.com,addr3@fgh.com");
        mSharedPreferencesEditor.putBoolean("power_connected_send_email_take_picture", true);
        mSharedPreferencesEditor.putBoolean("power_connected_send_email_record_video", true);
        mSharedPreferencesEditor.putBoolean("power_connected_send_http_request", true);
        mSharedPreferencesEditor.putString("power_connected_send_http_request_url", "http://www.host.com/powerconnected");

        mSharedPreferencesEditor.putString("auto_send_status_type", "fixedtimepoints");
        mSharedPreferencesEditor.putBoolean("auto_send_status_send_sms", false);
        mSharedPreferencesEditor.putString("auto_send_status_send_sms_to", "11111111,22222222,33333333");
        mSharedPreferencesEditor.putBoolean("auto_send_status_send_email", true);
        mSharedPreferencesEditor.putString("auto_send_status_send_email_to", "addr1@abc.com,addr2@cde.com,addr3@fgh.com");
        mSharedPreferencesEditor.putBoolean("auto_send_status_send_email_take_picture", true);
        mSharedPreferencesEditor.putBoolean("auto_send_status_send_email_record_video", true);
        mSharedPreferencesEditor.putBoolean("auto_send_status_send_http_request", true);
        mSharedPreferencesEditor.putString("auto_send_status_send_http_request_url", "http://www.host.com/autosendstatus");

        // commit writes synchronously, so the values are stored before onCreate shows the message
        // and calls finish.
        mSharedPreferencesEditor.commit();
    }
}
