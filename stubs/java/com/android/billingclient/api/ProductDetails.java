package com.android.billingclient.api;

/** Stand-in for the Play billing client's product details (see BillingClient). */
public class ProductDetails {
	private final String productId;
	private final OneTimePurchaseOfferDetails offer;

	ProductDetails(String productId, String price) {
		this.productId = productId;
		// Always makes a one-time offer, unlike the library, which gives subscriptions none.
		this.offer = new OneTimePurchaseOfferDetails(price);
	}

	/** getProductId() */
	public String b() {
		return productId;
	}

	/** getOneTimePurchaseOfferDetails() */
	public OneTimePurchaseOfferDetails a() {
		return offer;
	}

	public static class OneTimePurchaseOfferDetails {
		private final String price;

		OneTimePurchaseOfferDetails(String price) {
			this.price = price;
		}

		/** getFormattedPrice() */
		public String a() {
			return price;
		}
	}
}
