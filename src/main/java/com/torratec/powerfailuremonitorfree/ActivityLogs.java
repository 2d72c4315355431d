package com.torratec.powerfailuremonitorfree;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.torratec.powerfailuremonitorfree.libs.SQZActivity;
import com.torratec.powerfailuremonitorfree.libs.SQZCommonApis;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

public class ActivityLogs extends SQZActivity {
    EditText mEditTextLogs;
    String mstrLastLogs;
    AppGlobalVars mAppGlobalVars;
    ArrayList<String> mArrayListLogs;
    Handler mHandlerTimer;
    final int REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_logs);

        mEditTextLogs = (EditText)findViewById(R.id.editTextLogs);
        mstrLastLogs = "";
        // Turns off suggestions so the keyboard does not underline or autocorrect log text.
        mEditTextLogs.setInputType(mEditTextLogs.getInputType()|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.action_logs);

        mAppGlobalVars = (AppGlobalVars) getApplication();
        doRefershLogs();

        mHandlerTimer = new Handler();
        // Starts the one-second refresh loop. The runnable keeps rescheduling itself.
        mHandlerTimer.postDelayed(mRunnableRefresh, 1000);
    }

    @Override
    protected void onDestroy() {
        // Stops the self-rescheduling loop so it does not keep refreshing views after the activity
        // is gone.
        mHandlerTimer.removeCallbacks(mRunnableRefresh);
        super.onDestroy();
    }

    @Override
    protected void onInterstitialAdClosed() {

    }

    @Override
    protected void onPurchaseSuccessfully() {

    }

    @Override
    protected void onPurchaseFailed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_activity_logs, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id)
        {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_clear_logs:
                new AlertDialog.Builder(this)
                        .setMessage(R.string.activity_logs_clear_confirm)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The text box is not updated here. The next timer tick picks up
                                // the cleared log within about a second.
                                mAppGlobalVars.mSQZLogger.clearAllLogs();
                                Toast.makeText(ActivityLogs.this, R.string.activity_logs_cleared, Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                return true;
            case R.id.action_export_logs:

                // Before API 23, storage permission is granted at install, so export runs
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        exportLogs();
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE);
                        // Export waits for onRequestPermissionsResult with the same request code.
                        return true;
                    }
                }else {
                    exportLogs();
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    void exportLogs()
    {
        // The file goes in the external storage root, with a timestamp in its name. FileWriter
        // truncates, so two exports with the same timestamp overwrite each other.
        String strPath = String.format("%s/pfmlogs%s.txt", Environment.getExternalStorageDirectory().toString(), SQZCommonApis.formatDateTime(System.currentTimeMillis(), 8));
        ArrayList<String> arrayLogs = mAppGlobalVars.mSQZLogger.getLogs();

        FileWriter filewriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            filewriter = new FileWriter(strPath);
            bufferedWriter = new BufferedWriter(filewriter);
            for (int index=0;index<arrayLogs.size();index++)
            {
                bufferedWriter.write(arrayLogs.get(index));
                // Entries are joined without a trailing newline. An empty log writes an empty
                // file.
                if (index != arrayLogs.size()-1)
                    bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.common_information)).setMessage(getString(R.string.activity_logs_exported) + strPath).setPositiveButton(R.string.common_ok, null).show();
        } catch (Exception e) {
            new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(getString(R.string.common_error)).setMessage(getString(R.string.common_error) + e.toString()).setPositiveButton(R.string.common_ok, null).show();
        } finally {
            // The buffered writer is closed first so its buffered text reaches the file before the
            // underlying writer closes. If a writer was never created, the null close throws and
            // is ignored.
            try { bufferedWriter.close(); } catch (Exception e1) { }
            try { filewriter.close(); } catch (Exception e1) { }
        }
    }

    void doRefershLogs()
    {
        StringBuffer sbLogs = new StringBuffer();
        ArrayList<String> arrayLogs = mAppGlobalVars.mSQZLogger.getLogs();
        for (int i=0;i<arrayLogs.size();i++)
        {
            sbLogs.append(arrayLogs.get(i));
            sbLogs.append("\n");
        }
        String strLogs = sbLogs.toString();

        // Skips setText when nothing changed. Otherwise the cursor and scroll position would reset
        // every second.
        if (!mstrLastLogs.equals(strLogs))
        {
            mEditTextLogs.setText(strLogs);
            // Moves the cursor to the end so the newest entries stay in view.
            mEditTextLogs.setSelection(strLogs.length());

            mstrLastLogs = strLogs;
        }
    }

    Runnable mRunnableRefresh = new Runnable() {
        @Override
        public void run() {
            doRefershLogs();

            // Re-posts itself to keep the one-second interval until onDestroy removes it.
            mHandlerTimer.postDelayed(mRunnableRefresh, 1000);
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case REQUEST_PERMISSION_ID_WRITE_EXTERNAL_STORAGE: {
                boolean isAllGranted = true;
                for(int index=0;index<grantResults.length;index++)
                {
                    if (grantResults[index] !=  PackageManager.PERMISSION_GRANTED)
                    {
                        isAllGranted = false;
                        break;
                    }
                }
                if (isAllGranted)
                {
                    exportLogs();
                }else {
                    SQZCommonApis.showDialog(this, getString(R.string.common_cancel));
                }
                return;
            }
        }
    }
}
