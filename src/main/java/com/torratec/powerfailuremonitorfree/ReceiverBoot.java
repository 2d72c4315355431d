package com.torratec.powerfailuremonitorfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app when the phone has booted, with KEY_UI_AUTO_START so that the splash skips the
 * ad wait and the main screen starts the monitor.
 */
public class ReceiverBoot extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Intent intentStart = new Intent(context, ActivitySplash.class);
            intentStart.putExtra("KEY_UI_AUTO_START", true);
            intentStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentStart);
        }
    }
}
