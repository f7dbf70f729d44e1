package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's billing service interface (API version 3), which can't be had
 * here: the calls IabHelper makes, the store's bundle keys and codes, and an in-process binder.
 */
public interface IInAppBillingService extends IInterface {
	int RESULT_OK = 0;
	int RESULT_USER_CANCELED = 1;
	int RESULT_BILLING_UNAVAILABLE = 3;
	int RESULT_ERROR = 6;
	int RESULT_ITEM_NOT_OWNED = 8;

	String RESPONSE_CODE = "RESPONSE_CODE";
	String BUY_INTENT = "BUY_INTENT";
	String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken)
			throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns only an in-process service: for a binder from another process,
		 * queryLocalInterface gives null, where the AIDL-generated Stub would wrap that binder in
		 * a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder binder) {
			return binder == null ? null : (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
