package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdListener: what an ad tells its owner.
 */
public abstract class AdListener
{
	public void onAdFailedToLoad(int nErrorCode)
	{
	}

	public void onAdClosed()
	{
	}
}
