package com.torratec.powerfailuremonitorfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;

import com.torratec.powerfailuremonitorfree.libs.SQZCommonApis;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceCommandReceiver;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceIntentHandler;
import com.torratec.powerfailuremonitorfree.libs.SQZInterfaceMessageHandler;
import com.torratec.powerfailuremonitorfree.libs.SQZService;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * The monitor: watches the power through the battery broadcasts, raises the alarm (SMS, email with
 * a picture or video, HTTP request) when power goes or comes back, sends the status on a schedule.
 */
public class ServiceMain extends SQZService {

    static final String ACTION_START = "com.torratec.powerfailuremonitorfree.service.action.start";
    static final String ACTION_STATUS_GET = "com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.get";
    static final String ACTION_STATUS_RUNNING = "com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.running";
    static final String ACTION_STATUS_STOPPED = "com.torratec.powerfailuremonitorfree.localmessage.action.servicestatus.stopped";

    // Status codes sent as KEY_UI_DATA1.
    static final int STATUS_UNKNOWN = 0;
    static final int STATUS_POWER_CONNECTED = 1;
    static final int STATUS_WARNING = 2;
    static final int STATUS_POWER_DISCONNECTED = 3;

    static final int TIMEOUT_NETWORK_MS = 30000;

    Handler mHandler = new Handler(Looper.getMainLooper());

    int mnStatus;
    String mstrStatus = "";
    String mstrProcess = "";
    // While an alarm delay counts down (status 2), also the direction of that alarm.
    boolean mbPowerConnected;

    Camera mCamera;
    SurfaceTexture mSurfaceTexture;
    MediaRecorder mMediaRecorder;

    // An email waiting for its picture and video.
    static class PendingEmail {
        String mstrPrefix;
        String mstrMessage;
        ArrayList<File> mArrayListFiles = new ArrayList<File>();
    }

    BroadcastReceiver mBroadcastReceiverBattery = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onBatteryChanged(intent);
        }
    };

    Runnable mRunnableAlarmDelay = new Runnable() {
        @Override
        public void run() {
            String strPrefix = mbPowerConnected ? "power_connected" : "power_disconnected";
            String strStatus = getPowerStatusText(mbPowerConnected);
            setStatus(mbPowerConnected ? STATUS_POWER_CONNECTED : STATUS_POWER_DISCONNECTED, strStatus);
            raiseAlarm(strPrefix, safeGetString(strPrefix + "_message", strStatus));
        }
    };

    Runnable mRunnableAutoSendStatus = new Runnable() {
        @Override
        public void run() {
            raiseAlarm("auto_send_status", mstrStatus);
            scheduleAutoSendStatus();
        }
    };

    SQZInterfaceIntentHandler mIntentHandlerStart = new SQZInterfaceIntentHandler() {
        @Override
        public void onIntent(Intent intent) {
            String strLocale = intent.getStringExtra("KEY_UI_SET_LOCALE");
            if (!TextUtils.isEmpty(strLocale)) {
                SQZCommonApis.setLocale(ServiceMain.this, strLocale);
            }
            if (mbRunning) {
                sendStatus();
                return;
            }
            mbRunning = true;
            setNotification(ActivitySplash.class, getString(R.string.app_name), getString(R.string.service_main_notification), R.drawable.ic_notification);

            mnStatus = STATUS_UNKNOWN;
            mstrStatus = getString(R.string.service_main_status_unknown);
            Intent intentBattery = registerReceiver(mBroadcastReceiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            addLog(getString(R.string.service_main_log_started));
            if (intentBattery != null) {
                onBatteryChanged(intentBattery);
            }
            scheduleAutoSendStatus();
        }
    };

    SQZInterfaceCommandReceiver mILocalBroadcastHandlerStatusGet = new SQZInterfaceCommandReceiver() {
        @Override
        public void onCommandReceived(Context context, Intent intent) {
            if (mbRunning) {
                sendStatus();
            }
        }
    };

    @Override
    protected HashMap<Integer, SQZInterfaceMessageHandler> onGetMessageHandlers() {
        return null;
    }

    @Override
    protected HashMap<String, SQZInterfaceIntentHandler> onGetActionIntentHandlers() {
        HashMap<String, SQZInterfaceIntentHandler> hashMapHandlers = new HashMap<String, SQZInterfaceIntentHandler>();
        hashMapHandlers.put(ACTION_START, mIntentHandlerStart);
        return hashMapHandlers;
    }

    @Override
    protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers() {
        HashMap<String, SQZInterfaceCommandReceiver> hashMapReceivers = new HashMap<String, SQZInterfaceCommandReceiver>();
        hashMapReceivers.put(ACTION_STATUS_GET, mILocalBroadcastHandlerStatusGet);
        return hashMapReceivers;
    }

    @Override
    protected void releaseResources() {
        mHandler.removeCallbacksAndMessages(null);
        if (mbRunning) {
            mbRunning = false;
            unregisterReceiver(mBroadcastReceiverBattery);
            releaseMediaRecorder();
            releaseCamera();
            addLog(getString(R.string.service_main_log_stopped));
            stopForeground(true);
        }
        mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_STATUS_STOPPED));
    }

    void sendStatus() {
        Intent intentStatus = new Intent(ACTION_STATUS_RUNNING);
        intentStatus.putExtra("KEY_UI_DATA1", mnStatus);
        intentStatus.putExtra("KEY_UI_DATA2", mstrStatus);
        intentStatus.putExtra("KEY_UI_DATA3", mstrProcess);
        mLocalBroadcastManager.sendBroadcast(intentStatus);
    }

    void setStatus(int nStatus, String strStatus) {
        mnStatus = nStatus;
        mstrStatus = strStatus;
        sendStatus();
    }

    // Writes a step to the log and shows it as the process text. Main thread only.
    void addLog(String strText) {
        AppGlobalVars appGlobalVars = (AppGlobalVars) getApplication();
        appGlobalVars.mSQZLogger.addLog(SQZCommonApis.formatDateTime(System.currentTimeMillis(), 0) + " " + strText);
        appGlobalVars.mSQZLogger.saveLogs();
        mstrProcess = strText;
        if (mbRunning) {
            sendStatus();
        }
    }

    // For the background threads.
    void postLog(final String strText) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                addLog(strText);
            }
        });
    }

    String getPowerStatusText(boolean bPowerConnected) {
        return getString(bPowerConnected ? R.string.service_main_status_power_connected : R.string.service_main_status_power_disconnected);
    }

    boolean getBoolean(String strKey, int nDefaultResourceID) {
        return mSharedPreferences.getBoolean(strKey, getResources().getBoolean(nDefaultResourceID));
    }

    // The trimmed, non-empty items of a comma-separated list.
    ArrayList<String> splitList(String strList) {
        ArrayList<String> arrayListItems = new ArrayList<String>();
        for (String strItem : strList.split(",")) {
            if (strItem.trim().length() > 0) {
                arrayListItems.add(strItem.trim());
            }
        }
        return arrayListItems;
    }

    void onBatteryChanged(Intent intent) {
        boolean bPowerConnected = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        if (mnStatus == STATUS_UNKNOWN) {
            // The first reading only sets the status.
            mbPowerConnected = bPowerConnected;
            setStatus(bPowerConnected ? STATUS_POWER_CONNECTED : STATUS_POWER_DISCONNECTED, getPowerStatusText(bPowerConnected));
            return;
        }
        if (bPowerConnected == mbPowerConnected) {
            return;
        }
        mbPowerConnected = bPowerConnected;
        String strStatus = getPowerStatusText(bPowerConnected);
        if (mnStatus == STATUS_WARNING) {
            // Power went back before the delay ended.
            mHandler.removeCallbacks(mRunnableAlarmDelay);
            setStatus(bPowerConnected ? STATUS_POWER_CONNECTED : STATUS_POWER_DISCONNECTED, strStatus);
            addLog(getString(R.string.service_main_log_alarm_cancelled, strStatus));
            return;
        }
        int nDelay = safeGetInt(bPowerConnected ? "general_alarm_delay_power_connected" : "general_alarm_delay_power_disconnected", getString(R.string.dvs_alarm_delay));
        setStatus(STATUS_WARNING, getString(R.string.service_main_status_alarm_in, strStatus, nDelay));
        addLog(mstrStatus);
        mHandler.postDelayed(mRunnableAlarmDelay, Math.max(nDelay, 0) * 1000L);
    }

    // Sends strMessage through the channels that the settings with prefix strPrefix enable.
    void raiseAlarm(String strPrefix, String strMessage) {
        addLog(getString(R.string.service_main_log_sending, strMessage));
        if (getBoolean(strPrefix + "_send_sms", R.bool.dvb_send_sms)) {
            for (String strNumber : splitList(safeGetString(strPrefix + "_send_sms_to", ""))) {
                try {
                    SmsManager.getDefault().sendTextMessage(strNumber, null, strMessage, null, null);
                    addLog(getString(R.string.service_main_log_sms_ok, strNumber));
                } catch (Exception e) {
                    addLog(getString(R.string.service_main_log_sms_failed, strNumber, e.toString()));
                }
            }
        }
        if (getBoolean(strPrefix + "_send_http_request", R.bool.dvb_send_http_request)) {
            sendHttpRequest(safeGetString(strPrefix + "_send_http_request_url", ""));
        }
        if (getBoolean(strPrefix + "_send_email", R.bool.dvb_send_email)) {
            PendingEmail pendingEmail = new PendingEmail();
            pendingEmail.mstrPrefix = strPrefix;
            pendingEmail.mstrMessage = strMessage;
            if (getBoolean(strPrefix + "_send_email_take_picture", R.bool.dvb_send_email_take_picture)) {
                takePicture(pendingEmail);
            } else {
                recordVideoOrSend(pendingEmail);
            }
        }
    }

    void sendHttpRequest(final String strUrl) {
        addLog(getString(R.string.service_main_log_http_sending, strUrl));
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection httpURLConnection = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(strUrl).openConnection();
                    httpURLConnection.setConnectTimeout(TIMEOUT_NETWORK_MS);
                    httpURLConnection.setReadTimeout(TIMEOUT_NETWORK_MS);
                    httpURLConnection.setRequestMethod("GET");
                    int nResponseCode = httpURLConnection.getResponseCode();
                    postLog(getString(R.string.service_main_log_http_ok, strUrl, nResponseCode));
                } catch (Exception e) {
                    postLog(getString(R.string.service_main_log_http_failed, strUrl, e.toString()));
                } finally {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    // The camera of the chosen direction; throws when there is none, it is in use or cannot be opened.
    Camera openCamera() throws Exception {
        int nIndex = SQZCommonApis.getCameraIndex(safeGetString("camera_direction", getString(R.string.dvs_camera_direction)).equals("back"));
        if (nIndex == -1 || mCamera != null) {
            throw new Exception(getString(R.string.common_error_open_camera));
        }
        mCamera = Camera.open(nIndex);
        try {
            mSurfaceTexture = new SurfaceTexture(0);
            mCamera.setPreviewTexture(mSurfaceTexture);
        } catch (Throwable t) {
            // Some devices take pictures without a preview surface.
        }
        return mCamera;
    }

    // The size at the index that the setting strKey holds (0 when out of range), or null.
    Camera.Size getCameraSize(Camera camera, boolean bVideo, String strKey) {
        List<Camera.Size> listSizes = SQZCommonApis.getCameraSupportedSizes(camera, bVideo);
        if (listSizes == null || listSizes.isEmpty()) {
            return null;
        }
        int nSize = safeGetInt(strKey, getString(R.string.dvs_camera_resolution));
        return listSizes.get(nSize < 0 || nSize >= listSizes.size() ? 0 : nSize);
    }

    void releaseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                mCamera.release();
            } catch (Exception e) {
            }
            mCamera = null;
        }
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
    }

    File getOutputFile(String strName, String strExtension) {
        return new File(getExternalFilesDir(null), strName + SQZCommonApis.formatDateTime(System.currentTimeMillis(), 8) + strExtension);
    }

    void takePicture(final PendingEmail pendingEmail) {
        addLog(getString(R.string.service_main_log_picture_taking));
        Camera camera = null;
        try {
            camera = openCamera();
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = getCameraSize(camera, false, "camera_take_picture_resolution");
            if (size != null) {
                parameters.setPictureSize(size.width, size.height);
            }
            parameters.setJpegQuality(safeGetInt("camera_take_picture_quality", getString(R.string.dvs_camera_take_picture_quality)));
            parameters.setRotation(safeGetInt("camera_rotation", getString(R.string.dvs_camera_rotation)));
            camera.setParameters(parameters);
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    File file = getOutputFile("picture", ".jpg");
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            fileOutputStream.write(data);
                        } finally {
                            fileOutputStream.close();
                        }
                        pendingEmail.mArrayListFiles.add(file);
                        addLog(getString(R.string.service_main_log_picture_ok, file.getName()));
                    } catch (Exception e) {
                        addLog(getString(R.string.service_main_log_picture_failed, e.toString()));
                    }
                    releaseCamera();
                    recordVideoOrSend(pendingEmail);
                }
            });
        } catch (Exception e) {
            // Only a camera opened here is released.
            if (camera != null) {
                releaseCamera();
            }
            addLog(getString(R.string.service_main_log_picture_failed, e.toString()));
            recordVideoOrSend(pendingEmail);
        }
    }

    void recordVideoOrSend(final PendingEmail pendingEmail) {
        if (!getBoolean(pendingEmail.mstrPrefix + "_send_email_record_video", R.bool.dvb_send_email_record_video)) {
            sendEmail(pendingEmail);
            return;
        }
        int nLength = safeGetInt("camera_record_video_length", getString(R.string.dvs_camera_record_video_length));
        addLog(getString(R.string.service_main_log_video_recording, nLength));
        final File file = getOutputFile("video", ".mp4");
        Camera camera = null;
        try {
            camera = openCamera();
            Camera.Size size = getCameraSize(camera, true, "camera_record_video_resolution");
            camera.startPreview();
            camera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(camera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (size != null) {
                mMediaRecorder.setVideoSize(size.width, size.height);
            }
            mMediaRecorder.setVideoEncodingBitRate(safeGetInt("camera_record_video_quality", getString(R.string.dvs_camera_record_video_quality)));
            mMediaRecorder.setOrientationHint(safeGetInt("camera_rotation", getString(R.string.dvs_camera_rotation)));
            mMediaRecorder.setOutputFile(file.getPath());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            if (camera != null) {
                releaseMediaRecorder();
                releaseCamera();
            }
            addLog(getString(R.string.service_main_log_video_failed, e.toString()));
            sendEmail(pendingEmail);
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mMediaRecorder.stop();
                } catch (Exception e) {
                    addLog(getString(R.string.service_main_log_video_failed, e.toString()));
                }
                releaseMediaRecorder();
                releaseCamera();
                if (file.exists() && file.length() > 0) {
                    pendingEmail.mArrayListFiles.add(file);
                    addLog(getString(R.string.service_main_log_video_ok, file.getName()));
                } else {
                    addLog(getString(R.string.service_main_log_video_missing));
                }
                sendEmail(pendingEmail);
            }
        }, Math.max(nLength, 0) * 1000L);
    }

    void sendEmail(final PendingEmail pendingEmail) {
        final String strTo = TextUtils.join(",", splitList(safeGetString(pendingEmail.mstrPrefix + "_send_email_to", "")));
        final String strHost = safeGetString("email_server_hostname_ip", "").trim();
        final int nPort = safeGetInt("email_server_port", getString(R.string.dvs_email_server_port));
        final String strSslType = safeGetString("email_server_ssl_type", getString(R.string.dvs_email_server_ssl_type));
        final String strUserName = safeGetString("email_server_login_username", "").trim();
        final String strPassword = safeGetString("email_server_login_password", "");
        final String strSubject = getString(R.string.app_name) + ": " + pendingEmail.mstrMessage;
        addLog(getString(R.string.service_main_log_email_sending, strTo));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Properties properties = new Properties();
                    properties.put("mail.smtp.host", strHost);
                    properties.put("mail.smtp.port", String.valueOf(nPort));
                    for (String strTimeout : new String[]{"connectiontimeout", "timeout", "writetimeout"}) {
                        properties.put("mail.smtp." + strTimeout, String.valueOf(TIMEOUT_NETWORK_MS));
                    }
                    if (strSslType.equals("ssltls")) {
                        properties.put("mail.smtp.ssl.enable", "true");
                    } else if (strSslType.equals("starttls")) {
                        properties.put("mail.smtp.starttls.enable", "true");
                        properties.put("mail.smtp.starttls.required", "true");
                    }
                    // The authenticator is used only with mail.smtp.auth.
                    properties.put("mail.smtp.auth", String.valueOf(strUserName.length() > 0));
                    MimeMessage mimeMessage = new MimeMessage(Session.getInstance(properties, new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(strUserName, strPassword);
                        }
                    }));
                    if (strUserName.length() > 0) {
                        mimeMessage.setFrom(new InternetAddress(strUserName));
                    } else {
                        mimeMessage.setFrom();
                    }
                    mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(strTo));
                    mimeMessage.setSubject(strSubject, "UTF-8");
                    mimeMessage.setSentDate(new Date());
                    if (pendingEmail.mArrayListFiles.isEmpty()) {
                        mimeMessage.setText(pendingEmail.mstrMessage, "UTF-8");
                    } else {
                        MimeMultipart mimeMultipart = new MimeMultipart();
                        MimeBodyPart mimeBodyPartText = new MimeBodyPart();
                        mimeBodyPartText.setText(pendingEmail.mstrMessage, "UTF-8");
                        mimeMultipart.addBodyPart(mimeBodyPartText);
                        for (File file : pendingEmail.mArrayListFiles) {
                            MimeBodyPart mimeBodyPartFile = new MimeBodyPart();
                            mimeBodyPartFile.attachFile(file);
                            mimeMultipart.addBodyPart(mimeBodyPartFile);
                        }
                        mimeMessage.setContent(mimeMultipart);
                    }
                    Transport.send(mimeMessage);
                    postLog(getString(R.string.service_main_log_email_ok, strTo));
                } catch (Exception e) {
                    postLog(getString(R.string.service_main_log_email_failed, strTo, e.toString()));
                }
            }
        }).start();
    }

    // Schedules the next status report: after the fixed interval, or at the next time point.
    void scheduleAutoSendStatus() {
        mHandler.removeCallbacks(mRunnableAutoSendStatus);
        String strType = safeGetString("auto_send_status_type", getString(R.string.dvs_auto_send_status_type));
        long lDelay = -1;
        if (strType.equals("fixedinterval")) {
            lDelay = safeGetInt("auto_send_status_fixed_interval", getString(R.string.dvs_auto_send_status_fixed_interval)) * 60000L;
        } else if (strType.equals("fixedtimepoints")) {
            // A second past now, so that a time point just reached is not chosen again.
            long lNow = System.currentTimeMillis();
            for (String strTime : splitList(safeGetString("auto_send_status_fixed_times", getString(R.string.dvs_auto_send_status_fixed_times)))) {
                String[] strarrayParts = strTime.split(":");
                try {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(lNow);
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(strarrayParts[0].trim()));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(strarrayParts[1].trim()));
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    if (calendar.getTimeInMillis() <= lNow + 1000) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    long lTimePointDelay = calendar.getTimeInMillis() - lNow;
                    if (lDelay < 0 || lTimePointDelay < lDelay) {
                        lDelay = lTimePointDelay;
                    }
                } catch (Exception e) {
                    // A malformed time point is skipped.
                }
            }
        }
        if (lDelay > 0) {
            mHandler.postDelayed(mRunnableAutoSendStatus, lDelay);
        }
    }
}
