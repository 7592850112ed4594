// Stand-in for the in-app billing library's BillingProcessor (billing service). It buys nothing and
// answers unpaid: no product listing, no purchase flow, nothing purchased.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class BillingProcessor {

	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface IBillingHandler {
		void onProductPurchased(String productId, TransactionDetails details);

		void onPurchaseHistoryRestored();

		void onBillingError(int errorCode, Throwable error);

		void onBillingInitialized();
	}

	private final IBillingHandler handler;

	public BillingProcessor(Context context, String licenseKey, String merchantId, IBillingHandler handler) {
		this.handler = handler;
		if (isIabServiceAvailable(context)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					BillingProcessor.this.handler.onBillingInitialized();
				}
			});
		}
	}

	/** True only when the store's billing service is installed on the device. */
	public static boolean isIabServiceAvailable(Context context) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		return !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
	}

	public boolean purchase(Activity activity, String productId) {
		// Reports billing unavailable on every call and opens nothing, where the library would
		// start the store's purchase flow.
		handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
		return false;
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public SkuDetails getPurchaseListingDetails(String productId) {
		return null;
	}

	public boolean isPurchased(String productId) {
		return false;
	}
}
