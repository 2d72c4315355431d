/*
 * Runs the app's screens under Robolectric and checks what the user sees and what is stored: the
 * splash hand-off, the purchase hint, the purchased menu, logs, settings headers and summaries,
 * camera sizes, and the debug launch that writes sample settings. Each screen is started from the
 * intent the previous screen recorded, so the tests follow the same path as a user. Dialogs,
 * toasts and started activities are read from Robolectric shadows. Stored state is read from the
 * same preference file the settings screens write.
 */
package com.torratec.powerfailuremonitorfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.torratec.powerfailuremonitorfree.libs.SQZActivity;
import com.torratec.powerfailuremonitorfree.libs.SQZLogger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The file name is the app's package, the name SQZAppCompatPreferenceActivity uses for
     * subclasses in that package. Mode 0 is MODE_PRIVATE.
     */
    final SharedPreferences mPrefs = mApp.getSharedPreferences("com.torratec.powerfailuremonitorfree", 0);

    /**
     * Runs after every test, so a purchase granted in one test is not seen by the next.
     */
    @After
    public void notPurchased() {
        BillingStandIn.setPurchasedForTest(SQZActivity.SKU_REMOVE_AD, false);
    }

    static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, postCreate, resume and visible. Dialogs
        // and menus made in those steps therefore exist on return.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    static Menu menuOf(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        // Builds the menu the activity would show. Its size counts only the items the activity
        // kept.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static <T extends PreferenceFragment> T fragment(Class<T> fragmentClass) {
        // EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open that fragment instead of the
        // header list. The manager's first fragment is then the one asked for.
        Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragmentClass.getName());
        return fragmentClass.cast(start(ActivitySettings.class, intent).getFragmentManager().getFragments().get(0));
    }

    @Test
    public void splashGoesOnToMainWithoutAnAdAndClosesWhenMainReturns() {
        ActivitySplash splash = start(ActivitySplash.class, new Intent(Intent.ACTION_MAIN));
        // Advances the main looper by 300 ms, so work the splash posted with a delay runs.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult main = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(ActivityMain.class.getName(), main.intent.getComponent().getClassName());
        assertFalse(splash.isFinishing());
        // The splash stays open while main runs for a result, and finishes once a result comes
        // back.
        shadowOf(splash).receiveResult(main.intent, Activity.RESULT_CANCELED, null);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void purchaseHintStaysAwayAfterNeverShow() {
        ActivityMain main = start(ActivityMain.class, new Intent());
        // With fresh preferences the monitor is stopped and the purchase hint dialog is up.
        assertEquals("Monitor stopped", ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString());
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        // The negative button is the never-show choice. Idling lets its click run, which stores
        // general_display_hint as false.
        hint.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mPrefs.getBoolean("general_display_hint", true));
        // After the reset, any dialog from the second start would be the latest one, so null
        // proves the hint stayed away.
        ShadowAlertDialog.reset();
        start(ActivityMain.class, new Intent());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removeAdIsRefusedAndOnlyATestPurchaseGivesThePurchasedMenu() {
        ActivityMain main = start(ActivityMain.class, new Intent());
        // The remove-ad action buys nothing here, so the menu keeps all five items.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_remove_ad));
        assertFalse(main.isPurchased());
        assertEquals(5, menuOf(main).size());

        // A test purchase makes a newly started main screen drop the remove-ad item, leaving four.
        BillingStandIn.setPurchasedForTest(SQZActivity.SKU_REMOVE_AD, true);
        Menu menu = menuOf(start(ActivityMain.class, new Intent()));
        assertEquals(4, menu.size());
        assertNull(menu.findItem(R.id.action_remove_ad));
    }

    @Test
    public void logsShowClearAfterConfirmingAndExport() throws Exception {
        // The application object is AppGlobalVars. Its shared logger is the one the logs screen
        // shows.
        SQZLogger logger = ((AppGlobalVars) mApp).mSQZLogger;
        logger.addLog("first");
        logger.addLog("second");
        ActivityLogs logs = start(ActivityLogs.class, new Intent());
        TextView text = (TextView) logs.findViewById(R.id.editTextLogs);
        // Each entry appears on its own line, each followed by a newline.
        assertEquals("first\nsecond\n", text.getText().toString());

        // Export needs the storage permission. It writes one file to the external storage root,
        // named pfmlogs plus 14 digits. Unlike the screen text, the file has no newline after the
        // last entry.
        shadowOf(mApp).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logs.onOptionsItemSelected(new RoboMenuItem(R.id.action_export_logs));
        File[] files = Environment.getExternalStorageDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("pfmlogs\\d{14}\\.txt"));
        assertEquals("first\nsecond", new String(Files.readAllBytes(files[0].toPath()), "UTF-8"));

        // Clearing first asks for confirmation, so before the positive button the logger still
        // holds both entries.
        logs.onOptionsItemSelected(new RoboMenuItem(R.id.action_clear_logs));
        assertEquals(2, logger.getLogs().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the screen and the saved logs.dat are both empty. A fresh SQZLogger
        // reads that file back to prove it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("", text.getText().toString());
        assertEquals(0, new SQZLogger(mApp, "logs.dat").getLogs().size());
    }

    @Test
    public void theLogKeepsTheNewest500EntriesAcrossRestarts() {
        // A separate file name keeps this log apart from the app's logs.dat.
        SQZLogger logger = new SQZLogger(mApp, "rules.dat");
        // 501 entries, 0 to 500, are added. Only the newest 500 are kept, so entry 0 is dropped
        // and the reloaded log runs from entry 1 to entry 500.
        for (int i = 0; i <= 500; i++) {
            logger.addLog("entry " + i);
        }
        assertTrue(logger.saveLogs());
        List<String> logs = new SQZLogger(mApp, "rules.dat").getLogs();
        assertEquals(500, logs.size());
        assertEquals("entry 1", logs.get(0));
        assertEquals("entry 500", logs.get(499));
    }

    @Test
    public void settingsOpenFromTheMenuWithTheirHeadersSummariesHelpAndAbout() {
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        ActivityMain main = start(ActivityMain.class, new Intent());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // The intent the settings action recorded starts ActivitySettings, which builds seven
        // headers.
        ActivitySettings settings = start(ActivitySettings.class, shadowOf(main).getNextStartedActivity());
        List<PreferenceActivity.Header> headers = new ArrayList<PreferenceActivity.Header>();
        settings.onBuildHeaders(headers);
        assertEquals(7, headers.size());

        // The last header, index 6, starts the about screen, which shows the app name and version.
        settings.onHeaderClick(headers.get(6), 6);
        ActivityAbout about = start(ActivityAbout.class, shadowOf(settings).getNextStartedActivity());
        assertEquals("Power Failure Monitor\nVersion 1.0", ((TextView) about.findViewById(R.id.textViewAbout)).getText().toString());
        // The first header swaps in the general fragment once the looper runs the fragment
        // transaction.
        settings.onHeaderClick(headers.get(0), 0);
        ShadowLooper.idleMainLooper();
        assertTrue(settings.getFragmentManager().getFragments().get(0) instanceof ActivitySettings.PreferenceFragmentGeneral);

        // Summaries show each default in readable form, such as a delay of 30 seconds and an
        // interval of 60 minutes. The password summary is masked with eight asterisks.
        assertEquals("30 seconds", fragment(ActivitySettings.PreferenceFragmentGeneral.class)
                .findPreference("general_alarm_delay_power_disconnected").getSummary().toString());
        assertEquals("60 minutes", fragment(ActivitySettings.PreferenceFragmentAutoSendStatus.class)
                .findPreference("auto_send_status_fixed_interval").getSummary().toString());
        assertEquals("Power connected", fragment(ActivitySettings.PreferenceFragmentAlarmPowerConnected.class)
                .findPreference("power_connected_message").getSummary().toString());
        ActivitySettings.PreferenceFragmentEmail email = fragment(ActivitySettings.PreferenceFragmentEmail.class);
        assertEquals("None", email.findPreference("email_server_ssl_type").getSummary().toString());
        assertEquals("********", email.findPreference("email_server_login_password").getSummary().toString());

        // The help preference starts ActivityHelp, which loads the English email-server page from
        // assets into its WebView. loadFromAssets reads the same file as text.
        email.findPreference("email_server_help").performClick(email.getPreferenceScreen());
        ActivityHelp help = start(ActivityHelp.class, shadowOf(email.getActivity()).getNextStartedActivity());
        assertEquals("file:///android_asset/help-email-server-en.html", shadowOf((WebView) help.findViewById(R.id.webViewData)).getLastLoadedUrl());
        assertTrue(help.loadFromAssets("help-email-server-en.html").contains("SMTP"));
    }

    @Test
    public void cameraSettingsShowTheSizesOfTheChosenCameraOrTheError() {
        // With no camera registered, the picture size list is disabled and the video size summary
        // shows the open error.
        ActivitySettings.PreferenceFragmentCamera camera = fragment(ActivitySettings.PreferenceFragmentCamera.class);
        assertFalse(camera.findPreference("camera_take_picture_resolution").isEnabled());
        assertEquals("The camera cannot be opened", camera.findPreference("camera_record_video_resolution").getSummary().toString());

        // A back camera registered at index 0 lets the fragment read its sizes, shown as width x
        // height.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        camera = fragment(ActivitySettings.PreferenceFragmentCamera.class);
        assertTrue(camera.findPreference("camera_take_picture_resolution").isEnabled());
        assertTrue(camera.findPreference("camera_take_picture_resolution").getSummary().toString().matches("\\d+x\\d+"));
        // Front has no camera: the picture sizes of the back camera must not stay behind.
        camera.findPreference("camera_direction").getOnPreferenceChangeListener().onPreferenceChange(camera.findPreference("camera_direction"), "front");
        // The direction listener is called directly with front. Then the fragment's own change
        // handler is called with picture size index 0, as a list choice would.
        camera.onPreferenceChange(camera.findPreference("camera_take_picture_resolution"), "0");
        assertEquals("The camera cannot be opened", camera.findPreference("camera_take_picture_resolution").getSummary().toString());
    }

    @Test
    public void debugLaunchWritesTheSampleSettingsInTheGivenLocale() {
        // KEY_UI_DEBUG set to GO makes the main screen pass its locale on to settings and finish.
        // Settings then writes a sample configuration, toasts Write done and finishes.
        Intent intent = new Intent().putExtra("KEY_UI_DEBUG", "GO").putExtra("KEY_UI_SET_LOCALE", "fr");
        ActivityMain main = start(ActivityMain.class, intent);
        assertTrue(main.isFinishing());
        // The locale is already applied to the main screen's resources.
        assertEquals("fr", main.getResources().getConfiguration().locale.getLanguage());
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        assertEquals("fr", toSettings.getStringExtra("KEY_UI_SET_LOCALE"));
        ActivitySettings settings = start(ActivitySettings.class, toSettings);
        assertTrue(settings.isFinishing());
        assertEquals("Write done", ShadowToast.getTextOfLatestToast());
        // Two of the sample values: SSL/TLS for the mail server, and email on power loss.
        assertEquals("ssltls", mPrefs.getString("email_server_ssl_type", ""));
        assertTrue(mPrefs.getBoolean("power_disconnected_send_email", false));
    }
}
