/*
 * Shows a splash screen and then opens the main activity once an interstitial ad step has run or
 * been skipped. For users who have not purchased, it starts the ads library and either goes on
 * after 200 ms when launched with the auto-start extra, or polls every 100 ms until an ad has
 * loaded or failed, for at most 50 checks. Purchased users go on after 200 ms. The main activity
 * is started for result with the splash's extras, and the splash finishes when it returns.
 */
package com.torratec.powerfailuremonitorfree;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.ads.MobileAds;
import com.torratec.powerfailuremonitorfree.libs.SQZActivity;

public class ActivitySplash extends SQZActivity {
    Handler mHandler;
    // 检查插页广告是否已加载
    Runnable mRunnableCheckInterstitial = new Runnable() {
        @Override
        public void run() {
            if (mInterstitialAd.isLoaded()) {
                enterInterstitialAdFlow();
            } else if (mbInterstitialAdLoadFailed) {
                // 当广告未能成功加载时, 直接进入程序
                enterInterstitialAdFlow();
            } else {
                miCheckedTotal++;
                // Fifty checks at 100 ms apart bound the wait to about five seconds before going
                // on without an ad.
                if (miCheckedTotal >= 50) {
                    enterInterstitialAdFlow();
                } else {
                    mHandler.postDelayed(mRunnableCheckInterstitial, 100);
                }
            }
        }
    };
    boolean mbAutoStartOnBoot;
    long mlStartTick;
    int miCheckedTotal;

    @Override
    protected void onPurchaseSuccessfully() {
        // do nothing
    }

    @Override
    protected void onPurchaseFailed() {
        // do nothing
    }

    /**
     * Also called directly, with no ad, when the ad step is skipped.
     */
    @Override
    protected void onInterstitialAdClosed() {
        Intent intent = new Intent();
        intent.setClass(this, ActivityMain.class);
        intent.putExtras(getIntent()); // 传递到下一个activity
        // Started for result so onActivityResult can close the splash when the main activity ends.
        startActivityForResult(intent, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishing here keeps back navigation from the main activity from landing on the splash.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupIAB();
        mlStartTick = System.currentTimeMillis();
        mHandler = new Handler();
        if (!isPurchased()) {
            // 在初始化app aid之前, 不能加载ad
            MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
            setupAds();

            // When launched with the auto-start extra, the ad check is skipped and the main
            // activity opens after 200 ms.
            if (getIntent().getBooleanExtra("KEY_UI_AUTO_START", false)) {
                mbAutoStartOnBoot = true;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onInterstitialAdClosed();
                    }
                }, 200);
            } else {
                mbAutoStartOnBoot = false;
                mHandler.postDelayed(mRunnableCheckInterstitial, 200);
            }
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onInterstitialAdClosed();
                }
            }, 200);
        }
    }
}
