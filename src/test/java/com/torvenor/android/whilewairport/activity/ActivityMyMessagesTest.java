package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.server.ServerState;

public class ActivityMyMessagesTest extends AppTestBase {

	static ActivityMyMessages openMessages(HomeActivity_ home) throws Exception {
		home.findViewById(R.id.home_messages).performClick();
		return follow(home);
	}

	/** The tab's threads list once it shows the text. */
	static ListView tab(ActivityMyMessages box, int i, String text) throws Exception {
		box.getTabHost().setCurrentTab(i);
		ListView lv = ((MessagesThreads) box.getCurrentActivity()).getListView();
		waitUntil(() -> texts(lv).contains(text));
		return lv;
	}

	static <T extends Activity> T openRow(ListView lv, int i) throws Exception {
		lv.performItemClick(lv.getChildAt(i), i, i);
		return follow(null);
	}

	/** Waits for the dialog that says the text. */
	static void alert(String text) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	static int unread() {
		return ((WhileWairport) RuntimeEnvironment.getApplication()).getUserLogin().getUnread();
	}

	static final ProxySelector SELECTOR = ProxySelector.getDefault();
	/** The connections opened on the UI thread, which Android refuses, since watchUiThread(). */
	static int onUiThread;

	static void watchUiThread() {
		onUiThread = 0;
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				if (Looper.getMainLooper().isCurrentThread()) onUiThread++;
				return SELECTOR.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	@After
	public void unwatch() {
		ProxySelector.setDefault(SELECTOR);
	}

	@Test
	public void anUnreadThreadIsMarkedReadAndItsReplyReachesTheOtherUser() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		ListView received = tab(openMessages(home), 0, "Shared taxi at Heathrow");
		String rows = texts(received);
		assertTrue(rows, rows.startsWith("Marco Rossi\nMadrid next week\nCiao Laura, I am in Madrid from tomorrow. Coffee?\n"));
		assertTrue(rows, rows.contains("Peter Smith\nShared taxi at Heathrow\nAt the Costa in arrivals, Terminal 3.\n"));
		assertEquals(2, unread());

		watchUiThread();
		MessageThreadDetails thread = openRow(received, 0);
		waitUntil(() -> unread() == 1);
		waitUntil(() -> texts(thread.getListView()).contains("Coffee?"));
		((EditText) thread.findViewById(R.id.et_sent_msg)).setText("Yes! 10:00 at Sol?");
		thread.findViewById(R.id.bt_sent_msg).performClick();
		alert(thread.getString(R.string.messages_sent_ok));
		waitUntil(() -> texts(thread.getListView()).contains("laura\nYes! 10:00 at Sol?\n"));
		String shown = texts(thread.getListView());
		assertTrue(shown, shown.startsWith("marco\nCiao Laura, I am in Madrid from tomorrow. Coffee?\n"));
		assertEquals(0, onUiThread);

		// marco, the thread's sender, finds the reply unread in his received threads
		home.findViewById(R.id.login_button).performClick();
		waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(home).getString("user", null) == null);
		ActivityLogin login = follow(home);
		((EditText) login.findViewById(R.id.tbEmail)).setText("marco");
		((EditText) login.findViewById(R.id.tbPass)).setText("marco2012");
		login.findViewById(R.id.btLogin).performClick();
		HomeActivity_ marco = follow(login);
		waitUntil(() -> texts(marco.getWindow().getDecorView()).contains("1 new message"));
		received = tab(openMessages(marco), 0, "Yes! 10:00 at Sol?");
		assertTrue(texts(received).startsWith("Marco Rossi\nMadrid next week\nYes! 10:00 at Sol?\n"));
		openRow(received, 0);
		waitUntil(() -> unread() == 0);
	}

	@Test
	public void threadsComePageByPageAndTheSentTabShowsTheReceivers() throws Exception {
		ServerState.addThreads(server, "peter", "laura", 4);
		ActivityMyMessages box = openMessages(ActivityLoginTest.loginAsLaura());
		ListView received = tab(box, 0, "Madrid next week");
		assertEquals(5 + 1, received.getCount()); // the first page, and the footer
		received.setSelection(5); // scrolled to the end: the next page is fetched
		waitUntil(() -> texts(received).contains("Note 4"));
		assertEquals(6 + 1, received.getCount());

		ListView sent = tab(box, 1, "Photos from Rome");
		String rows = texts(sent);
		assertTrue(rows, rows.contains("Shared taxi at Heathrow\nSure! I land at 09:35, where do we meet?\n"));
		assertTrue(rows, rows.contains("To: Marco Rossi\nPhotos from Rome\nMarco, here are the photos from our trip!\n"));

		MessageThreadDetails thread = openRow(sent, 1);
		thread.findViewById(R.id.bt_sent_msg).performClick();
		alert(thread.getString(R.string.messages_error_empty));
	}

	@Test
	public void aBlankReplyShowsTheFormatError() throws Exception {
		ListView received = tab(openMessages(ActivityLoginTest.loginAsLaura()), 0, "Madrid next week");
		MessageThreadDetails thread = openRow(received, 0);
		((EditText) thread.findViewById(R.id.et_sent_msg)).setText("   ");
		thread.findViewById(R.id.bt_sent_msg).performClick();
		alert(thread.getString(R.string.messages_error_format));
	}
}
