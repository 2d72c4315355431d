package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's InterstitialAd. There is no ad server on this machine: no ad ever
 * loads, and every load tells the listener that it failed.
 */
public class InterstitialAd
{
	private AdListener mAdListener;

	public InterstitialAd(Context context)
	{
	}

	public void setAdListener(AdListener adListener)
	{
		mAdListener = adListener;
	}

	public void loadAd(AdRequest adRequest)
	{
		if (mAdListener != null)
			mAdListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NETWORK_ERROR);
	}

	public boolean isLoaded()
	{
		return false;
	}

	/** Shows nothing, as no ad is ever loaded. */
	public void show()
	{
	}
}
