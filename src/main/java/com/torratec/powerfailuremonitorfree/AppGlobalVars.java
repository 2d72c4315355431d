package com.torratec.powerfailuremonitorfree;

import android.app.Application;

import com.torratec.powerfailuremonitorfree.libs.SQZLogger;

/**
 * The application. It holds the app's one log, which the service writes and ActivityLogs shows.
 */
public class AppGlobalVars extends Application {
    public SQZLogger mSQZLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        mSQZLogger = new SQZLogger(this, "logs.dat");
    }
}
