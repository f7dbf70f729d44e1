package com.pelmerex.InAppBilling;

import static com.android.vending.billing.IInAppBillingService.*;
import static org.json.JSONObject.quote;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered in setUp as the binder the billing bind receives, so each test's billing calls
	 * reach it.
	 */
	private final StandInStore store = new StandInStore(app);
	private KeyPair keys;
	private ActivityController<PluginActivity> controller;
	private PluginActivity activity;

	@Before
	public void setUp() throws Exception {
		// A new key pair per test; its public half, Base64-encoded, is the key the helper verifies
		// with.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), store);
		controller = Robolectric.buildActivity(PluginActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Signs as the store would, so a check with the matching public key passes; signing other data
	 * yields a signature that fails.
	 */
	private String sign(String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes("UTF-8"));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static String purchase(String sku) {
		// Minimal purchase JSON whose order ID and token derive from the SKU: "gem" gives
		// order-gem and token-gem, so each SKU has its own token.
		return "{\"orderId\":\"order-" + sku + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}";
	}

	// The game object's messages ("Shop.Method message"), once count have arrived or 2 s have passed.
	private List<String> messages(int count) throws InterruptedException {
		// Up to 200 rounds of 10 ms; each round runs posted main-thread work, then waits so the
		// worker thread can post more.
		for (int tries = 0; tries < 200 && ShadowLog.getLogsForTag(UnityPlayer.TAG).size() < count; tries++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	private List<String> setUpBilling(int count) throws Exception {
		activity.IabSetup("Shop", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), true);
		return messages(count);
	}

	private String consumed(String sku) throws Exception {
		// The line expected when a signed purchase of sku is consumed: result 0 and the purchase's
		// fields, with JSON and signature quoted as JSON strings.
		return "Shop.ConsumeFinished {\"Result\":0,\"OrderId\":\"order-" + sku + "\",\"Sku\":\"" + sku + "\",\"purchaseData\":"
				+ quote(purchase(sku)) + ",\"signature\":" + quote(sign(purchase(sku))) + "}";
	}

	@Test
	public void setupReportsAndConsumesEachOwnedPurchase() throws Exception {
		// Three owned purchases; the third's signature covers other data, so it must not verify.
		store.own(purchase("gem"), sign(purchase("gem")));
		store.own(purchase("gold"), sign(purchase("gold")));
		store.own(purchase("forged"), sign("other data"));
		// Five lines are awaited and four expected, so the wait runs its full time and shows that
		// nothing arrives for the forged purchase.
		assertEquals(List.of("Shop.IabSetupFinished {\"Result\":0}", "Shop.QueryInventoryFinished {\"Result\":0}",
				consumed("gem"), consumed("gold")), setUpBilling(5));
		// Only the purchase whose signature doesn't verify is still owned.
		assertEquals(List.of("forged"), store.getPurchases(3, "", "inapp", null).getStringArrayList(INAPP_PURCHASE_ITEM_LIST));
	}

	@Test
	public void unavailableBillingReportsItsCodeAndNothingMore() throws Exception {
		// Makes binding with the billing action fail.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		// Waiting for two lines and getting one shows that no inventory query follows a failed
		// setup.
		assertEquals(List.of("Shop.IabSetupFinished {\"Result\":3}"), setUpBilling(2));
	}

	private void answerPurchaseFlow(int requestCode, int resultCode, String signature) {
		// Hands the activity a result for a sword purchase as the store would: RESPONSE_CODE OK in
		// the extras with the given signature.
		shadowOf(activity).callOnActivityResult(requestCode, resultCode, new Intent().putExtra(RESPONSE_CODE, RESULT_OK)
				.putExtra(INAPP_PURCHASE_DATA, purchase("sword")).putExtra(INAPP_DATA_SIGNATURE, signature));
	}

	@Test
	public void buyItemSendsOnlyVerifiedPurchasesAndDestroyUnbinds() throws Exception {
		String signature = sign(purchase("sword"));
		// Called before setup, while no billing service is connected.
		activity.BuyItem("sword", "payload");
		assertNull(shadowOf(activity).getLastIntentSenderRequest());
		setUpBilling(2);
		// Neither an OK result with a bad signature nor a cancel may add a line; only three arrive
		// in all.
		for (int resultCode : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
			activity.BuyItem("sword", "payload");
			answerPurchaseFlow(PluginActivity.RC_REQUEST, resultCode, resultCode == Activity.RESULT_OK ? sign("tampered") : signature);
		}
		activity.BuyItem("sword", "payload");
		assertEquals(PluginActivity.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A result for another request code is left to the activity and doesn't end the flow.
		answerPurchaseFlow(PluginActivity.RC_REQUEST + 1, Activity.RESULT_OK, signature);
		answerPurchaseFlow(PluginActivity.RC_REQUEST, Activity.RESULT_OK, signature);
		List<String> received = messages(4);
		assertEquals(List.of("Shop.PurchaseFinished {\"Result\":0,\"itemType\":\"inapp\",\"purchaseInfo\":" + quote(purchase("sword"))
				+ ",\"signature\":" + quote(signature) + "}"), received.subList(2, received.size()));
		// Destroying the activity must unbind the one billing connection.
		controller.destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void consumeItemReportsOwnedAndNotOwnedPurchases() throws Exception {
		setUpBilling(2);
		// Owned only after setup, so only the consume calls below see it.
		store.own(purchase("potion"), sign(purchase("potion")));
		activity.ConsumeItem("inapp", purchase("potion"), sign(purchase("potion")));
		// The second consume of the same token finds nothing owned and gets code 8; the unparsable
		// third sends nothing, since only two lines follow setup.
		activity.ConsumeItem("inapp", purchase("potion"), sign(purchase("potion")));
		activity.ConsumeItem("inapp", "not json", "");
		List<String> received = messages(5);
		assertEquals(List.of(consumed("potion"), "Shop.ConsumeFinished {\"Result\":8}"), received.subList(2, received.size()));
	}
}
