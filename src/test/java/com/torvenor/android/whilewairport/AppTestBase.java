package com.torvenor.android.whilewairport;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torvenor.android.whilewairport.server.WWServer;

/** Runs the app in Robolectric against the stand-in server, started in-process on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static WWServer server;
	private final Set<Thread> threadsBefore = new HashSet<Thread>();
	/**
	 * The JVM's own selector, captured once; stopServer puts it back so the counting selector of
	 * one test does not stay in force for the next.
	 */
	private static final ProxySelector PROXIES = ProxySelector.getDefault();
	/** The connections opened on the UI thread, which Android refuses, since watchUiThread(). */
	protected static int onUiThread;

	/** Each test starts as a new process would: a fresh server and no cached messages. */
	@Before
	public void startServer() throws Exception {
		// MessageContainer is a singleton that lives on between tests in the same JVM, so messages
		// cached by an earlier test would otherwise show in this one.
		MessageContainer.getInstance().clearInbox();
		MessageContainer.getInstance().clearSentbox();
		server = new WWServer();
		// Port 0 lets the system pick a free port.
		server.start(0);
		// The app takes the server's address from this property. Each test sets it again here, so
		// a test that points it elsewhere affects only itself.
		System.setProperty("whilewairport.server", "http://127.0.0.1:" + server.getPort());
		// Threads alive now are noted, so that appWorking counts only threads started during this
		// test.
		threadsBefore.addAll(Thread.getAllStackTraces().keySet());
	}

	/** The test ends with the app's background work done and its results delivered, before the server stops. */
	@After
	public void stopServer() throws Exception {
		try {
			// The server stops only once no task is left that could still call it or post a
			// result.
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return !appWorking() && shadowOf(Looper.getMainLooper()).isIdle();
				}
			});
		} finally {
			// Runs even when the wait times out, so the next test does not inherit this server or
			// the counting proxy selector.
			server.stop();
			ProxySelector.setDefault(PROXIES);
		}
	}

	/** A new server on the same port: the sessions are lost with the old one. */
	protected static void newServer() throws Exception {
		// Same port, because the address property still names it.
		int port = server.getPort();
		server.stop();
		server = new WWServer();
		server.start(port);
	}

	/** From now on, counts in onUiThread the connections that the app opens on the UI thread. */
	protected static void watchUiThread() {
		onUiThread = 0;
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				// URL connections ask the default selector before each connection they open, so
				// the app's connections can be counted without touching its code.
				if (Looper.getMainLooper().isCurrentThread()) onUiThread++;
				// Delegates to the saved selector, so the routing of connections is unchanged.
				return PROXIES.select(uri);
			}

			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** An AsyncTask running or queued, or a plain thread (new Thread()) that the app started in this test alive. */
	protected boolean appWorking() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Queued tasks count too: an active count of 0 alone would miss tasks still waiting for a
		// free pool thread.
		if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) return true;
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (!threadsBefore.contains(t) && t.getName().matches("Thread-\\d+")) return true;
		return false;
	}

	/** Runs the main looper until the condition holds (background tasks post their results to it). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds with an AssertionError instead of hanging the run.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Delivers whatever the background work has posted so far, before the condition is
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached");
			// The pause lets background threads make progress between checks.
			Thread.sleep(20);
		}
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Opens the activity that the app started last, as Android would: it must be declared in the manifest. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = nextStarted();
		// Null when no declared activity matches. The test then fails, as starting the activity
		// would on a device.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0));
		// Only explicit intents can be followed: an intent without a component fails here.
		return launch((Class<T>) Class.forName(next.getComponent().getClassName()), next);
	}

	/** Waits for the app to start an activity and returns its intent. */
	protected static Intent nextStarted() throws Exception {
		// One-element array, so the anonymous class can hand back the intent it found.
		final Intent[] next = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Waits for the app's alert (not a progress dialog), presses its button and returns its message. */
	protected static String alert() throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is an AlertDialog, so it is excluded. isShowing skips an earlier
				// alert that is still the latest but already dismissed.
				return d != null && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(d).getMessage().toString();
		Button ok = d.getButton(AlertDialog.BUTTON_POSITIVE);
		// An alert without a positive button is dismissed instead.
		if (ok != null) ok.performClick();
		else d.dismiss();
		// Runs what pressing the button posted before the caller continues.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Clicks the visible view that shows the text, as a user would. */
	protected static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull("no view shows " + text, v);
		v.performClick();
	}

	private static View find(View v, String text) {
		// A view that is GONE or INVISIBLE hides its whole subtree from the search.
		if (v.getVisibility() != View.VISIBLE) return null;
		// Compares characters only, so styled text still matches. The first match in depth-first
		// order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** The texts of every visible TextView under the view, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		// Example: a layout holding "A" and a hidden "B" gives "A\n".
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
