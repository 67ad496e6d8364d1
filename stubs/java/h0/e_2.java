package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Stand-in for the Play billing client's purchases-updated listener (see BillingClient). */
public interface e_2 {
	void a(BillingResult result, List purchases);
}
