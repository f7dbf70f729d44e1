/*
 * Holds one purchase: the type, JSON and signature as given, plus the order ID, SKU and token read
 * from that JSON.
 */
package com.android.lab.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item bought from the store, read from the store's purchase JSON, with its signature.
 */
public class Purchase {
	private final String mItemType;
	private final String mOriginalJson;
	private final String mSignature;
	private final String mOrderId;
	private final String mSku;
	private final String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		// Parsing comes first, so JSON that doesn't parse throws before any field is set.
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		// A missing key gives an empty string here rather than an exception.
		mOrderId = json.optString("orderId");
		mSku = json.optString("productId");
		mToken = json.optString("purchaseToken");
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	String getToken() {
		return mToken;
	}
}
