package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.helper.StorageHelper;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Version;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.providers.AirlinesContentProvider;
import com.torvenor.android.whilewairport.providers.AirportsContentProvider;

public class ActivityAirportsTest extends AppTestBase {

	/** Opens the tab screen behind the home button and waits until its first tab has listed what it has. */
	static TabActivity openTabs(HomeActivity_ home, int button) throws Exception {
		home.findViewById(button).performClick();
		TabActivity tabs = follow(home);
		// A null adapter means the first tab has not listed anything yet. Callers read rows
		// straight after this returns, so they rely on this wait.
		final ListActivity first = (ListActivity) tabs.getCurrentActivity();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return first.getListAdapter() != null;
			}
		});
		return tabs;
	}

	/** Types into the search box and waits until the drop-down offers the names expected, one a line. */
	static void type(ListActivity tab, String text, final String expected) throws Exception {
		final AutoCompleteTextView search = (AutoCompleteTextView) tab.findViewById(R.id.autoCompleteView);
		search.setText(text);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				String offers = "";
				// Column 1 of each suggestion row holds the shown name.
				for (int i = 0; i < search.getAdapter().getCount(); i++)
					offers += ((Cursor) search.getAdapter().getItem(i)).getString(1) + "\n";
				// An exact match, so order, extra entries and the trailing newline all count. A
				// drop-down that never matches keeps the wait going.
				return offers.equals(expected);
			}
		});
	}

	/** Picks the first entry of the search drop-down. */
	static void pickFirst(ListActivity tab) {
		AutoCompleteTextView search = (AutoCompleteTextView) tab.findViewById(R.id.autoCompleteView);
		// setListSelection has nothing to select until the drop-down is shown and the main looper
		// has run.
		search.showDropDown();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		search.setListSelection(0);
		search.performCompletion();
	}

	static Intent started() {
		// Only a peek, so a later follow() can still start this same intent.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	/** The device's position, as its GPS and network providers give it. */
	static void setLocation(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so the position is the same whichever one the app
		// reads.
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			// Without this the fix's time stays 0.
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).setProviderEnabled(provider, true);
			shadowOf(lm).simulateLocation(l);
		}
	}

	@Test
	public void withoutLocationAllAirportsAreListedSearchedAndOpened() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		TabActivity airports = openTabs(home, R.id.home_schedules);
		ActivityAirportsNear near = (ActivityAirportsNear) airports.getCurrentActivity();
		assertEquals(10, near.getListAdapter().getCount());
		assertTrue(texts(airports.getWindow().getDecorView()).contains("Amsterdam Schiphol\n"));

		// "bar" matches two names, in this order: Barcelona-El Prat, then Madrid-Barajas.
		type(near, "bar", "Barcelona-El Prat\nMadrid-Barajas\n");
		type(near, "jfk", "John F. Kennedy International\n");
		// Typing a search leaves the list itself at all 10 airports.
		assertEquals(10, near.getListAdapter().getCount());
		pickFirst(near);
		Intent details = started();
		assertEquals("7", details.getStringExtra("idAirport"));
		assertEquals("JFK", ((Airport) details.getSerializableExtra("airport")).getIata());
		// follow() starts the intent that started() only peeked at.
		assertEquals(ActivityAirportDetails.class.getName(), follow(near).getClass().getName());

		// Without a location, position 1 is Barcelona-El Prat.
		near.getListView().performItemClick(null, 1, 2);
		assertEquals("Barcelona-El Prat", ((Airport) started().getSerializableExtra("airport")).getName());
	}

	@Test
	public void withALocationTheNearTabListsTheNearestAirportFirst() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		// Central Madrid, set before the tabs open. The first row must then be MAD, 13 km away.
		setLocation(40.4168, -3.7038);
		TabActivity airports = openTabs(home, R.id.home_schedules);
		final ListActivity near = (ListActivity) airports.getCurrentActivity();
		assertEquals("MAD", ((Airport) near.getListAdapter().getItem(0)).getIata());
		assertTrue(texts(airports.getWindow().getDecorView()).contains("Madrid - Madrid-Barajas(MAD)\n13 km from here\n"));
		near.getListView().performItemClick(null, 0, 0);
		assertEquals("1", started().getStringExtra("idAirport"));

		// the device moves: the list is built again and shown for the new place
		setLocation(51.47, -0.4543);
		// The new list comes later, so the test waits for LHR on top instead of asserting at once.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return "LHR".equals(((Airport) near.getListAdapter().getItem(0)).getIata());
			}
		});
		assertTrue(texts(airports.getWindow().getDecorView()).contains("London - London Heathrow(LHR)\n"));
	}

	@Test
	public void nextAndFrequentTabsListTheUsersAirports() throws Exception {
		TabActivity airports = openTabs(ActivityLoginTest.loginAsLaura(), R.id.home_schedules);
		// Each tab is shown and waited on, so both lists are loaded before the tab labels and rows
		// are read.
		for (int tab = 1; tab <= 2; tab++) {
			airports.getTabHost().setCurrentTab(tab);
			final ListActivity list = (ListActivity) airports.getCurrentActivity();
			waitUntil(new Callable<Boolean>() {
				public Boolean call() {
					return list.getListAdapter() != null;
				}
			});
		}
		String screen = texts(airports.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Next (5)\nFrequent (2)\n"));
		assertTrue(screen, screen.contains("Madrid - Madrid-Barajas(MAD)\nVisited 4 times\nLondon - London Heathrow(LHR)\nVisited 2 times\n"));
		airports.getTabHost().setCurrentTab(1);
		ListAdapter next = ((ListActivity) airports.getCurrentActivity()).getListAdapter();
		String iatas = "";
		for (int i = 0; i < next.getCount(); i++) iatas += ((Airport) next.getItem(i)).getIata() + " ";
		// The Next tab keeps the order the user's trips give, not alphabetical order.
		assertEquals("MAD LHR BCN FRA JFK ", iatas);
	}

	@Test
	public void withoutLoginNextAndFrequentShowTheNotLoggedView() throws Exception {
		ActivityLogin login = launch(ActivityLogin.class, new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
		login.findViewById(R.id.bt_later).performClick();
		TabActivity airports = openTabs(follow(login), R.id.home_schedules);
		for (int tab = 1; tab <= 2; tab++) {
			airports.getTabHost().setCurrentTab(tab);
			String screen = texts(airports.getCurrentActivity().getWindow().getDecorView());
			assertTrue(screen, screen.startsWith(airports.getString(R.string.user_not_logged_body) + "\n" + airports.getString(R.string.user_not_logged_login) + "\n"));
		}
		// The current tab is still tab 2, the last one set in the loop.
		click(airports.getCurrentActivity().getWindow().getDecorView(), airports.getString(R.string.user_not_logged_login));
		assertEquals(ActivityLogin.class.getName(), follow(airports).getClass().getName());
	}

	static String nameOfRow1(Uri table) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, new String[] { "name" }, "_id = 1", null, null);
		// The table must hold a row with _id 1, or getString has no row to read.
		c.moveToFirst();
		String name = c.getString(0);
		c.close();
		return name;
	}

	@Test
	public void theLocalTablesAreRefilledWhenTheServersVersionChangesAndKeptOtherwise() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		WhileWairport app = (WhileWairport) home.getApplication();
		Version version = app.getUserLogin().getVersion();

		openTabs(home, R.id.home_schedules);
		assertEquals(version.getNum_airports(), StorageHelper.getAllAirportsCount(app));
		// Row 1 is overwritten with a marker. If it survives, the table was not refilled.
		StorageHelper.insertAirport(app, "1", "Kept", "Madrid", "MAD", "LEMD", "Spain");
		// Same version stamp, so the table is kept.
		openTabs(home, R.id.home_schedules);
		assertEquals("Kept", nameOfRow1(AirportsContentProvider.CONTENT_URI));
		// A new airport stamp makes the next opening refill the table and store the stamp in
		// preferences.
		version.setAirport_table_update("2012-06-01 10:00:00");
		openTabs(home, R.id.home_schedules);
		assertEquals("Madrid-Barajas", nameOfRow1(AirportsContentProvider.CONTENT_URI));
		assertEquals("2012-06-01 10:00:00", PreferenceManager.getDefaultSharedPreferences(app).getString("airports_table_update", null));

		openTabs(home, R.id.home_airlines);
		assertEquals(version.getNum_airlines(), StorageHelper.getAllAirlinesCount(app));
		StorageHelper.insertAirline(app, "1", "Kept", "Spain", "IB", "IBE");
		openTabs(home, R.id.home_airlines);
		assertEquals("Kept", nameOfRow1(AirlinesContentProvider.CONTENT_URI));
		version.setAirline_table_update("2012-06-01 10:00:00");
		// a download that fails leaves the new version to be fetched the next time
		String address = System.getProperty("whilewairport.server");
		// Nothing listens on port 1, so the download fails.
		System.setProperty("whilewairport.server", "http://127.0.0.1:1");
		openTabs(home, R.id.home_airlines);
		assertEquals("Kept", nameOfRow1(AirlinesContentProvider.CONTENT_URI));
		// Restores the server address, so the next opening downloads the new airlines.
		System.setProperty("whilewairport.server", address);
		openTabs(home, R.id.home_airlines);
		assertEquals("Iberia", nameOfRow1(AirlinesContentProvider.CONTENT_URI));

		// without a login (no Version) the tables are kept as they are
		app.setUserLogin(null);
		StorageHelper.insertAirport(app, "1", "Kept", "Madrid", "MAD", "LEMD", "Spain");
		StorageHelper.insertAirline(app, "1", "Kept", "Spain", "IB", "IBE");
		openTabs(home, R.id.home_schedules);
		openTabs(home, R.id.home_airlines);
		assertEquals("Kept", nameOfRow1(AirportsContentProvider.CONTENT_URI));
		assertEquals("Kept", nameOfRow1(AirlinesContentProvider.CONTENT_URI));
	}
}
