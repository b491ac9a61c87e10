package com.torvenor.android.whilewairport.c2dm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.server.ServerState;

public class MyC2dmReceiverTest extends AppTestBase {

	/**
	 * The alert is itself a JSON string holding the body, so it is escaped twice; the notification
	 * text is the body alone.
	 */
	static final String ALERT = "{\"aps\":{\"alert\":\"{\\\"body\\\":\\\"Peter: see you at T3\\\"}\"}}";

	/** What the push service would send to the app. */
	static void push(String action, String extra, String value) {
		// The action is built under the c2dm prefix and carries the app's category. Idling the
		// main looper delivers the broadcast before this returns.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent." + action)
				.addCategory("com.torvenor.android.whilewairport.activity").putExtra(extra, value));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String token() {
		// The registration token is kept under "registrationKey" in "c2dmPref"; it is null when
		// none was stored.
		return RuntimeEnvironment.getApplication().getSharedPreferences("c2dmPref", Context.MODE_PRIVATE).getString("registrationKey", null);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void theTokenReachesTheServerAndAMessageOpensHome() throws Exception {
		HomeActivity_ start = ActivityLoginTest.loginAsLaura(); // home marks the user premium
		// Robolectric's phone has no device id of its own
		shadowOf((TelephonyManager) start.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("355000000000001");
		push("REGISTRATION", "registration_id", "tok-1");
		assertEquals("tok-1", token());
		// The token reaches the server in the background, so the test waits until the server holds
		// it for Laura.
		waitUntil(() -> "tok-1".equals(ServerState.pushToken(server, "laura")));

		push("RECEIVE", "message", ALERT);
		Notification n = shadowOf(notifications()).getAllNotifications().get(0);
		assertEquals("Peter: see you at T3", shadowOf(n).getContentText());
		// The notification's intent opens home, which shows the message in an alert titled
		// notification_title.
		n.contentIntent.send();
		HomeActivity_ home = follow(null);
		assertEquals("Peter: see you at T3", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(home.getString(R.string.notification_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void aRegistrationErrorKeepsNoTokenAndANonPremiumUserGetsNoNotification() throws Exception {
		// No user is logged in here. An error stores no token, and the message that follows shows
		// no notification.
		push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertNull(token());
		push("RECEIVE", "message", ALERT);
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}
}
