/*
 * Shows the monitoring service's power status on the main screen and lets the user start it, stop
 * it, view logs or open settings. On resume the screen is painted as not running and a local
 * status request is broadcast. Replies arrive as the running or stopped actions mapped in
 * onGetLocalBroadcastReceivers; these set mbFlagServiceRunning and repaint the four views.
 * Starting goes through goStartService, which on Android 6 and later collects the runtime
 * permissions the saved preferences call for, then either starts the service or requests them and
 * lets onRequestPermissionsResult finish the job. Settings opens only after the interstitial flow
 * closes: the service is stopped first, the camera permission checked, and the locale passed on.
 */
package com.torratec.powerfailuremonitorfree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torratec.powerfailuremonitorfree.libs.SQZActivity;
import com.torratec.powerfailuremonitorfree.libs.SQZCommonApis;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceCommandReceiver;

import java.util.HashMap;

public class ActivityMain extends SQZActivity {

    /**
     * Opaque ARGB background colours for the root layout: grey when not running, green on power,
     * red without power, orange for a warning.
     */
    final int STATUS_COLOR_NOT_RUNNING = 0xFF808080;
    final int STATUS_COLOR_POWER_CONNECTED = 0xFF008000;
    final int STATUS_COLOR_POWER_DISCONNECTED = 0xFFFF0000;
    final int STATUS_COLOR_POWER_WARNING = 0xFFFFA500;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * know whether to open settings or start the service.
     */
    final int REQUEST_PERMISSION_ID_GO_SETTINGS = 1;
    final int REQUEST_PERMISSION_ID_START_SERVICE = 2;

    /**
     * Filled by getUIControls in onCreate; every repaint below dereferences these, so
     * getUIControls has to follow setContentView and precede any status update.
     */
    LinearLayout mLinearLayoutRoot;
    ImageView mImageViewStatus;
    TextView mTextViewStatus;
    TextView mTextViewProcess;

    Handler mHandlerRefreshUI;

    Runnable mRunnableRefreshUI = new Runnable() {
        public void run()
        {
            mHandlerRefreshUI.postDelayed(mRunnableRefreshUI, 500);
        }

    };

    String mstrLocale;

    String []mstrarrayPermissionsRequired;

    /**
     * Handles the running-status broadcast: the int extra picks one of the service's status codes
     * and the two string extras fill the status and process texts.
     */
    private SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceStatusRunning = new SQZInterfaceCommandReceiver() {

        @Override
        public void onCommandReceived(Context context, Intent broadcastIntent) {
            // Set before the status is examined, so even an unknown status leaves the flag true;
            // onInterstitialAdClosed reads this flag to decide whether to stop the service.
            mbFlagServiceRunning = true;

            // A broadcast without KEY_UI_DATA1 falls back to STATUS_UNKNOWN and is drawn as not
            // running.
            int intStatus = broadcastIntent.getIntExtra("KEY_UI_DATA1", ServiceMain.STATUS_UNKNOWN);
            String strStatus = broadcastIntent.getStringExtra("KEY_UI_DATA2");
            // Null or empty texts become "", so setText below always receives a non-null string.
            if (TextUtils.isEmpty(strStatus))
            {
                strStatus = "";
            }
            String strProcess = broadcastIntent.getStringExtra("KEY_UI_DATA3");
            if (TextUtils.isEmpty(strProcess))
            {
                strProcess = "";
            }

            switch (intStatus)
            {
                case ServiceMain.STATUS_UNKNOWN: {
                    displayNotRunning();
                    break;
                }

                case ServiceMain.STATUS_POWER_CONNECTED: {
                    mTextViewStatus.setText(strStatus);
                    mTextViewProcess.setText(strProcess);
                    mImageViewStatus.setImageResource(R.drawable.ic_power_status_connected);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_POWER_CONNECTED);
                    break;
                }

                case ServiceMain.STATUS_WARNING: {
                    mTextViewStatus.setText(strStatus);
                    mTextViewProcess.setText(strProcess);
                    mImageViewStatus.setImageResource(R.drawable.ic_power_status_warning);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_POWER_WARNING);
                    break;
                }

                case ServiceMain.STATUS_POWER_DISCONNECTED: {
                    mTextViewStatus.setText(strStatus);
                    mTextViewProcess.setText(strProcess);
                    mImageViewStatus.setImageResource(R.drawable.ic_power_status_disconnected);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_POWER_DISCONNECTED);
                    break;
                }

                // Any status code not listed above gets the same look as a stopped service, with
                // the stopped text instead of the broadcast text.
                default: {
                    mTextViewStatus.setText(R.string.activity_main_status_stopped);
                    mTextViewProcess.setText("");
                    mImageViewStatus.setImageResource(R.drawable.ic_power_status_not_running);
                    mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);
                    break;
                }
            }
        }
    };

    /**
     * Handles the stopped broadcast: clears the running flag and paints the same grey stopped look
     * as displayNotRunning.
     */
    private SQZInterfaceCommandReceiver mILocalBroadcastHandlerServiceStatusStopped = new SQZInterfaceCommandReceiver() {

        @Override
        public void onCommandReceived(Context context, Intent broadcastIntent) {
            mbFlagServiceRunning = false;
            mTextViewStatus.setText(R.string.activity_main_status_stopped);
            mTextViewProcess.setText("");
            mImageViewStatus.setImageResource(R.drawable.ic_power_status_not_running);
            mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);
        }
    };

    /**
     * Default look used on resume until a status reply arrives, and for STATUS_UNKNOWN.
     */
    void displayNotRunning()
    {
        mTextViewStatus.setText(R.string.activity_main_status_stopped);
        mTextViewProcess.setText("");
        mImageViewStatus.setImageResource(R.drawable.ic_power_status_not_running);
        mLinearLayoutRoot.setBackgroundColor(STATUS_COLOR_NOT_RUNNING);
    }

    /**
     * Sends a local broadcast asking for the current status; any reply comes back through the
     * running or stopped handlers mapped below, not as a return value.
     */
    void tryGetServiceStatus()
    {
        Intent intentGetServiceStatus = new Intent();
        intentGetServiceStatus.setAction("com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.get");
        mLocalBroadcastManager.sendBroadcast(intentGetServiceStatus);
    }

    /**
     * Maps each local broadcast action to its handler; the keys must match, character for
     * character, the actions the sender uses.
     */
    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        HashMap<String, SQZInterfaceCommandReceiver> hashMapLocalBroadcastReceivers = new HashMap<String, SQZInterfaceCommandReceiver>(){{
            put("com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.running", mILocalBroadcastHandlerServiceStatusRunning);
            put("com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.stopped", mILocalBroadcastHandlerServiceStatusStopped);

        }};
        return hashMapLocalBroadcastReceivers;
    }

    public void writeDefaultSettings()
    {
    }

    public void getUIControls()
    {
        mLinearLayoutRoot = (LinearLayout) findViewById(R.id.linearLayoutRoot);
        mImageViewStatus = (ImageView) findViewById(R.id.imageViewStatus);
        mTextViewStatus = (TextView) findViewById(R.id.textViewStatus);
        mTextViewProcess = (TextView) findViewById(R.id.textViewProcess);
    }

    /**
     * Inflates the layout, binds views, applies an optional locale, and handles the auto-start and
     * debug extras before billing setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getUIControls();
        writeDefaultSettings();

        Intent intent = getIntent();
        mstrLocale = intent.getStringExtra("KEY_UI_SET_LOCALE");
        // The locale is applied only when the extra is present; otherwise mstrLocale stays null
        // and is still passed on as a null extra to the service and settings.
        if (!TextUtils.isEmpty(mstrLocale))
        {
            SQZCommonApis.setLocale(this, mstrLocale);

            // The title is set again after the locale change so it is read from resources under
            // the new locale.
            getSupportActionBar().setTitle(R.string.app_name);
        }

        // Auto start runs after the locale extra is read, so the service gets the locale.
        if (intent.getBooleanExtra("KEY_UI_AUTO_START", false))
        {
            goStartService();
        }

        String strDebug = intent.getStringExtra("KEY_UI_DEBUG");
        // A debug launch goes straight to settings, passing the locale as KEY_UI_SET_LOCALE, and
        // then finishes. The return skips setupIAB.
        if (!TextUtils.isEmpty(strDebug))
        {
            Intent intentGoToSettings = new Intent();
            intentGoToSettings.setClass(this, ActivitySettings.class);
            if (!TextUtils.isEmpty(mstrLocale))
            {
                intentGoToSettings.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
            }
            intentGoToSettings.putExtra("KEY_UI_DEBUG", "GO");
            startActivity(intentGoToSettings);

            finish();
            return;
        }

        setupIAB();
    }

    /**
     * Builds an explicit start intent carrying the locale for ServiceMain.
     */
    void doStartService()
    {
        Intent intentStartService = new Intent();
        intentStartService.setAction("com.torratec.powerfailuremonitorfree.service.action.start");
        intentStartService.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
        intentStartService.setClass(this, ServiceMain.class);

        // From Android 8 a background start must use startForegroundService, after which the
        // service is required to call startForeground promptly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intentStartService);
        } else {
            startService(intentStartService);
        }
    }

    /**
     * Works out which runtime permissions the enabled features need and starts the service only
     * once all of them are held.
     */
    void goStartService()
    {
        //Request permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Used as a set: a permission added by several features is stored once. For example,
            // SMS on power loss and SMS on power return both add SEND_SMS and READ_PHONE_STATE,
            // and the map still holds two entries.
            HashMap <String, Boolean> hashMapPermissionsRequired = new HashMap<String, Boolean>();
            // Each feature flag falls back to its R.bool default when the preference has never
            // been saved.
            if (mSharedPreferences.getBoolean("power_disconnected_send_sms", getResources().getBoolean(R.bool.dvb_send_sms)))
            {
                hashMapPermissionsRequired.put(android.Manifest.permission.SEND_SMS, true);
                hashMapPermissionsRequired.put(android.Manifest.permission.READ_PHONE_STATE, true);
            }
            if (mSharedPreferences.getBoolean("power_disconnected_send_email", getResources().getBoolean(R.bool.dvb_send_email)))
            {
                boolean booleanTakePicture = mSharedPreferences.getBoolean("power_disconnected_send_email_take_picture", getResources().getBoolean(R.bool.dvb_send_email_take_picture));
                boolean booleanRecordVideo = mSharedPreferences.getBoolean("power_disconnected_send_email_record_video", getResources().getBoolean(R.bool.dvb_send_email_record_video));

                // Photo or video capture needs the camera and storage; only video also needs
                // audio.
                if (booleanTakePicture || booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.CAMERA, true);
                    hashMapPermissionsRequired.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                }
                if (booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.RECORD_AUDIO, true);
                }
            }
            // The power-connected and scheduled status blocks repeat the same rules as the
            // disconnected block with their own preference keys.
            if (mSharedPreferences.getBoolean("power_connected_send_sms", getResources().getBoolean(R.bool.dvb_send_sms)))
            {
                hashMapPermissionsRequired.put(android.Manifest.permission.SEND_SMS, true);
                hashMapPermissionsRequired.put(android.Manifest.permission.READ_PHONE_STATE, true);
            }
            if (mSharedPreferences.getBoolean("power_connected_send_email", getResources().getBoolean(R.bool.dvb_send_email)))
            {
                boolean booleanTakePicture = mSharedPreferences.getBoolean("power_connected_send_email_take_picture", getResources().getBoolean(R.bool.dvb_send_email_take_picture));
                boolean booleanRecordVideo = mSharedPreferences.getBoolean("power_connected_send_email_record_video", getResources().getBoolean(R.bool.dvb_send_email_record_video));

                if (booleanTakePicture || booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.CAMERA, true);
                    hashMapPermissionsRequired.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                }
                if (booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.RECORD_AUDIO, true);
                }
            }
            if (mSharedPreferences.getBoolean("auto_send_status_send_sms", getResources().getBoolean(R.bool.dvb_send_sms)))
            {
                hashMapPermissionsRequired.put(android.Manifest.permission.SEND_SMS, true);
                hashMapPermissionsRequired.put(android.Manifest.permission.READ_PHONE_STATE, true);
            }
            if (mSharedPreferences.getBoolean("auto_send_status_send_email", getResources().getBoolean(R.bool.dvb_send_email)))
            {
                boolean booleanTakePicture = mSharedPreferences.getBoolean("auto_send_status_send_email_take_picture", getResources().getBoolean(R.bool.dvb_send_email_take_picture));
                boolean booleanRecordVideo = mSharedPreferences.getBoolean("auto_send_status_send_email_record_video", getResources().getBoolean(R.bool.dvb_send_email_record_video));

                if (booleanTakePicture || booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.CAMERA, true);
                    hashMapPermissionsRequired.put(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
                }
                if (booleanRecordVideo)
                {
                    hashMapPermissionsRequired.put(android.Manifest.permission.RECORD_AUDIO, true);
                }
            }

            // With no feature enabled the array is empty, the loop never runs, the flag stays true
            // and the service starts.
            String[] strarrayPermissionsRequired = new String[hashMapPermissionsRequired.size()];
            hashMapPermissionsRequired.keySet().toArray(strarrayPermissionsRequired);
            boolean bPermissionsGrantResultGranted = true;
            for (int nPermissionsLoop = 0; nPermissionsLoop < strarrayPermissionsRequired.length; nPermissionsLoop++) {
                if (checkSelfPermission(strarrayPermissionsRequired[nPermissionsLoop]) != PackageManager.PERMISSION_GRANTED) {
                    bPermissionsGrantResultGranted = false;
                    break;
                }
            }
            // If any permission is missing the whole array is requested, including those already
            // granted; the answer arrives in onRequestPermissionsResult under
            // REQUEST_PERMISSION_ID_START_SERVICE.
            if (!bPermissionsGrantResultGranted) {
                ActivityCompat.requestPermissions(this, strarrayPermissionsRequired, REQUEST_PERMISSION_ID_START_SERVICE);
            } else {
                doStartService();
            }
        } else {
            doStartService();
        }
    }

    /**
     * The menu resource is chosen by purchase state, so the purchased menu can differ from the
     * free one.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isPurchased())
        {
            getMenuInflater().inflate(R.menu.menu_activity_main_purchased, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_activity_main, menu);
        }

        return true;
    }

    /**
     * Forces onCreateOptionsMenu to run again so the purchased menu replaces the free one.
     */
    @Override
    protected void onPurchaseSuccessfully() {
        invalidateOptionsMenu();
    }

    @Override
    protected void onPurchaseFailed() {

    }

    /**
     * Settings returns true here without calling super, because the settings screen opens later
     * from onInterstitialAdClosed; the other items fall through to super after their action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        Intent intent = new Intent();

        switch (id)
        {
            case R.id.action_start_monitor: {
                goStartService();
                break;
            }

            // Stops ServiceMain through an explicit intent; the on-screen status is changed only
            // when a stopped broadcast arrives.
            case R.id.action_stop_monitor: {
                intent.setClass(this, ServiceMain.class);
                stopService(intent);
                break;
            }

            case R.id.action_logs: {
                Intent intentGoToLogs = new Intent();
                intentGoToLogs.setClass(this, ActivityLogs.class);
                startActivity(intentGoToLogs);

                break;
            }

            case R.id.action_settings: {
                enterInterstitialAdFlow();
                return true;
            }

            case R.id.action_remove_ad: {
                doRemoveAd();
                break;
            }
            default: {
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when the interstitial ad is closed and leads to the settings screen, stopping a running
     * service first.
     */
    @Override
    protected void onInterstitialAdClosed() {
        //Stop service before go to settings.
        do {
            Intent intentStopService = new Intent();
            // Relies on mbFlagServiceRunning from the last status broadcast; if none arrived the
            // service is not stopped here.
            if (mbFlagServiceRunning) {
                intentStopService.setClass(ActivityMain.this, ServiceMain.class);
                stopService(intentStopService);
            }
        } while(false);

        do {
            //Check the camera permission required by the settings screen.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                break;
            }

            HashMap <String, Boolean> hashMapPermissionsRequired = new HashMap<String, Boolean>();

            hashMapPermissionsRequired.put(android.Manifest.permission.CAMERA, true);

            String[] strarrayPermissionsRequired = new String[hashMapPermissionsRequired.size()];
            hashMapPermissionsRequired.keySet().toArray(strarrayPermissionsRequired);
            boolean bPermissionsGrantResultGranted = true;
            for (int nPermissionsLoop = 0; nPermissionsLoop < strarrayPermissionsRequired.length; nPermissionsLoop++) {
                if (checkSelfPermission(strarrayPermissionsRequired[nPermissionsLoop]) != PackageManager.PERMISSION_GRANTED) {
                    bPermissionsGrantResultGranted = false;
                    break;
                }
            }
            // When the camera is not granted, the early return skips the launch;
            // onRequestPermissionsResult opens settings under REQUEST_PERMISSION_ID_GO_SETTINGS.
            if (!bPermissionsGrantResultGranted) {
                ActivityCompat.requestPermissions(this, strarrayPermissionsRequired, REQUEST_PERMISSION_ID_GO_SETTINGS);
                return ;
            }
        } while (false);

        Intent intentEnterSettings = new Intent();
        intentEnterSettings.setClass(this, ActivitySettings.class);
        // mstrLocale may be null here, in which case the extra is null.
        intentEnterSettings.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
        startActivity(intentEnterSettings);
    }

    /**
     * Repaints the not-running state and asks the service for its status; if no reply comes the
     * screen stays grey.
     */
    @Override
    public void onResume() {
        super.onResume();

        displayNotRunning();
        tryGetServiceStatus();

        // The hint dialog appears on every resume of an unpurchased copy until the user picks the
        // never-show button.
        if (!isPurchased())
        {
            if (mSharedPreferences.getBoolean("general_display_hint", true)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setMessage(R.string.activity_main_purchase_hint)
                        .setPositiveButton(R.string.activity_main_purchase_hint_agree, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder.setNegativeButton(R.string.activity_main_purchase_hint_never_show, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes the preference synchronously, so the next onResume already
                        // sees false.
                        mSharedPreferencesEditor.putBoolean("general_display_hint", false);
                        mSharedPreferencesEditor.commit();
                        dialog.dismiss();
                    }
                })
                        .show();
            }
        }
    }

    /**
     * Finishes the two flows that asked for permissions, telling them apart by request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Settings opens whether or not the camera was granted; a denial only adds a notice
            // that the user must confirm first.
            case REQUEST_PERMISSION_ID_GO_SETTINGS: {
                boolean bPermissionsGrantResultAllGranted = true;
                // The loop stops at the first denied entry. If grantResults is empty the loop does
                // not run and the flag stays true.
                for (int nPermissionsGrantResultLooper = 0; nPermissionsGrantResultLooper < grantResults.length; nPermissionsGrantResultLooper++)
                {
                    if (grantResults[nPermissionsGrantResultLooper] != PackageManager.PERMISSION_GRANTED)
                    {
                        bPermissionsGrantResultAllGranted = false;
                        break;
                    }
                }
                if (bPermissionsGrantResultAllGranted)
                {
                    Intent intentEnterSettings = new Intent();
                    intentEnterSettings.setClass(this, ActivitySettings.class);
                    intentEnterSettings.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
                    startActivity(intentEnterSettings);
                } else {
                    new AlertDialog.Builder(this).setMessage(R.string.activity_main_no_permission_camera).setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intentEnterSettings = new Intent();
                            intentEnterSettings.setClass(ActivityMain.this, ActivitySettings.class);
                            intentEnterSettings.putExtra("KEY_UI_SET_LOCALE", mstrLocale);
                            startActivity(intentEnterSettings);
                        }
                    }).show();
                }

                break;
            }
            // Continues goStartService: the service starts only when every requested permission
            // was granted.
            case REQUEST_PERMISSION_ID_START_SERVICE: {
                boolean bPermissionsGrantResultAllGranted = true;
                for (int nPermissionsGrantResultLooper = 0; nPermissionsGrantResultLooper < grantResults.length; nPermissionsGrantResultLooper++)
                {
                    if (grantResults[nPermissionsGrantResultLooper] != PackageManager.PERMISSION_GRANTED)
                    {
                        bPermissionsGrantResultAllGranted = false;
                        break;
                    }
                }

                if (bPermissionsGrantResultAllGranted)
                {
                    doStartService();
                } else {
                    String strMessage = getString(R.string.activity_main_require_all_permissions);
                    SQZCommonApis.showDialog(this, strMessage);
                }

                break;
            }
        }
    }
}
