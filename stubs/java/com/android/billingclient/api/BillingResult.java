package com.android.billingclient.api;

/** Stand-in for the Play billing client's result (see BillingClient). */
public class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	/** getResponseCode() */
	public int b() {
		return responseCode;
	}
}
