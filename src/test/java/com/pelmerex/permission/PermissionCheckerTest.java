/*
 * Tests PermissionChecker on a Robolectric PluginActivity: the grant and rationale queries against
 * states set on the shadows, the request round trip, the manifest's declared permission and the
 * two toast lengths. The request helper checks that a fragment tagged permission_fragment exists
 * while the request is open and is gone once Android's answer is delivered. It then checks that
 * the answer reaches the game object as one onResult line.
 */
package com.pelmerex.permission;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.widget.Toast;

import com.pelmerex.InAppBilling.PluginActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {
	/**
	 * Built fresh for each test, since JUnit creates a new instance for every test method.
	 */
	private final PluginActivity activity = Robolectric.buildActivity(PluginActivity.class).setup().get();
	private final PermissionChecker checker = new PermissionChecker(activity, "Permissions", true);

	@Test
	public void checkSelfPermissionAnswersWhetherItIsGranted() {
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		assertTrue(checker.CheckSelfPermission(CAMERA));
		assertFalse(checker.CheckSelfPermission(RECORD_AUDIO));
	}

	@Test
	public void shouldShowRationaleAnswersWhatThePlatformSays() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		assertTrue(checker.ShouldShowRequestPermissionRationale(CAMERA));
		assertFalse(checker.ShouldShowRequestPermissionRationale(RECORD_AUDIO));
	}

	// Asks for the permission, and Android hands the user's answer back to the activity.
	private String requestAndAnswer(String permission, int grant) {
		// Cleared first so the line read at the end belongs to this request.
		ShadowLog.clear();
		checker.RequestPermission(permission);
		// Runs the main-thread work the request posted, so the fragment is present for the next
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getFragmentManager().findFragmentByTag("permission_fragment"));
		// The result Android's permission screen returns: names and grant codes in arrays matched
		// by index.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
		// Idles again so posted work, such as the fragment's removal, runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("permission_fragment"));
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg;
	}

	@Test
	public void requestPermissionSendsTheUsersAnswer() {
		assertEquals("Permissions.onResult true", requestAndAnswer(CAMERA, PackageManager.PERMISSION_GRANTED));
		assertEquals("Permissions.onResult false", requestAndAnswer(RECORD_AUDIO, PackageManager.PERMISSION_DENIED));
	}

	@Test
	public void manifestDeclaresTheAppsPermission() throws Exception {
		PermissionInfo info = activity.getPackageManager().getPermissionInfo(com.pelmerex.rpgm.Manifest.permission.C2D_MESSAGE, 0);
		// Signature protection grants the permission only to apps signed with the same
		// certificate.
		assertEquals(PermissionInfo.PROTECTION_SIGNATURE, info.getProtection());
	}

	@Test
	public void toastsShowTheMessageForTheirDuration() {
		checker.ToastLong("long");
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		checker.ToastShort("short");
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		assertEquals("short", ShadowToast.getTextOfLatestToast());
	}
}
