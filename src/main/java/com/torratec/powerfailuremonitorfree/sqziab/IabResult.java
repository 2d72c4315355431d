package com.torratec.powerfailuremonitorfree.sqziab;

/**
 * The result of an in-app billing operation: the store's response code and a message. Response
 * code 0 (BILLING_RESPONSE_RESULT_OK) is a success, every other code a failure.
 */
public class IabResult
	{
	int mResponse;
	String mMessage;

	public IabResult(int response, String message)
		{
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
		}

	public String getMessage()
		{
		return mMessage;
		}

	public boolean isSuccess()
		{
		return mResponse == 0;
		}
	}
