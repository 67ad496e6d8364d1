package h0;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/** Stand-in for the Play billing client's product details listener (see BillingClient). */
public interface c_2 {
	void a(BillingResult result, List details);
}
