package com.torratec.powerfailuremonitorfree.libs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.android.vending.billing.BillingStandIn;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.torratec.powerfailuremonitorfree.sqziab.IabResult;

import java.util.HashMap;

/**
 * Base for the app's screens: the preferences file named after the subclass's package, local
 * broadcasts routed through the table that onGetLocalBroadcastReceivers returns (as SQZService
 * does), the interstitial ad flow and the "remove ad" purchase.
 */
public abstract class SQZActivity extends AppCompatActivity
{
	/** The product that removes the ads. */
	public static final String SKU_REMOVE_AD="remove_ad";

	protected String mstrPackageName;
	protected SharedPreferences mSharedPreferences;
	protected SharedPreferences.Editor mSharedPreferencesEditor;

	protected LocalBroadcastManager mLocalBroadcastManager;
	protected HashMap<String, SQZInterfaceCommandReceiver> mHashMapLocalBroadcastReceivers;

	/** Set from the service's status replies by the subclasses that ask for them. */
	protected boolean mbFlagServiceRunning;

	protected InterstitialAd mInterstitialAd;
	protected boolean mbInterstitialAdLoadFailed;

	private boolean mbPurchased;

	protected BroadcastReceiver mLocalBroadcastReceiver=new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String strAction=intent.getAction();
			if(mHashMapLocalBroadcastReceivers.containsKey(strAction))
				mHashMapLocalBroadcastReceivers.get(strAction).onCommandReceived(context, intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mstrPackageName=getClass().getPackage().getName();
		mSharedPreferences=getSharedPreferences(mstrPackageName, Context.MODE_PRIVATE);
		mSharedPreferencesEditor=mSharedPreferences.edit();

		mLocalBroadcastManager=LocalBroadcastManager.getInstance(this);
		mHashMapLocalBroadcastReceivers=onGetLocalBroadcastReceivers();
		if(mHashMapLocalBroadcastReceivers!=null)
		{
			IntentFilter filter=new IntentFilter();
			for(String strAction : mHashMapLocalBroadcastReceivers.keySet())
				filter.addAction(strAction);
			mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, filter);
		}
	}

	@Override
	protected void onDestroy()
	{
		if(mHashMapLocalBroadcastReceivers!=null)
			mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Maps local broadcast actions to their handlers. The default, null, registers none.
	 */
	protected HashMap<String, SQZInterfaceCommandReceiver> onGetLocalBroadcastReceivers()
	{
		return(null);
	}

	/**
	 * Starts loading an interstitial ad. mbInterstitialAdLoadFailed is set when the load fails,
	 * and closing a shown ad calls onInterstitialAdClosed.
	 */
	protected void setupAds()
	{
		mbInterstitialAdLoadFailed=false;
		mInterstitialAd=new InterstitialAd(this);
		mInterstitialAd.setAdListener(new AdListener()
		{
			@Override
			public void onAdFailedToLoad(int nErrorCode)
			{
				mbInterstitialAdLoadFailed=true;
			}

			@Override
			public void onAdClosed()
			{
				onInterstitialAdClosed();
			}
		});
		mInterstitialAd.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Shows the interstitial ad when one is loaded; otherwise goes straight on to
	 * onInterstitialAdClosed.
	 */
	protected void enterInterstitialAdFlow()
	{
		if(mInterstitialAd!=null && mInterstitialAd.isLoaded())
			mInterstitialAd.show();
		else
			onInterstitialAdClosed();
	}

	/**
	 * Asks the store whether "remove ad" has been purchased.
	 */
	protected void setupIAB()
	{
		mbPurchased=BillingStandIn.isPurchased(SKU_REMOVE_AD);
	}

	public boolean isPurchased()
	{
		return(mbPurchased);
	}

	/**
	 * Runs the store's purchase flow for "remove ad".
	 */
	protected void doRemoveAd()
	{
		IabResult result=new IabResult(BillingStandIn.purchase(SKU_REMOVE_AD), "Purchase of "+SKU_REMOVE_AD);
		if(result.isSuccess())
		{
			mbPurchased=true;
			onPurchaseSuccessfully();
		}
		else
			onPurchaseFailed();
	}

	/** Called when the interstitial ad flow ends. */
	protected void onInterstitialAdClosed()
	{
	}

	protected void onPurchaseSuccessfully()
	{
	}

	protected void onPurchaseFailed()
	{
	}
}
