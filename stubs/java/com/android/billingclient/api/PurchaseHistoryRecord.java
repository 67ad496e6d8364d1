package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Play billing client's purchase record (see BillingClient). */
public class PurchaseHistoryRecord {
	private final ArrayList<String> products = new ArrayList<>();

	PurchaseHistoryRecord(String productId) {
		products.add(productId);
	}

	/** getProducts() */
	public List<String> b() {
		return products;
	}
}
