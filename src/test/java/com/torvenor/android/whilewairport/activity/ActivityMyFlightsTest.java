package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.server.ServerState;

public class ActivityMyFlightsTest extends AppTestBase {

	static ActivityMyFlights_ openMyFlights(HomeActivity_ home) throws Exception {
		home.findViewById(R.id.home_my_flights).performClick();
		ActivityMyFlights_ flights = follow(home);
		// The list is only awaited when logged in. "BCN → JFK" is the last trip, so all rows are
		// in once it shows.
		if (((WhileWairport) home.getApplication()).isUserLogged())
			waitUntil(() -> texts(flights.getListView()).contains("BCN → JFK"));
		return flights;
	}

	static ActivityTripDetails openTrip(ListView lv, int i) throws Exception {
		lv.performItemClick(lv.getChildAt(i), i, i);
		ActivityTripDetails trip = follow(null);
		// The trip screen's tabs are built after it starts. Callers use the current activity right
		// away.
		waitUntil(() -> trip.getCurrentActivity() != null);
		return trip;
	}

	/** Taps the step row that shows the text (the row takes the tap, not its label); last: the last such row. */
	static <T extends Activity> T tap(Activity steps, String text, boolean last) throws Exception {
		ArrayList<View> found = new ArrayList<View>();
		steps.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(last ? found.size() - 1 : 0).getParent()).performClick();
		return follow(steps);
	}

	static String day(int fromToday) {
		// Days are counted in UTC, so the expected dates follow the UTC day the test runs on.
		return LocalDate.now(ZoneOffset.UTC).plusDays(fromToday).toString();
	}

	@Test
	public void myFlightsListTheTripsWhoseStepsOpenTheirScreens() throws Exception {
		ActivityMyFlights_ flights = openMyFlights(ActivityLoginTest.loginAsLaura());
		String screen = texts(flights.getWindow().getDecorView());
		assertTrue(screen, screen.contains("My flights\nRefresh\nMAD ↔ LHR\n\nGoing: " + day(2) + "\nReturn: " + day(6) + "\n"));
		assertFalse(screen, screen.contains("no upcoming flights"));

		ActivityTripDetails trip = openTrip(flights.getListView(), 0);
		Activity going = trip.getCurrentActivity();
		String steps = texts(trip.getWindow().getDecorView());
		assertTrue(steps, steps.startsWith("MAD - LHR\nGoing\nReturn\nDeparture to LHR at 08:15\n"));
		assertTrue(steps, steps.contains("Madrid(MAD)\n") && steps.contains("Iberia\nArrival at LHR at 09:35\n"));
		assertTrue(steps, steps.contains("London(LHR)\n"));

		ActivityAirportDetails airport = tap(going, "Madrid(MAD)", false);
		// The Madrid row of the going leg is step 5.
		assertEquals(5, airport.getIntent().getIntExtra("idStep", -1));
		assertTrue(texts(airport.getWindow().getDecorView()).contains("Madrid-Barajas"));
		AirlinesDetails airline = tap(going, "Iberia", false);
		assertTrue(texts(airline.getWindow().getDecorView()).contains("Iberia"));

		trip.getTabHost().setCurrentTab(1);
		// The Return tab loads on its own, so its text is waited for before asserting.
		waitUntil(() -> texts(trip.getWindow().getDecorView()).contains("British Airways\nArrival at MAD at 20:25\n"));
		assertTrue(texts(trip.getWindow().getDecorView()).startsWith("LHR - MAD\nGoing\nReturn\nDeparture to MAD at 17:05\n"));
	}

	@Test
	public void aStepsCoincidingRowListsThePeopleAtItsAirport() throws Exception {
		ActivityTripDetails trip = openTrip(openMyFlights(ActivityLoginTest.loginAsLaura()).getListView(), 0);
		// Both legs' rows can say "coinciding with you". The last match here is step 6.
		AirportDetailsTaxi_ people = tap(trip.getCurrentActivity(), "coinciding with you", true);
		assertEquals(6, people.getIntent().getIntExtra("idStep", -1));
		assertTrue(people.getIntent().getBooleanExtra("showCoincidences", false));
		waitUntil(() -> texts(people.getListView()).contains("Marco Rossi"));
	}

	@Test
	public void aOneWayTripWithAStopoverAndThenNoTrips() throws Exception {
		ActivityMyFlights_ flights = openMyFlights(ActivityLoginTest.loginAsLaura());
		String screen = texts(flights.getListView());
		assertTrue(screen, screen.endsWith("BCN → JFK\nWith layovers\nGoing: " + day(15) + "\n\n"));

		ActivityTripDetails trip = openTrip(flights.getListView(), 1);
		// A one-way trip has no Return tab, so the tab bar is hidden.
		assertEquals(View.GONE, trip.getTabWidget().getVisibility());
		String steps = texts(trip.getWindow().getDecorView());
		assertTrue(steps, steps.startsWith("BCN - JFK\nDeparture to FRA at 11:00\n"));
		assertTrue(steps, steps.contains("Departure to JFK at 14:45\n") && steps.contains("Frankfurt(FRA)\n"));
		assertTrue(steps, steps.contains("Arrival at JFK at 22:55\n"));

		try {
			ServerState.dropTrips(server, "laura");
			flights.findViewById(R.id.button_option).performClick();
			while (appWorking()) Thread.sleep(20);
			// the rows stay tappable until the new list is shown
			flights.getListView().performItemClick(flights.getListView().getChildAt(0), 0, 0);
			waitUntil(() -> texts(flights.getWindow().getDecorView()).contains("You have no upcoming flights."));
		} finally {
			// Replaces the server whose trips were dropped, so later tests start with laura's
			// trips again.
			newServer();
		}
	}

	@Test
	public void notLoggedItAsksToLogInAndAnExpiredSessionLogsInAgain() throws Exception {
		ActivityLogin login = launch(ActivityLogin.class, new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
		login.findViewById(R.id.bt_later).performClick();
		ActivityMyFlights_ flights = openMyFlights(follow(login));
		assertTrue(texts(flights.getWindow().getDecorView()).contains("You need to log in to use this section."));
		click(flights.getWindow().getDecorView(), "Log in");
		assertEquals(ActivityLogin.class, follow(flights).getClass());

		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		newServer(); // sessions are lost with the server
		// Counting starts after the login, so only requests made while opening My flights are
		// checked.
		watchUiThread();
		openMyFlights(home);
		assertEquals("requests from the UI thread", 0, onUiThread);
	}
}
