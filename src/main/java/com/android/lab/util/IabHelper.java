/*
 * Connects to the Play Store's billing service, starts purchases, lists owned purchases and
 * consumes them, and keeps a purchase only once its signature verifies against the key passed to
 * the constructor. startSetup binds the service and fills mService when the connection arrives.
 * Every later store call goes through that field and ends in RESULT_ERROR while it is null. A
 * purchase runs in two steps: launchPurchaseFlow stores the request code and listener, and
 * handleActivityResult, given the activity's result, verifies the data and calls that listener
 * once. Inventory queries and consumes run in turn on one worker thread and post their listeners
 * to the main looper.
 */
package com.android.lab.util;

import static com.android.vending.billing.IInAppBillingService.*;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Google Play in-app billing (API version 3) through the Play Store's billing service. A purchase
 * counts only when its signature verifies with the game's key. Listeners run on the UI thread.
 */
public class IabHelper {
	static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPackageName;
	private final String mSignatureBase64;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	// One thread, so calls made in a row run in order and each gets its own answer.
	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
	private String mDebugTag;
	/**
	 * Kept so dispose can unbind; it is null when binding failed or after dispose, so a second
	 * dispose doesn't unbind again.
	 */
	private ServiceConnection mServiceConn;
	/**
	 * Written by the connection callbacks on the main thread and read on the worker thread, hence
	 * volatile.
	 */
	private volatile IInAppBillingService mService;
	/**
	 * The request code and listener of the one purchase flow that can be pending; a new launch
	 * overwrites both.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPackageName = ctx.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugTag = enable ? tag : null;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Stays RESULT_BILLING_UNAVAILABLE when the support check throws, so the listener
				// still hears of the failure.
				int response = RESULT_BILLING_UNAVAILABLE;
				try {
					response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
				} catch (Exception e) {
					logDebug("No billing service: " + e);
				}
				listener.onIabSetupFinished(new IabResult(response, "Billing setup"));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When bindService returns false no connection callback follows, so the listener is told
		// here instead.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	public void dispose() {
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		// Also cleared when nothing was bound, so later calls fail with RESULT_ERROR.
		mService = null;
		mWorker.shutdown();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buy = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
			response = buy.getInt(RESPONSE_CODE);
			if (response == RESULT_OK) {
				logDebug("Launching buy intent for " + sku);
				PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);
				act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// Stored only after the buy screen has started, so a failed launch leaves the
				// earlier flow's state in place.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				return;
			}
		} catch (Exception e) {
			// Also reached when setup failed and there is no service.
			response = RESULT_ERROR;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
	}

	/** Claims only the purchase flow's own result; returns false for any other. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		// Cleared before the listener runs, so a repeated result with this code returns false.
		mPurchaseListener = null;
		// Without data, an OK result defaults to RESULT_OK, then fails verification on the missing
		// purchase data and becomes RESULT_ERROR.
		Intent extras = data == null ? new Intent() : data;
		// Cancel maps to RESULT_USER_CANCELED and any other non-OK activity result to
		// RESULT_ERROR; OK takes the store's code from the extras.
		int response = resultCode == Activity.RESULT_CANCELED ? RESULT_USER_CANCELED
				: resultCode != Activity.RESULT_OK ? RESULT_ERROR : extras.getIntExtra(RESPONSE_CODE, RESULT_OK);
		Purchase purchase = null;
		if (response == RESULT_OK) {
			purchase = verifiedPurchase(extras.getStringExtra(INAPP_PURCHASE_DATA), extras.getStringExtra(INAPP_DATA_SIGNATURE));
			response = purchase == null ? RESULT_ERROR : RESULT_OK;
		}
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase flow"), purchase);
		return true;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		mWorker.execute(() -> {
			Inventory inventory = new Inventory();
			IabResult result = queryPurchases(inventory);
			mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mWorker.execute(() -> {
			int response = RESULT_ERROR;
			try {
				// The store identifies the purchase by its token; a token it rejects comes back as
				// the store's own code.
				response = mService.consumePurchase(API_VERSION, mPackageName, purchase.getToken());
			} catch (Exception e) {
				logDebug("Consume failed: " + e);
			}
			IabResult result = new IabResult(response, "Consuming " + purchase.getSku());
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		});
	}

	// Adds each owned purchase whose signature verifies to the inventory.
	private IabResult queryPurchases(Inventory inventory) {
		try {
			// One call with no continuation token, so any further page the store offers isn't
			// read.
			Bundle owned = mService.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, null);
			int response = owned.getInt(RESPONSE_CODE);
			List<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			List<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// A non-OK response skips the loop, so its lists may be absent; with OK, a missing
			// list throws and ends in RESULT_ERROR.
			for (int i = 0; response == RESULT_OK && i < purchaseData.size(); i++) {
				// Data and signatures are paired by index; a purchase that fails verification is
				// left out without changing the result.
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if (purchase != null) {
					inventory.addPurchase(purchase);
				}
			}
			return new IabResult(response, "Inventory refresh");
		} catch (Exception e) {
			return new IabResult(RESULT_ERROR, "Inventory refresh failed: " + e);
		}
	}

	// The purchase, when its signature verifies (SHA1withRSA, with the game's X.509 public key); else null.
	private Purchase verifiedPurchase(String purchaseData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signature covers the JSON's UTF-8 bytes as received, so it is checked before any
			// parsing.
			sig.update(purchaseData.getBytes("UTF-8"));
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
				// The Purchase constructor throws on data that isn't JSON, which the catch below
				// also turns into null.
				return new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
			}
		} catch (Exception e) {
			// A key or signature that doesn't parse fails verification.
		}
		logDebug("Rejected purchase: " + purchaseData);
		return null;
	}

	private void logDebug(String msg) {
		if (mDebugTag != null) {
			Log.d(mDebugTag, msg);
		}
	}
}
