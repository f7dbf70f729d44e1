package com.android.lab.util;

import static com.android.vending.billing.IInAppBillingService.RESULT_OK;

/**
 * The outcome of a billing operation: the store's response code with a message for the log.
 */
public class IabResult {
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	/**
	 * Only RESULT_OK counts; a user cancel, code 1, is a failure too.
	 */
	public boolean isSuccess() {
		return mResponse == RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (response: " + mResponse + ")";
	}
}
