package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for the ad SDK's MobileAds (the ad SDK is not served here). There is no ad server on
 * this machine, so initialising does nothing.
 */
public class MobileAds
{
	public static void initialize(Context context, String strApplicationCode)
	{
	}
}
