package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Stand-in for the Play billing client's purchase history listener (see BillingClient). */
public interface d_2 {
	void a(BillingResult result, List records);
}
