/*
 * Runs one scripted session of the plug-in with its log printed: billing setup against an empty
 * StandInStore, a cancelled purchase, two consumes, then a camera permission check, a request with
 * a granted answer, and a toast. It asserts nothing; the printed lines show what the game object
 * receives.
 */
package com.pelmerex;

import static android.Manifest.permission.CAMERA;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.pelmerex.InAppBilling.PluginActivity;
import com.pelmerex.permission.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the hosts' and the game's part (README: Start). */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
	private static void waitForMessages() throws InterruptedException {
		// Twenty rounds about 20 ms apart, each running main-looper work so results posted there
		// from the worker get delivered.
		for (int i = 0; i < 20; i++, Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		// Sends Robolectric's captured log, including the game object's lines, to standard output.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), new StandInStore(app));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		PluginActivity activity = Robolectric.buildActivity(PluginActivity.class, launch).setup().get();

		activity.IabSetup("Shop", "", true);
		waitForMessages();
		activity.BuyItem("sword", "payload");
		// Answers the buy screen just launched with a cancel and no data.
		shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
		activity.ConsumeItem("inapp", "{\"productId\":\"sword\",\"purchaseToken\":\"t\"}", "");
		activity.ConsumeItem("inapp", "not json", "");
		waitForMessages();

		PermissionChecker checker = new PermissionChecker(activity, "Permissions", true);
		checker.CheckSelfPermission(CAMERA);
		checker.RequestPermission(CAMERA);
		waitForMessages();
		// Plays Android's answer to the permission request, with the camera granted.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {CAMERA})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
		checker.ToastShort("Camera ready");
	}
}
