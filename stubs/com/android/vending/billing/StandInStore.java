package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's billing service, which can't be had here. It starts unpaid and owns
 * nothing; only a test's own call to own() gives it a purchase.
 */
public class StandInStore extends IInAppBillingService.Stub {
	private final Context mContext;
	// purchase token -> {sku, purchase JSON, signature}
	private final Map<String, String[]> mOwned = new LinkedHashMap<>();

	public StandInStore(Context context) {
		mContext = context;
	}

	public synchronized void own(String purchaseJson, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(purchaseJson);
		mOwned.put(purchase.getString("purchaseToken"), new String[] {purchase.getString("productId"), purchaseJson, signature});
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
		Bundle bundle = new Bundle();
		// Always RESULT_OK, even for an owned SKU, where the Play Store answers that the item is
		// already owned.
		bundle.putInt(RESPONSE_CODE, RESULT_OK);
		bundle.putParcelable(BUY_INTENT, PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = new Bundle();
		bundle.putInt(RESPONSE_CODE, RESULT_OK);
		String[] lists = {INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST};
		for (int i = 0; i < lists.length; i++) {
			ArrayList<String> list = new ArrayList<>();
			for (String[] owned : mOwned.values()) {
				list.add(owned[i]);
			}
			bundle.putStringArrayList(lists[i], list);
		}
		return bundle;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
