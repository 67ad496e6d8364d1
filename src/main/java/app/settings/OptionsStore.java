package app.settings;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.ArrayList;
import java.util.List;

import callback.ResultCallback;
import h0.b_2;
import h0.c_2;
import h0.d_2;
import h0.e_2;
import h0.f_2;

/**
 * The one in-app purchase that unlocks the premium decks, bought through the store's billing client.
 * The price stays null until the store has answered, and the unlock counts as bought only when the
 * store's purchase history holds it.
 */
public class OptionsStore {
	/** The store's product id of the premium unlock. */
	private static final String PRODUCT_ID = "premium";
	private static final String NO_STORE = "Unable to connect to App Store.";

	private BillingClient client;
	private ProductDetails product;
	private String price;
	private boolean purchased;
	private ResultCallback purchaseCallback;

	public String getPrice() {
		return price;
	}

	public boolean isPurchased() {
		return purchased;
	}

	/** Connects to the store and reads the price and the purchase history; the callback gets null or the error text. */
	public void requestPurchase(Activity activity, final ResultCallback callback) {
		client = BillingClient.c(activity).c(new e_2() {
			@Override
			public void a(BillingResult result, List purchases) {
				// The store reports a finished purchase flow here; the history says whether it was bought.
				final ResultCallback done = purchaseCallback;
				purchaseCallback = null;
				queryPurchases(new ResultCallback() {
					@Override
					public void onResult(Object error, Object unused) {
						if (done != null)
							done.onResult(Boolean.valueOf(purchased), purchased ? null : "Purchase canceled.");
					}
				});
			}
		}).b().a();
		client.f(new b_2() {
			@Override
			public void a(BillingResult result) {
				if (result.b() != BillingClient.OK) {
					callback.onResult(NO_STORE, null);
					return;
				}
				ArrayList products = new ArrayList();
				products.add(QueryProductDetailsParams.Product.a().b(PRODUCT_ID).c("inapp").a());
				client.d(QueryProductDetailsParams.a().b(products).a(), new c_2() {
					@Override
					public void a(BillingResult result, List details) {
						if (result.b() == BillingClient.OK && details != null && !details.isEmpty()) {
							product = (ProductDetails) details.get(0);
							price = product.a().a();
						}
						queryPurchases(callback);
					}
				});
			}

			@Override
			public void b() {
				callback.onResult(NO_STORE, null);
			}
		});
	}

	private void queryPurchases(final ResultCallback callback) {
		client.e(f_2.a().b("inapp").a(), new d_2() {
			@Override
			public void a(BillingResult result, List records) {
				if (result.b() == BillingClient.OK && records != null)
					for (PurchaseHistoryRecord record : (List<PurchaseHistoryRecord>) records)
						if (record.b().contains(PRODUCT_ID))
							purchased = true;
				callback.onResult(price == null ? NO_STORE : null, null);
			}
		});
	}

	/** Starts the store's purchase flow; the callback gets (Boolean bought, String error). */
	public void purchase(final Activity activity, final ResultCallback callback) {
		if (product == null) {
			requestPurchase(activity, new ResultCallback() {
				@Override
				public void onResult(Object error, Object unused) {
					if (product == null)
						callback.onResult(Boolean.FALSE, error);
					else
						purchase(activity, callback);
				}
			});
			return;
		}
		ArrayList params = new ArrayList();
		params.add(BillingFlowParams.ProductDetailsParams.a().b(product).a());
		purchaseCallback = callback;
		BillingResult result = client.b(activity, BillingFlowParams.a().b(params).a());
		if (result.b() != BillingClient.OK) {
			purchaseCallback = null;
			callback.onResult(Boolean.FALSE, NO_STORE);
		}
	}
}
