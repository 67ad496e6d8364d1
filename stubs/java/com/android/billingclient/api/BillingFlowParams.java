package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Play billing client's purchase request (see BillingClient). */
public class BillingFlowParams {
	final ArrayList<ProductDetailsParams> products = new ArrayList<>();

	/** newBuilder() */
	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private final BillingFlowParams params = new BillingFlowParams();

		/** setProductDetailsParamsList(list) */
		public Builder b(List list) {
			params.products.addAll((List<ProductDetailsParams>) list);
			return this;
		}

		/** build() */
		public BillingFlowParams a() {
			return params;
		}
	}

	public static class ProductDetailsParams {
		ProductDetails details;

		/** newBuilder() */
		public static Builder a() {
			return new Builder();
		}

		public static class Builder {
			private final ProductDetailsParams params = new ProductDetailsParams();

			/** setProductDetails(details) */
			public Builder b(ProductDetails details) {
				params.details = details;
				return this;
			}

			/** build() */
			public ProductDetailsParams a() {
				// Builds even when no ProductDetails was set, where the library's build throws
				// instead.
				return params;
			}
		}
	}
}
