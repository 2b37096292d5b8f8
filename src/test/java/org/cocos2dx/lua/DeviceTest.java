/*
 * Covers push handling and delayed local notifications, WeChat sharing, the clipboard and the
 * device values, using Robolectric shadows for the system services.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

public class DeviceTest extends PlatTestBase {

	@Test
	public void pushHandlerAndLocalNotification() {
		startOk();
		Cb handler = new Cb();
		pu.registerNotificationHandler(handler);
		pu.receiveNotification("{\"msg\":\"gift\"}");
		// The registered handler receives the notification text unchanged.
		assertEquals("{\"msg\":\"gift\"}", handler.await());

		ShadowNotificationManager nm = shadowOf(pu.getContext().getSystemService(NotificationManager.class));
		pu.localNotification(60, "Energy is full", 1, "open", "tab=camp");
		// The notification waits for 60 seconds of main-looper time: there is nothing at 59
		// seconds and it is posted at 60.
		ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
		assertEquals(0, nm.size());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("Energy is full", nm.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
		// Clearing also cancels notifications that are already shown.
		pu.clearAllNotification();
		assertEquals(0, nm.size());
	}

	@Test
	public void shareToWeiXinSendsTitleAndUrl() {
		startOk();
		Cb cb = new Cb();
		assertTrue(pu.shareToWeiXin(0, "", "https://game.example/invite", "Join", "Come play", cb));
		assertEquals("ok", cb.await());
		// The started activity is a chooser, so the send Intent is read from its EXTRA_INTENT.
		Intent send = shadowOf(activity.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Join", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://game.example/invite"));
	}

	@Test
	public void clipboard() {
		startOk();
		// An empty clipboard reads as an empty string.
		assertEquals("", pu.getClipboard());
		pu.setClipboard("invite 42");
		assertEquals("invite 42", pu.getClipboard());
	}

	@Test
	public void deviceValuesAndPlatformsThatSendOnlyTheImei() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted so that the IMEI read can succeed under Robolectric.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860012345678901");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		startOk();
		// Indexes 1 to 4 give the IMEI, the "35" short id, the Android ID and a MAC address; index
		// 5 reads "null" here and index 0 gives an empty string.
		assertEquals("860012345678901", pu.GetDevValue(1));
		assertTrue(pu.GetDevValue(2).matches("35\\d{12}"));
		assertEquals("9774d56d682e549c", pu.GetDevValue(3));
		assertTrue(pu.GetDevValue(4).matches("([0-9a-f]{2}:){5}[0-9a-f]{2}"));
		assertEquals("null", pu.GetDevValue(5));
		assertEquals("", pu.GetDevValue(0));

		// After platform_id is changed to 200035 and the app restarts, the Android ID reads "null"
		// while the IMEI stays.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putString("platform_id", "200035");
		startOk();
		assertEquals("860012345678901", pu.GetDevValue(1));
		assertEquals("null", pu.GetDevValue(3));
	}
}
