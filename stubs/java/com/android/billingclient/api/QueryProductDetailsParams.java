package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Play billing client's product query (see BillingClient). */
public class QueryProductDetailsParams {
	final ArrayList<Product> products = new ArrayList<>();

	/** newBuilder() */
	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private final QueryProductDetailsParams params = new QueryProductDetailsParams();

		/** setProductList(list) */
		public Builder b(List list) {
			params.products.addAll((List<Product>) list);
			return this;
		}

		/** build() */
		public QueryProductDetailsParams a() {
			return params;
		}
	}

	public static class Product {
		String id, type;

		/** newBuilder() */
		public static Builder a() {
			return new Builder();
		}

		public static class Builder {
			private final Product product = new Product();

			/** setProductId(id) */
			public Builder b(String id) {
				product.id = id;
				return this;
			}

			/** setProductType(type) */
			public Builder c(String type) {
				product.type = type;
				return this;
			}

			/** build() */
			public Product a() {
				// Builds without checks, where the library's build throws if the id or type is
				// missing.
				return product;
			}
		}
	}
}
