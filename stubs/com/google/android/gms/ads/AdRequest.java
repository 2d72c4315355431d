package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's AdRequest: a request that asks for any ad.
 */
public class AdRequest
{
	/** The error that a load reports when no ad server can be reached. */
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder
	{
		public AdRequest build()
		{
			return new AdRequest();
		}
	}
}
