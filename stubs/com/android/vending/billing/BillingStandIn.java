package com.android.vending.billing;

import java.util.HashSet;

/**
 * Stand-in for the store's in-app billing service (there is no store on this machine). It knows of
 * no purchase and refuses every purchase flow with BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.
 * Only a test's own call to setPurchasedForTest may mark a product as purchased.
 */
public class BillingStandIn
{
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	private static final HashSet<String> sPurchasedProducts = new HashSet<String>();

	public static synchronized boolean isPurchased(String strProductId)
	{
		return sPurchasedProducts.contains(strProductId);
	}

	/** Returns the store's response code to a purchase flow: always a refusal. */
	public static int purchase(String strProductId)
	{
		return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	/** For tests only: marks a product purchased (true) or not (false). */
	public static synchronized void setPurchasedForTest(String strProductId, boolean bPurchased)
	{
		if (bPurchased)
			sPurchasedProducts.add(strProductId);
		else
			sPurchasedProducts.remove(strProductId);
	}
}
