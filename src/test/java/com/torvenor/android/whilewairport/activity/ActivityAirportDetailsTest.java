package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.maps.MapView;
import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.server.ServerState;
import com.torvenor.android.whilewairport.server.WWServer;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;

/** An airport's details, more info, comments, board, tweets, check-in, people and taxis. */
public class ActivityAirportDetailsTest extends AppTestBase {

	static WhileWairport app() {
		return (WhileWairport) RuntimeEnvironment.getApplication();
	}

	/** Opens the airport's details with the extras the airports list sends (the list's airport, not its details). */
	static ActivityAirportDetails open(String iata) throws Exception {
		// Uses the list's own Airport objects, so the details get exactly what the list would
		// send. An IATA code that is not in the list fails the test.
		for (Airport a : WithingsAPI.getInstance().getAirports(app()))
			if (a.getIata().equals(iata))
				return launch(ActivityAirportDetails.class, new Intent(app(), ActivityAirportDetails.class)
						.putExtra("idAirport", a.getId()).putExtra("airport", a));
		throw new AssertionError(iata);
	}

	static ActivityAirportDetails openAsLaura(String iata) throws Exception {
		ActivityLoginTest.loginAsLaura();
		return open(iata);
	}

	static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	static void shows(Activity a, String text) {
		assertTrue(screen(a), screen(a).contains(text));
	}

	/** Shows the tab and waits for the rows of its list. */
	static ListActivity tab(ActivityAirportDetails d, int i) throws Exception {
		d.getTabHost().setCurrentTab(i);
		final ListActivity tab = (ListActivity) d.getCurrentActivity();
		// Waits for rows laid out in the view, not just for an adapter.
		waitUntil(() -> tab.getListView().getChildCount() > 0);
		return tab;
	}

	static <T extends Activity> T withRows(final T a) throws Exception {
		// The activity must be a ListActivity; any other type fails the cast.
		waitUntil(() -> ((ListActivity) a).getListView().getChildCount() > 0);
		return a;
	}

	/** The texts of every row of the list, shown or not. */
	static String rows(ListActivity a) {
		StringBuilder sb = new StringBuilder();
		// Builds each row from the adapter, so rows off screen are included. row() searches only
		// the rows on screen.
		for (int i = 0; i < a.getListAdapter().getCount(); i++)
			sb.append(texts(a.getListAdapter().getView(i, null, a.getListView())));
		return sb.toString();
	}

	static View row(ListActivity a, String text) {
		ListView lv = a.getListView();
		for (int i = 0; i < lv.getChildCount(); i++)
			if (texts(lv.getChildAt(i)).contains(text)) return lv.getChildAt(i);
		throw new AssertionError("no row shows " + text + " in\n" + screen(a));
	}

	static void clickRow(ListActivity a, String text) {
		View r = row(a, text);
		// The position comes from the row's view; the id is not used.
		a.getListView().performItemClick(r, a.getListView().getPositionForView(r), 0);
	}

	/** Waits for the alert with the message and presses its button. */
	static void answerAlert(final String message) throws Exception {
		waitUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Only an alert with this exact message counts. It must have a positive button.
			return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void moreInfoShowsTheAirportAndTheWayThere() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		assertTrue(screen(d), screen(d).startsWith("LHR\nLondon - London Heathrow\nCheck in\nMore info\n"));
		click(d.getWindow().getDecorView(), "More info");
		final MoreInfoAirport info = follow(d);
		waitUntil(() -> info.findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
		shows(info, "London - London Heathrow\n+44 844 335 1801\n"
				+ "Longford, Hounslow TW6, United Kingdom\nhttp://www.heathrowairport.com\n");
		TableLayout services = (TableLayout) info.findViewById(R.id.table_services);
		// The first row of the services table holds 6 entries.
		assertEquals(6, ((TableRow) services.getChildAt(0)).getChildCount());

		info.findViewById(R.id.moreinfo_link).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.parse("http://www.heathrowairport.com"), browser.getData());
		info.findViewById(R.id.moreinfo_map_bt).performClick();
		GoogleMapActivity map = follow(info);
		// The map is a web page inside the first child of the content. Its URL ends with the
		// airport's coordinates as the destination.
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) map.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("&daddr=51.47,-0.4543"));
	}

	@Test
	public void commentsByCategoryOneCommentAndANewOne() throws Exception {
		ActivityAirportDetails d = openAsLaura("CDG");
		ListActivity comments = tab(d, 2);
		shows(comments, "Add a comment\nGeneral\n(5 comments)\n");
		// All six categories, including those off screen.
		assertEquals("General\n(5 comments)\nShops\n(3 comments)\nTransport\n(5 comments)\nRestaurants\n(4 comments)\n"
				+ "Airlines\n(2 comments)\nOthers\n(2 comments)\n", rows(comments));

		clickRow(comments, "Transport");
		ActivityGroupDetail transport = withRows(follow(comments));
		assertTrue(screen(transport).startsWith("Transport\n"));
		assertEquals(5, transport.getListAdapter().getCount());
		row(transport, "The RER B takes you").performClick();
		CommentDetails one = follow(transport);
		shows(one, "Laura Gomez\n");
		shows(one, " ago\nAbout: Paris (CDG)\nThe RER B takes you to Gare du Nord in 35 minutes,"
				+ " but it is crowded at rush hour and has no room for big luggage, so take a taxi if you carry a lot.\n");

		click(comments.getWindow().getDecorView(), "Add a comment");
		AddComment add = follow(comments);
		add.findViewById(R.id.btadd_comment).performClick();
		answerAlert("The comment is empty.");
		((Spinner) add.findViewById(R.id.spinner)).setSelection(2);
		type(add, R.id.comment_content, "Night buses N140 and N143 run when the trains stop.");
		add.findViewById(R.id.btadd_comment).performClick();
		answerAlert("Your comment has been added.");
		assertTrue(add.isFinishing());
		// Hands the result back with the comment screen's own intent and result code, and no data.
		shadowOf(comments).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), null);
		waitUntil(() -> screen(comments).contains("Transport\n(6 comments)"));
		clickRow(comments, "Transport");
		// The newest comment comes first.
		assertTrue(screen(withRows(follow(comments))).startsWith("Transport\nLaura Gomez\nNight buses N140"));
	}

	@Test
	public void theBoardShowsDeparturesAndArrivals() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		ListActivity board = withRows((ListActivity) d.getCurrentActivity());
		// The board is tab 0, shown on opening.
		assertEquals(0, d.getTabHost().getCurrentTab());
		shows(board, "Time\nFlight\nDestination\nGate\nStatus\n10:30\nBA177\nNew York (JFK)\n5-B35\n");
		TextView late = (TextView) ((ViewGroup) row(board, "IB3163")).getChildAt(0);
		assertEquals("10:40", late.getText().toString());
		// This row's time is drawn in red.
		assertEquals(d.getResources().getColor(R.color.red), late.getCurrentTextColor());

		board.findViewById(R.id.table_board_bt_arrivals).performClick();
		shows(board, "Time\nFlight\nOrigin\nGate\nStatus\n");
		assertTrue(rows(board).startsWith("09:35\nIB3166\nMadrid (MAD)\n3-14\n"));
		assertEquals(3, board.getListAdapter().getCount());

		// back from another screen the board keeps one header
		new Instrumentation().callActivityOnPause(board);
		new Instrumentation().callActivityOnResume(board);
		waitUntil(() -> board.findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
		assertEquals(1, ((ViewGroup) board.findViewById(R.id.header)).getChildCount());
	}

	@Test
	public void detailsOpenedWithOnlyTheAirportsIdFetchIt() throws Exception {
		ActivityLoginTest.loginAsLaura();
		final ActivityAirportDetails d = launch(ActivityAirportDetails.class,
				new Intent(app(), ActivityAirportDetails.class).putExtra("idAirport", "3"));
		waitUntil(() -> d.getTabWidget().getTabCount() == 4);
		assertTrue(screen(d), screen(d).startsWith("LHR\nLondon - London Heathrow\nCheck in\nMore info\n"));
	}

	@Test
	public void aCommentRefusedAfterTheSessionIsRenewedIsNotReportedAdded() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		withRows((ListActivity) d.getCurrentActivity());
		ListActivity comments = tab(d, 2);
		newServer();
		click(comments.getWindow().getDecorView(), "Add a comment");
		AddComment add = follow(comments);
		type(add, R.id.comment_content, "   ");
		add.findViewById(R.id.btadd_comment).performClick();
		answerAlert(d.getString(R.string.common_error_connection));
	}

	/** The device's geocoder: finds an address for any place, and notes whether it was asked on the main thread. */
	@Implements(Geocoder.class)
	public static class Addresses {
		/**
		 * Static: the shadow sets it and the test reads it. It is not reset between tests.
		 */
		static boolean onMainThread;

		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			// Notes whether the lookup ran on the main thread; the test expects it never does.
			onMainThread = Looper.myLooper() == Looper.getMainLooper();
			Address a = new Address(java.util.Locale.UK);
			a.setAddressLine(0, "Longford");
			a.setAddressLine(1, "Hounslow TW6");
			List<Address> found = new ArrayList<Address>();
			found.add(a);
			return found;
		}
	}

	@Test
	@Config(shadows = Addresses.class)
	public void moreInfoFindsAMissingAddressAwayFromTheScreenAndTheMapStopsListening() throws Exception {
		// A copy of the stub data without LHR's address, served on the same port, so the app must
		// look the address up with the geocoder.
		Path data = Files.createTempDirectory("data");
		for (File f : new File("stubs/data").listFiles())
			Files.copy(f.toPath(), data.resolve(f.getName()));
		Path airports = data.resolve("airports.json");
		Files.write(airports, new String(Files.readAllBytes(airports), "UTF-8")
				.replace("Longford, Hounslow TW6, United Kingdom", "").getBytes("UTF-8"));
		int port = server.getPort();
		server.stop();
		server = new WWServer(data.toString());
		server.start(port);

		ActivityAirportDetails d = openAsLaura("LHR");
		click(d.getWindow().getDecorView(), "More info");
		final MoreInfoAirport info = follow(d);
		waitUntil(() -> info.findViewById(R.id.progress_bar_layout).getVisibility() == View.GONE);
		// The address is built from the geocoder's two lines.
		shows(info, "+44 844 335 1801\nLongford, Hounslow TW6\n");
		assertFalse(Addresses.onMainThread);

		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The count before the map opens: destroying the map must leave it unchanged.
		int listening = shadowOf(lm).getLocationUpdateListeners().size();
		info.findViewById(R.id.moreinfo_map_bt).performClick();
		Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Robolectric.buildActivity(GoogleMapActivity.class, map).setup().pause().stop().destroy();
		assertEquals(listening, shadowOf(lm).getLocationUpdateListeners().size());
	}

	@Test
	public void moreInfoOfAListedAirportWithoutTheServerSaysSo() throws Exception {
		TabActivity airports = ActivityAirportsTest.openTabs(ActivityLoginTest.loginAsLaura(), R.id.home_schedules);
		ListActivity all = (ListActivity) airports.getCurrentActivity();
		// Position 1, id 2.
		all.getListView().performItemClick(null, 1, 2);
		ActivityAirportDetails d = follow(all);
		// Stopped after the details have opened, so only the more info call fails.
		server.stop();
		click(d.getWindow().getDecorView(), "More info");
		// The more info screen still opens, and then reports that it has no data.
		assertTrue(follow(d) instanceof MoreInfoAirport);
		answerAlert(d.getString(R.string.airportdetails_no_more_info));
	}

	@Test
	public void tweetsAreGroupedWhenManyAndAGroupOpensItsTweets() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		// A handful of tweets are listed directly; CDG's 7 are grouped.
		shows(tab(d, 3), "londonloop\nHeathrow T5 is packed");

		d = open("CDG");
		ListActivity tweets = tab(d, 3);
		shows(d, "Tweets(7)");
		shows(tweets, "All\n(7 tweets)\n#WWCDG\n(4 tweets)\nNear the airport\n(6 tweets)\n"
				+ "About the airport\n(5 tweets)\n");
		clickRow(tweets, "Near the airport");
		ActivityGroupDetail near = withRows(follow(tweets));
		assertEquals(6, near.getListAdapter().getCount());
		assertTrue(screen(near).startsWith("Near the airport\nparisienne\nBoarding soon at CDG hall K"));
		assertFalse(screen(near).contains("businesstraveller"));
	}

	/** The device's geocoder: finds the places the test gives it. */
	@Implements(Geocoder.class)
	public static class Places {
		/**
		 * Static and shared: addresses added by a test stay for the rest of the run.
		 */
		static List<Address> found = new ArrayList<Address>();

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return found;
		}
	}

	@Test
	@Config(shadows = Places.class)
	public void checkingInIsStoredAndListsTheUserToOthers() throws Exception {
		// An extra network for the user, which adds a third choice to the check-in.
		ServerState.addNetwork(server, "laura", "12", "XING");
		ActivityAirportDetails d = openAsLaura("LHR");
		click(d.getWindow().getDecorView(), "Check in");
		CheckinActivity checkin = follow(d);
		// Every network the user has is offered; the ids of the checked ones are each sent with a
		// trailing comma.
		shows(checkin, "Publish on\nFacebook\nTwitter\nXing\n");
		type(checkin, R.id.msg_cheking, "Landing tomorrow, anyone going to Paddington?");

		checkin.findViewById(R.id.cb22_checkin).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Tomorrow's date puts the check-in in the server's "tomorrow" period, which is checked
		// further down.
		Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		ViewGroup dateTime = (ViewGroup) picker.findViewById(R.id.DateTimePicker);
		((DatePicker) dateTime.getChildAt(0)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH),
				tomorrow.get(Calendar.DAY_OF_MONTH));
		TimePicker time = (TimePicker) dateTime.getChildAt(1);
		// 10:05, later read back as " 10:05:00".
		time.setHour(10);
		time.setMinute(5);
		picker.findViewById(R.id.SetDateTime).performClick();

		Address paddington = new Address(java.util.Locale.UK);
		paddington.setAddressLine(0, "Paddington Station");
		paddington.setAddressLine(1, "London W2 1HB");
		paddington.setLatitude(51.5154);
		paddington.setLongitude(-0.1755);
		// The geocoder returns this one address. Picking it from the list shown on click places a
		// single marker on the map.
		Places.found.add(paddington);
		type(checkin, R.id.autocomplete_taxi_adds, "Paddington Station, London");
		checkin.findViewById(R.id.autocomplete_taxi_adds).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, ((MapView) checkin.findViewById(R.id.mapView)).getOverlays().size());

		checkin.findViewById(R.id.btChecking).performClick();
		answerAlert("You have checked in.");
		assertTrue(checkin.isFinishing());
		assertEquals("each checked network, whole", "1,2,12,", ServerState.lastCheckinNets(server));

		// a second check-in right after is refused (TIME_DELAY)
		click(d.getWindow().getDecorView(), "Check in");
		CheckinActivity again = follow(d);
		type(again, R.id.msg_cheking, "Again");
		again.findViewById(R.id.btChecking).performClick();
		answerAlert(d.getString(R.string.common_error_timeout));

		// peter, at the same airport, finds laura tomorrow with her taxi
		User peter = new User();
		peter.setUsername("peter");
		// Passwords are sent as their MD5 hash. Logging in as another user replaces the app's
		// session.
		peter.setPassword(WithingsAPI.md5("peter2012"));
		app().setUserLogin(WithingsAPI.getInstance().loginUser(peter, app()));
		// -1: no trip step. The periods come in the order tomorrow, then nextweek.
		List<Group> periods = WithingsAPI.getInstance().getNumTaxiAtAirport("3", -1, app());
		assertEquals("tomorrow", periods.get(0).getType());
		assertEquals("nextweek", periods.get(1).getType());
		Taxi laura = WithingsAPI.getInstance().getTaxiAtAirport((Airport) d.getIntent().getSerializableExtra("airport"),
				"tomorrow", null, false, app(), false).get(0);
		assertEquals("Paddington Station, London", laura.getDirection());
		assertEquals("51.5154", laura.getLatitude());
		assertTrue(laura.getUser().getArrival().endsWith(" 10:05:00"));
		ListActivity people = tab(open("LHR"), 1);
		shows(people, "1 contact coincides with you\nLaura Gomez\n");
		shows(people, "Marco Rossi\n");
	}

	@Test
	public void aPersonsDetailsShowTheTaxiMapAndTakeAMessage() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		ListActivity people = tab(d, 1);
		shows(d, "People (2)");
		row(people, "Peter Smith").performClick();
		CheckinDetails peter = follow(people);
		shows(peter, "Peter Smith\nWill arrive within ");
		shows(peter, " at London Heathrow (LHR) \nWants to share a taxi to Paddington Station, London\nShow map\nWrite a message to Peter Smith\n");
		click(peter.getWindow().getDecorView(), "Show map");
		MapView map = (MapView) peter.findViewById(R.id.map_checking_detail);
		assertEquals(View.VISIBLE, map.getVisibility());
		CheckinDetails.MapOverlay taxi = (CheckinDetails.MapOverlay) map.getOverlays().get(0);
		// Degrees times 10^6: 51.5154 gives 51515400 and -0.1755 gives -175500.
		assertEquals(51515400, taxi.p.getLatitudeE6());
		assertEquals(-175500, taxi.p.getLongitudeE6());

		click(peter.getWindow().getDecorView(), "Send");
		answerAlert("The message is empty.");
		type(peter, R.id.message_content, "Shall we share the taxi to Paddington?");
		click(peter.getWindow().getDecorView(), "Send");
		// The app shows this message in Spanish.
		answerAlert("Su mensaje ha sido enviado correctamente");
		// The latest sent message comes first: page 0 with 5 messages.
		MessageW sent = WithingsAPI.getInstance().getThreads("sent", 0, 5, app()).get(0);
		assertEquals("Message from laura", sent.getSubject());
		assertEquals("Shall we share the taxi to Paddington?", sent.getContent());
		assertEquals("peter", sent.getReceiver().getUsername());
	}

	@Test
	public void thePeopleWhoCoincideWithMyStepAreMarked() throws Exception {
		ActivityLoginTest.loginAsLaura();
		// as the steps of a trip open it: laura's arrival at LHR is step 6
		Intent intent = new Intent(app(), ActivityAirportDetails.class).putExtra("idAirport", "3").putExtra("idStep", 6)
				.putExtra("airport", WithingsAPI.getInstance().getAirportDetails("3", app()));
		ListActivity people = tab(launch(ActivityAirportDetails.class, intent), 1);
		TextView peter = (TextView) row(people, "Peter Smith").findViewById(R.id.dueTime);
		// People who coincide with the step are shown in dark green, the others in gray.
		assertEquals(people.getResources().getColor(R.color.darkergreen), peter.getCurrentTextColor());
		assertEquals(Color.GRAY, ((TextView) row(people, "Marco Rossi").findViewById(R.id.dueTime)).getCurrentTextColor());
		// Entry 1 is the coincidence group, holding 1 person.
		Group coincidence = WithingsAPI.getInstance().getNumTaxiAtAirport("3", 6, app()).get(1);
		assertEquals("coincidence", coincidence.getType());
		assertEquals(1, coincidence.getNum());
	}

	@Test
	public void anExpiredSessionIsRenewedOnTheseCalls() throws Exception {
		ActivityAirportDetails d = openAsLaura("LHR");
		ListActivity people = tab(d, 1);
		// The new server has no sessions, so the app's session no longer exists on the server.
		newServer();

		// adding a comment logs in again and sends it again
		ListActivity comments = tab(d, 2);
		click(comments.getWindow().getDecorView(), "Add a comment");
		AddComment add = follow(comments);
		type(add, R.id.comment_content, "Fast track is worth it at T5.");
		add.findViewById(R.id.btadd_comment).performClick();
		answerAlert("Your comment has been added.");
		assertEquals("Fast track is worth it at T5.", WithingsAPI.getInstance()
				.getAirportComments((Airport) d.getIntent().getSerializableExtra("airport"), "", app()).get(0).getComment());

		// the people tab's refresh logs in again too
		newServer();
		final User before = app().getUserLogin();
		shadowOf(people).clickMenuItem(ActivitiyID.AIRPORT_DETAIL_TAXI);
		// Compared by identity: logging in again puts a new user object in place.
		waitUntil(() -> app().getUserLogin() != before);
		assertEquals(2, WithingsAPI.getInstance().getNumTaxiAtAirport("3", -1, app()).get(0).getNum());
	}

	@Test
	public void refreshingThePeopleKeepsOneHeaderButton() throws Exception {
		ListActivity people = tab(openAsLaura("LHR"), 1);
		shadowOf(people).clickMenuItem(ActivitiyID.AIRPORT_DETAIL_TAXI);
		// Waits for the refresh task to finish, not for rows, since rows from the first load are
		// already shown.
		waitUntil(() -> ((AsyncTask<?, ?, ?>) ((AirportDetailsTaxi) people).mGetPeopleTaxi).getStatus() == AsyncTask.Status.FINISHED);
		// After the refresh there is still one header, at the top.
		assertTrue(screen(people), screen(people).startsWith("2 contacts coincide with you\nPeter Smith\n"));
	}
}
