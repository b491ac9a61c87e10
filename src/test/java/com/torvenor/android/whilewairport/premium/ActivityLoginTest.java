package com.torvenor.android.whilewairport.premium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.UserNotLoggedActivity_;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

public class ActivityLoginTest extends AppTestBase {

	static ActivityLogin openLogin() {
		return launch(ActivityLogin.class, new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
	}

	/**
	 * Fills in and submits the login form, then returns the login screen so follow() can pick up
	 * the screen it starts.
	 */
	static ActivityLogin typeLogin(String user, String pass) {
		ActivityLogin login = openLogin();
		((EditText) login.findViewById(R.id.tbEmail)).setText(user);
		((EditText) login.findViewById(R.id.tbPass)).setText(pass);
		login.findViewById(R.id.btLogin).performClick();
		return login;
	}

	/** Logs the seed user in from the launcher and returns the home screen once its data is loaded. */
	public static HomeActivity_ loginAsLaura() throws Exception {
		final HomeActivity_ home = follow(typeLogin("laura", "laura2012"));
		// Home's data is loaded once its progress overlay is no longer visible.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return home.findViewById(R.id.progress_bar_layout).getVisibility() != android.view.View.VISIBLE;
			}
		});
		return home;
	}

	@Test
	public void loginShowsTheUsersHomeAndSavesTheCredentials() throws Exception {
		HomeActivity_ home = loginAsLaura();
		String screen = texts(home.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Laura"));
		// These counts come from Laura's seed data on the test server.
		assertTrue(screen, screen.contains("2 upcoming flights"));
		assertTrue(screen, screen.contains("2 new messages"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(home);
		assertEquals("laura", prefs.getString("user", null));
		// Only the password's md5 is saved, never the plain text.
		assertEquals(WithingsAPI.md5("laura2012"), prefs.getString("pass_md5", null));

		// saved credentials log in again at start
		((WhileWairport) home.getApplication()).setUserLogin(null);
		// With the session cleared but the credentials saved, opening login goes straight to home.
		assertEquals(HomeActivity_.class.getName(), follow(openLogin()).getClass().getName());
	}

	@Test
	public void homeLeftBeforeItsDataCameShowsThemOnReturn() throws Exception {
		typeLogin("laura", "laura2012");
		// Home's intent is taken so the test can build home by hand.
		Intent next = nextStarted();
		final ActivityController<HomeActivity_> home;
		// Home is set up, paused and stopped while the server's lock is held; the data arrives
		// after that.
		synchronized (server) { // the server answers after the user has left home
			home = Robolectric.buildActivity(HomeActivity_.class, next).setup().pause().stop();
		}
		// Coming back to home must still show the data that arrived late.
		home.restart().resume();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return home.get().findViewById(R.id.progress_bar_layout).getVisibility() != android.view.View.VISIBLE;
			}
		});
		assertTrue(texts(home.get().getWindow().getDecorView()).contains("2 upcoming flights"));
	}

	@Test
	public void wrongPasswordShowsTheCodesAlert() throws Exception {
		typeLogin("laura", "wrong");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.login_dialog_invalid_username_or_password), alert());
	}

	@Test
	public void noServerGivesTheConnectionError() throws Exception {
		// The URL is kept so the finally block can restore it for later tests.
		String url = System.getProperty("whilewairport.server");
		System.setProperty("whilewairport.server", "http://127.0.0.1:1");
		try {
			typeLogin("laura", "laura2012");
			assertEquals(RuntimeEnvironment.getApplication().getString(R.string.common_error_connection), alert());
		} finally {
			System.setProperty("whilewairport.server", url);
		}
	}

	@Test
	public void laterOpensAnAnonymousHomeWhoseLoginOnlySectionsLeadBackToLogin() throws Exception {
		ActivityLogin login = openLogin();
		login.findViewById(R.id.bt_later).performClick();
		HomeActivity_ home = follow(login);
		assertFalse(((WhileWairport) home.getApplication()).isUserLogged());
		// Messages needs a login, so an anonymous user gets the not-logged screen instead.
		home.findViewById(R.id.home_messages).performClick();
		UserNotLoggedActivity_ notLogged = follow(home);
		assertTrue(texts(notLogged.getWindow().getDecorView()).contains(home.getString(R.string.home_tab_messages)));
		click(notLogged.getWindow().getDecorView(), home.getString(R.string.user_not_logged_login));
		assertEquals(ActivityLogin.class.getName(), follow(notLogged).getClass().getName());
	}

	@Test
	public void logoutEndsTheSessionAndClearsTheCredentials() throws Exception {
		final HomeActivity_ home = loginAsLaura();
		// When a user is logged in, this button logs out.
		home.findViewById(R.id.login_button).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !((WhileWairport) home.getApplication()).isUserLogged();
			}
		});
		assertNull(PreferenceManager.getDefaultSharedPreferences(home).getString("user", null));
		assertEquals(ActivityLogin.class.getName(), follow(home).getClass().getName());
		try {
			// After logout the API refuses with NOT_LOGGED.
			WithingsAPI.getInstance().getFutureFlights((WhileWairport) home.getApplication());
			fail("the session should be closed");
		} catch (NetworkConnetionException e) {
			assertEquals(NetworkConnetionException.NOT_LOGGED, e.getMessage());
		}
	}

	@Test
	public void homeShowsTheNearestAirportOfTheLocation() throws Exception {
		final HomeActivity_ home = loginAsLaura();
		// Madrid's coordinates; the nearest airport label should show MAD.
		Location madrid = new Location(LocationManager.NETWORK_PROVIDER);
		madrid.setLatitude(40.42);
		madrid.setLongitude(-3.70);
		madrid.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) home.getSystemService(Activity.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).simulateLocation(madrid);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) home.findViewById(R.id.home_near_label)).getText().toString().contains("MAD");
			}
		});
	}

	@Test
	public void anExpiredSessionIsRenewedByRelogin() throws Exception {
		HomeActivity_ home = loginAsLaura();
		WhileWairport app = (WhileWairport) home.getApplication();
		// The old session is lost, so calls give NOT_LOGGED until relogin() signs in again with
		// the saved credentials.
		newServer();
		try {
			WithingsAPI.getInstance().getFutureFlights(app);
			fail("sessions are lost with the server");
		} catch (NetworkConnetionException e) {
			assertEquals(NetworkConnetionException.NOT_LOGGED, e.getMessage());
		}
		assertTrue(app.relogin(home));
		// Laura's two flights, as counted on home.
		assertEquals(2, WithingsAPI.getInstance().getFutureFlights(app).size());
	}
}
