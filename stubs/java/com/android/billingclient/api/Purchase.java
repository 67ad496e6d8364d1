package com.android.billingclient.api;

/** Stand-in for the Play billing client's purchase (see BillingClient); 1 = purchased. */
public class Purchase {
	private final int state;

	Purchase(int state) {
		this.state = state;
	}

	/** getPurchaseState() */
	public int b() {
		return state;
	}
}
