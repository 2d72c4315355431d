/*
 * Drives the monitor service end to end under Robolectric. The main screen asks for ServiceMain,
 * the test runs that service from the recorded intent, then sends battery-changed broadcasts and
 * advances the main looper to fire delayed alarms. Sent SMS are read from the SmsManager shadow,
 * mail from a local GreenMail SMTP server, and HTTP requests from a JDK HttpServer. Work on
 * background threads is awaited through the shared log. Preferences are written straight into the
 * app's file before the monitor starts, and each test destroys its service afterwards.
 */
package com.torratec.powerfailuremonitorfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class ServiceMainTest {
    /**
     * A plugged value of AC means power is on. The tests send 0 to mean power is lost.
     */
    static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    Application mApp;
    SharedPreferences.Editor mEditor;
    ServiceController<ServiceMain> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        mEditor = mApp.getSharedPreferences("com.torratec.powerfailuremonitorfree", Context.MODE_PRIVATE).edit();
        // Keeps the purchase hint from being the latest dialog when a test checks dialogs.
        mEditor.putBoolean("general_display_hint", false).commit();
        // Cameras registered by an earlier test would otherwise stay in the shadow.
        ShadowCamera.clearCameraInfo();
        // SmsManager.getDefault() is one instance for all the tests of the sandbox.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /** LocalBroadcastManager outlives the test: a service left running would answer later tests. */
    @After
    public void tearDown() {
        // mService is null when a test never started the service.
        if (mService != null) {
            mService.destroy();
            // Idling runs the work that destroying the service posted, before the next test
            // starts.
            idle(0);
        }
    }

    static Intent battery(int nPlugged) {
        // Only EXTRA_PLUGGED is set. Every other battery extra is absent.
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, nPlugged);
    }

    static void idle(long lSeconds) {
        // Advances the main looper's clock by the given seconds and runs every task that falls
        // due. Zero runs only what is already due.
        ShadowLooper.idleMainLooper(lSeconds, TimeUnit.SECONDS);
    }

    void grantAll() {
        // The permissions for SMS, phone state, camera, storage and audio.
        shadowOf(mApp).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the service the way the main screen started it. */
    void runStartedService() {
        // Robolectric only records the start request, so the service is built from that intent
        // here. startCommand passes flags 0 and start id 1.
        Intent intent = shadowOf(mApp).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), intent.getComponent().getClassName());
        mService = Robolectric.buildService(ServiceMain.class, intent).create().startCommand(0, 1);
        idle(0);
    }

    /** Power plugged in, main screen up, menu "start monitor" with all permissions granted. */
    ActivityMain startMonitor() {
        grantAll();
        // Sticky, so receivers registered later by the service still get the plugged state.
        mApp.sendStickyBroadcast(battery(AC));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_monitor));
        runStartedService();
        return main;
    }

    void power(int nPlugged) {
        // A plain broadcast reaches only receivers registered now. idle(0) runs the work they
        // post.
        mApp.sendBroadcast(battery(nPlugged));
        idle(0);
    }

    static String status(ActivityMain main) {
        return ((TextView) main.findViewById(R.id.textViewStatus)).getText().toString();
    }

    static int color(ActivityMain main) {
        return ((ColorDrawable) main.findViewById(R.id.linearLayoutRoot).getBackground()).getColor();
    }

    static String lastSms() {
        ShadowSmsManager.TextSmsParams params = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        // Returns the number and text joined by a colon, or null if nothing was sent since the
        // last clear. Only the last SMS is kept.
        return params == null ? null : params.getDestinationAddress() + ":" + params.getText();
    }

    String str(int nId) {
        return mApp.getString(nId);
    }

    /** Waits (10 s at most) for a log line containing strPart; background threads post theirs. */
    boolean waitLog(String strPart) throws InterruptedException {
        // 200 rounds with a 50 ms sleep make the 10 s. Each round idles the looper first, so log
        // lines posted from other threads land.
        for (int i = 0; i < 200; i++) {
            idle(0);
            for (String strLog : ((AppGlobalVars) mApp).mSQZLogger.getLogs()) {
                if (strLog.contains(strPart)) {
                    return true;
                }
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void startMonitorAsksPermissionsThenShowsPowerConnected() {
        mApp.sendStickyBroadcast(battery(AC));
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_monitor));
        // Without permissions, the start action requests them instead of starting the service.
        assertTrue(shadowOf(main).getLastRequestedPermission().requestedPermissions.length > 0);
        // Request code 2 with a denial shows the all-permissions dialog, and no service is
        // started.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(str(R.string.activity_main_require_all_permissions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(mApp).getNextStartedService());

        grantAll();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_start_monitor));
        runStartedService();
        assertEquals(str(R.string.service_main_status_power_connected), status(main));
        // Green means power connected. Orange during the alarm delay and red after it are checked
        // later.
        assertEquals(0xFF008000, color(main));
        assertTrue(mService.get().mbRunning);
    }

    @Test
    public void stopMonitorShowsStopped() throws Exception {
        ActivityMain main = startMonitor();
        assertEquals(str(R.string.service_main_status_power_connected), status(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_stop_monitor));
        assertEquals(ServiceMain.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // The stop was only recorded. Destroying the service runs its shutdown, which sets the
        // stopped status and logs it.
        mService.destroy();
        idle(0);
        assertEquals(str(R.string.activity_main_status_stopped), status(main));
        assertTrue(waitLog(str(R.string.service_main_log_stopped)));
    }

    @Test
    public void powerDisconnectedSendsSmsEmailWithPictureAndHttp() throws Exception {
        // Port 0 lets the server pick a free port, read back through getSmtp().getPort() for the
        // settings.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        greenMail.setUser("monitor@localhost", "monitor@localhost", "secret");
        greenMail.start();
        final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request path and answers 204 with no body, which -1 asks for.
        http.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, info);
            // The alarm fires 5 s after loss. The SMS list has spaces and an empty item, yet SMS
            // reach 555 and 666, with 666 sent last.
            mEditor.putString("general_alarm_delay_power_disconnected", "5")
                    .putString("power_disconnected_message", "Power lost at home")
                    .putString("power_disconnected_send_sms_to", " 555, ,666")
                    .putBoolean("power_disconnected_send_email", true)
                    .putString("power_disconnected_send_email_to", "owner@localhost")
                    .putBoolean("power_disconnected_send_email_take_picture", true)
                    .putBoolean("power_disconnected_send_http_request", true)
                    .putString("power_disconnected_send_http_request_url", "http://127.0.0.1:" + http.getAddress().getPort() + "/lost")
                    .putString("email_server_hostname_ip", "127.0.0.1")
                    .putString("email_server_port", String.valueOf(greenMail.getSmtp().getPort()))
                    .putString("email_server_login_username", "monitor@localhost")
                    .putString("email_server_login_password", "secret").commit();
            ActivityMain main = startMonitor();

            power(0);
            // While the delay runs, the status ends with the countdown and the background is
            // orange.
            assertTrue(status(main), status(main).endsWith("alarm in 5 seconds"));
            assertEquals(0xFFFFA500, color(main));
            // After 4 s no SMS has gone out. The fifth second fires the alarm.
            idle(4);
            assertNull(lastSms());
            idle(1);
            assertEquals("666:Power lost at home", lastSms());
            assertEquals(str(R.string.service_main_status_power_disconnected), status(main));
            assertEquals(0xFFFF0000, color(main));

            // Mail, the picture and HTTP finish on other threads, so each check waits up to 10 s.
            assertTrue(greenMail.waitForIncomingEmail(10000, 1));
            MimeMessage message = greenMail.getReceivedMessages()[0];
            // The subject puts the app name before the message. The picture is attached under a
            // file name starting with picture.
            assertEquals("Power Failure Monitor: Power lost at home", message.getSubject());
            String strWhole = GreenMailUtil.getWholeMessage(message);
            assertTrue(strWhole.contains("Power lost at home"));
            assertTrue(strWhole.contains("filename=picture"));
            assertEquals("/lost", requests.poll(10, TimeUnit.SECONDS));
            assertTrue(waitLog("Email to owner@localhost: sent"));
            assertTrue(waitLog("/lost: response 204"));
            assertTrue(waitLog("SMS to 555: sent"));
            assertTrue(waitLog("Picture taken: picture"));
        } finally {
            greenMail.stop();
            http.stop(0);
        }
    }

    @Test
    public void powerBackWithinDelayCancels() {
        mEditor.putString("power_disconnected_send_sms_to", "555").commit();
        ActivityMain main = startMonitor();
        power(0);
        // Power returns 10 s into the 30 s default delay. No SMS in the next 60 s shows the
        // pending alarm was dropped.
        idle(10);
        power(AC);
        idle(60);
        assertNull(lastSms());
        assertEquals(str(R.string.service_main_status_power_connected), status(main));
    }

    @Test
    public void powerBackAfterAlarmSendsPowerConnectedMessage() {
        // A 0 s delay on loss fires at once. Restored power waits 3 s.
        mEditor.putString("general_alarm_delay_power_disconnected", "0")
                .putString("general_alarm_delay_power_connected", "3")
                .putString("power_disconnected_send_sms_to", "555")
                .putString("power_connected_message", "Power is back")
                .putString("power_connected_send_sms_to", "777").commit();
        ActivityMain main = startMonitor();
        power(0);
        // With no loss message set, the SMS text is the disconnected status string.
        assertEquals("555:" + str(R.string.service_main_status_power_disconnected), lastSms());
        power(AC);
        assertTrue(status(main).endsWith("alarm in 3 seconds"));
        // Losing power during the restore countdown goes straight back to the disconnected status.
        power(0);
        assertEquals(str(R.string.service_main_status_power_disconnected), status(main));
        power(AC);
        idle(3);
        assertEquals("777:Power is back", lastSms());
        assertEquals(str(R.string.service_main_status_power_connected), status(main));
    }

    @Test
    public void fixedIntervalSendsStatus() {
        // The interval is in minutes, so 1 sends the status at 60 s and again 60 s later.
        mEditor.putString("auto_send_status_type", "fixedinterval")
                .putString("auto_send_status_fixed_interval", "1")
                .putString("auto_send_status_send_sms_to", "888").commit();
        startMonitor();
        idle(59);
        assertNull(lastSms());
        idle(1);
        assertEquals("888:" + str(R.string.service_main_status_power_connected), lastSms());
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        idle(60);
        assertNotNull(lastSms());
    }

    @Test
    public void bootStartsSplashThenMainThenService() {
        grantAll();
        mApp.sendStickyBroadcast(battery(AC));
        // Boot starts the splash with KEY_UI_AUTO_START. The splash starts main, and main starts
        // the service without the menu.
        new ReceiverBoot().onReceive(mApp, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent intentSplash = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ActivitySplash.class.getName(), intentSplash.getComponent().getClassName());
        assertTrue(intentSplash.getBooleanExtra("KEY_UI_AUTO_START", false));
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class, intentSplash).setup().get();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        Intent intentMain = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), intentMain.getComponent().getClassName());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, intentMain).setup().get();
        runStartedService();
        assertEquals(str(R.string.service_main_status_power_connected), status(main));
    }

    @Test
    public void failingSmtpServerAndMissingCameraAreLoggedAndSmsStillGoes() throws Exception {
        int nPort;
        // Binding port 0 and closing the socket leaves a port with no listener, so the SMTP
        // connection fails.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            nPort = serverSocket.getLocalPort();
        }
        mEditor.putString("general_alarm_delay_power_disconnected", "0")
                .putString("power_disconnected_send_sms_to", "555")
                .putBoolean("power_disconnected_send_email", true)
                .putString("power_disconnected_send_email_to", "owner@localhost")
                .putBoolean("power_disconnected_send_email_take_picture", true)
                .putString("email_server_hostname_ip", "127.0.0.1")
                .putString("email_server_port", String.valueOf(nPort)).commit();
        startMonitor();
        power(0);
        // With no camera registered the picture fails, yet the SMS still goes out at once and both
        // failures are logged.
        assertEquals("555:" + str(R.string.service_main_status_power_disconnected), lastSms());
        assertTrue(waitLog("Picture failed: "));
        assertTrue(waitLog("Email to owner@localhost: failed: "));
    }
}
