package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import h0.b_2;
import h0.c_2;
import h0.d_2;
import h0.e_2;
import h0.f_2;

/**
 * Stand-in for the Play billing client (not served here), under the short member names the app calls.
 * It knows only the products and purchases that a test's own call puts in {@link #products} and
 * {@link #purchases}; by default it sells nothing and nothing is paid. A purchase flow never completes.
 */
public class BillingClient {
	public static final int OK = 0, BILLING_UNAVAILABLE = 3;
	/** Product id to formatted price, the store's catalogue. */
	public static final HashMap<String, String> products = new HashMap<>();
	/** Product ids bought. */
	public static final ArrayList<String> purchases = new ArrayList<>();

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** newBuilder(context) */
	public static Builder c(Context context) {
		return new Builder();
	}

	public static class Builder {
		/** setListener(PurchasesUpdatedListener) */
		public Builder c(e_2 listener) {
			return this;
		}

		/** enablePendingPurchases() */
		public Builder b() {
			return this;
		}

		/** build() */
		public BillingClient a() {
			return new BillingClient();
		}
	}

	/** startConnection(listener) */
	public void f(final b_2 listener) {
		handler.post(new Runnable() {
			public void run() {
				listener.a(new BillingResult(OK));
			}
		});
	}

	/** queryProductDetailsAsync(params, listener) */
	public void d(QueryProductDetailsParams params, c_2 listener) {
		ArrayList<ProductDetails> found = new ArrayList<>();
		for (QueryProductDetailsParams.Product product : params.products) {
			if (products.containsKey(product.id))
				found.add(new ProductDetails(product.id, products.get(product.id)));
		}
		listener.a(new BillingResult(OK), found);
	}

	/** queryPurchaseHistoryAsync(params, listener) */
	public void e(f_2 params, d_2 listener) {
		ArrayList<PurchaseHistoryRecord> records = new ArrayList<>();
		for (String id : purchases)
			records.add(new PurchaseHistoryRecord(id));
		listener.a(new BillingResult(OK), records);
	}

	/** launchBillingFlow(activity, params): no payment can be made here. */
	public BillingResult b(Activity activity, BillingFlowParams params) {
		return new BillingResult(BILLING_UNAVAILABLE);
	}

	/** endConnection() */
	public void a() {
	}
}
