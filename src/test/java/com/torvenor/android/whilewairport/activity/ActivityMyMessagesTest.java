package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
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

	/** Opens the row's thread, once its marking as read has set the list again. */
	static <T extends Activity> T openRow(ListView lv, int i) throws Exception {
		// The adapter is compared by identity. Marking a row read sets a new adapter, even for a
		// row already read.
		ListAdapter before = lv.getAdapter();
		lv.performItemClick(lv.getChildAt(i), i, i);
		T thread = follow(null);
		waitUntil(() -> lv.getAdapter() != before);
		return thread;
	}

	/** A finger's tap on the list's child, as the screen hands it to the list. */
	static void tap(ListView lv, View child) {
		// 5 px inside the child's top-left corner, so the touch lands on that row.
		float x = child.getLeft() + 5, y = child.getTop() + 5;
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t and come 50 ms apart, a short tap rather than a long
		// press.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The list handles the click on the main looper after the up event. Running it for a
		// second lets that happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Waits for the dialog that says the text. */
	static void alert(String text) throws Exception {
		// The latest dialog may be an older one, so its message must also match the text.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	static int unread() {
		return ((WhileWairport) RuntimeEnvironment.getApplication()).getUserLogin().getUnread();
	}

	@Test
	public void anUnreadThreadIsMarkedReadAndItsReplyReachesTheOtherUser() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		ListView received = tab(openMessages(home), 0, "Shared taxi at Heathrow");
		String rows = texts(received);
		assertTrue(rows, rows.startsWith("Marco Rossi\nMadrid next week\nCiao Laura, I am in Madrid from tomorrow. Coffee?\n"));
		assertTrue(rows, rows.contains("Peter Smith\nShared taxi at Heathrow\nAt the Costa in arrivals, Terminal 3.\n"));
		// Two threads start unread.
		assertEquals(2, unread());

		openRow(received, 0);
		assertEquals(1, unread());
		// Counting starts after the first open, so the reply and the second open are what is
		// checked.
		watchUiThread();
		MessageThreadDetails thread = openRow(received, 0); // read already: the count stays
		assertEquals(1, unread());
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
		// The stored user is cleared once the logout is done. The login form is only followed
		// after that.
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
		// Six threads exist after the four added ones. A page holds five, plus one footer row.
		assertEquals(5 + 1, received.getCount()); // the first page, and the footer
		openRow(received, 0); // marked read: the list is set again from the threads kept
		// Showing the last thread row asks for the next page.
		received.setSelection(4); // scrolled to the end: the next page is fetched
		waitUntil(() -> texts(received).contains("Note 4"));
		// The second page adds the one remaining thread.
		assertEquals(6 + 1, received.getCount());

		ListView sent = tab(box, 1, "Photos from Rome");
		String rows = texts(sent);
		assertTrue(rows, rows.contains("Shared taxi at Heathrow\nSure! I land at 09:35, where do we meet?\n"));
		assertTrue(rows, rows.contains("To: Marco Rossi\nPhotos from Rome\nMarco, here are the photos from our trip!\n"));

		MessageThreadDetails thread = openRow(sent, 1);
		thread.findViewById(R.id.bt_sent_msg).performClick();
		// Nothing is typed in this thread's box, which gives the empty error.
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

	@Test
	@Config(qualifiers = "h640dp") // a screen tall enough to show the footer under laura's threads
	public void aTapOnTheFooterUnderTheThreadsOpensNone() throws Exception {
		ListView received = tab(openMessages(ActivityLoginTest.loginAsLaura()), 0, "Madrid next week");
		// The last child is the footer, shown below the threads on this taller screen.
		tap(received, received.getChildAt(received.getChildCount() - 1));
		// Takes the next started activity rather than peeking, and expects none.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void threadsThatCannotBeFetchedShowTheError() throws Exception {
		ServerState.addThreads(server, "peter", "laura", 4);
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		ListView received = tab(openMessages(home), 0, "Madrid next week");
		server.stop();
		received.setSelection(4); // the next page
		assertEquals(home.getString(R.string.common_error_adapter), alert());
		// A page that fails to load adds no rows, and the footer stays.
		assertEquals(5 + 1, received.getCount());

		ActivityMyMessages box = openMessages(home); // the first page
		assertEquals(home.getString(R.string.common_error_adapter), alert());
		View progress = box.getCurrentActivity().findViewById(R.id.progress_bar_layout);
		// After the error the progress bar is hidden.
		waitUntil(() -> progress.getVisibility() == View.GONE);
	}

	@Test
	public void anExpiredSessionIsRenewedOffTheUiThread() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		newServer(); // sessions are lost with the server
		// Counting starts after the login, so the renewed session's requests are what is checked.
		watchUiThread();
		tab(openMessages(home), 0, "Madrid next week");
		assertEquals(0, onUiThread);
	}
}
