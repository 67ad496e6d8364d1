package h0;

import com.android.billingclient.api.BillingResult;

/** Stand-in for the Play billing client's connection listener (see BillingClient). */
public interface b_2 {
	/** onBillingSetupFinished */
	void a(BillingResult result);

	/** onBillingServiceDisconnected */
	void b();
}
