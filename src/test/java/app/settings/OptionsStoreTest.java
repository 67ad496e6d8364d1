package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import callback.ResultCallback;

/** The premium purchase over the billing stand-in: unpaid unless the store's history holds the product. */
@RunWith(RobolectricTestRunner.class)
public class OptionsStoreTest {
	private final ArrayList<Object[]> answers = new ArrayList<Object[]>();
	private final ResultCallback record = new ResultCallback() {
		public void onResult(Object a, Object b) {
			answers.add(new Object[] { a, b });
		}
	};

	@After
	public void emptyStore() {
		BillingClient.products.clear();
		BillingClient.purchases.clear();
	}

	private Object[] buy(OptionsStore store) {
		store.purchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, answers.size());
		return answers.remove(0);
	}

	@Test
	public void thePurchaseStaysUnpaidUntilTheStoreHistoryHoldsIt() {
		// No product in the store: refused with the store error, nothing bought.
		OptionsStore store = new OptionsStore();
		Object[] answer = buy(store);
		assertEquals(Boolean.FALSE, answer[0]);
		assertEquals("Unable to connect to App Store.", answer[1]);
		assertFalse(store.isPurchased());

		// The product is sold but the flow cannot be paid here: the price is read, still unpaid.
		BillingClient.products.put("premium", "$4.99");
		answer = buy(store);
		assertEquals(Boolean.FALSE, answer[0]);
		assertEquals("$4.99", store.getPrice());
		assertFalse(store.isPurchased());

		// Another product bought does not unlock the premium one.
		BillingClient.purchases.add("other");
		store.requestPurchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(store.isPurchased());

		// Only the test's own purchase in the store's history counts as bought.
		BillingClient.purchases.add("premium");
		OptionsStore paid = new OptionsStore();
		paid.requestPurchase(Robolectric.buildActivity(Activity.class).setup().get(), record);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(paid.isPurchased());
	}
}
