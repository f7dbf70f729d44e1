package com.android.lab.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases that the store says are owned and whose signatures verify, by SKU.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchases = new LinkedHashMap<>();

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<>();
		for (Purchase purchase : mPurchases.values()) {
			if (purchase.getItemType().equals(itemType)) {
				skus.add(purchase.getSku());
			}
		}
		return skus;
	}

	public Purchase getPurchase(String sku) {
		return mPurchases.get(sku);
	}

	/**
	 * Keyed by SKU: a later purchase of the same SKU replaces the earlier one and keeps its place
	 * in the order.
	 */
	void addPurchase(Purchase purchase) {
		mPurchases.put(purchase.getSku(), purchase);
	}
}
