/*
 * Stand-in for the app store's in-app billing helper, which can't be had here. It answers
 * unpaid: setup succeeds, the inventory holds no purchase, and every purchase flow ends in
 * failure. It checks no key.
 */
package nl.miverel.mathstep.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}
	
	public IabHelper(Context context, String key) {
	}
	
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}
	
	/**
	 * The listener is called at once on the calling thread, before this method returns, unlike the
	 * sample billing helper, which queries on a background thread and answers later.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."),
				new Inventory());
	}
	
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing is not available."), null);
	}
	
	/**
	 * No purchase flow waits for an activity result, so none is handled.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
	
	/**
	 * Nothing is bound to the store, so nothing is released.
	 */
	public void dispose() {
	}
}
