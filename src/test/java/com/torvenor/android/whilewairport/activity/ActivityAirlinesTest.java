package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.EditText;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;

public class ActivityAirlinesTest extends AppTestBase {

	/**
	 * A null adapter means the list has not loaded yet.
	 */
	static void waitForList(final ListActivity list) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return list.getListAdapter() != null;
			}
		});
	}

	/** Laura's airline screen, its list of all airlines loaded. */
	static TabActivity openAirlines() throws Exception {
		return ActivityAirportsTest.openTabs(ActivityLoginTest.loginAsLaura(), R.id.home_airlines);
	}

	/** The details of the airline in the given row of all airlines, with its comments loaded. */
	static AirlinesDetails openDetails(int row) throws Exception {
		ListActivity all = (ListActivity) openAirlines().getCurrentActivity();
		// No view is passed; the row serves as both the position and the id.
		all.getListView().performItemClick(null, row, row);
		AirlinesDetails details = follow(all);
		// The details open on their comments tab.
		waitForList((ListActivity) details.getCurrentActivity());
		return details;
	}

	@Test
	public void allAirlinesAreListedSearchedAndOpened() throws Exception {
		TabActivity airlines = openAirlines();
		ListActivity all = (ListActivity) airlines.getCurrentActivity();
		// Eight airlines in the server's data, listed alphabetically.
		assertEquals(8, all.getListAdapter().getCount());
		assertTrue(texts(airlines.getWindow().getDecorView()).contains("Air France\nAlitalia\nBritish Airways\n"));

		// The search matches more than names: neither "baw" nor "spain" appears in the names it
		// finds.
		ActivityAirportsTest.type(all, "baw", "British Airways\n");
		ActivityAirportsTest.type(all, "spain", "Iberia\nVueling\n");
		ActivityAirportsTest.pickFirst(all);
		AirlinesDetails details = follow(all);
		assertEquals("IB", ((Airline) details.getIntent().getSerializableExtra("airline")).getIata());
		assertTrue(texts(details.getWindow().getDecorView()).startsWith("Iberia\n"));
	}

	@Test
	public void theNextTabListsTheAirlinesOfTheUsersTrips() throws Exception {
		TabActivity airlines = openAirlines();
		airlines.getTabHost().setCurrentTab(1);
		waitForList((ListActivity) airlines.getCurrentActivity());
		assertTrue(texts(airlines.getWindow().getDecorView()).contains("Next(3)\n"));
		String screen = texts(airlines.getCurrentActivity().getWindow().getDecorView());
		// (?s) lets each .+ span the other lines of a row, so only the order of the three airlines
		// is fixed.
		assertTrue(screen, screen.matches("(?s)Iberia\n.+\nBritish Airways\n.+\nLufthansa\n.+"));
	}

	@Test
	public void theFrequentTabListsTheUsersAirportsAsItOpens() throws Exception {
		TabActivity airlines = openAirlines();
		airlines.getTabHost().setCurrentTab(2);
		ListActivity frec = (ListActivity) airlines.getCurrentActivity();
		waitForList(frec);
		String screen = texts(airlines.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Frecuentes (2)\n"));
		assertTrue(screen, screen.contains("Madrid - Madrid-Barajas(MAD)\nVisited 4 times\n"));
		// The progress bar is hidden once the list has loaded.
		assertEquals(android.view.View.GONE, frec.findViewById(R.id.progress_bar_layout).getVisibility());
	}

	@Test
	public void airlineCommentsAreReadAndAdded() throws Exception {
		AirlinesDetails details = openDetails(3);
		final AirlineDetailsComments comments = (AirlineDetailsComments) details.getCurrentActivity();
		String screen = texts(details.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Luggage arrived quickly at Madrid."));
		assertTrue(screen, screen.contains("On time and a friendly crew on the Madrid to London flight."));
		assertEquals(2, comments.getListAdapter().getCount());

		click(comments.getWindow().getDecorView(), comments.getString(R.string.addcomment_bt_add));
		AddCommentAirline add = follow(comments);
		add.findViewById(R.id.btadd_comment).performClick();
		// An empty comment is refused before anything is sent.
		assertEquals(add.getString(R.string.addcomment_error_comment_empty), alert());
		((EditText) add.findViewById(R.id.comment_content)).setText("Good legroom on the A321.");
		add.findViewById(R.id.btadd_comment).performClick();
		assertEquals(add.getString(R.string.addcomment_added_ok), alert());
		assertTrue(add.isFinishing());
		// A finished activity's result is not delivered by itself here, so the test hands the
		// result of the comment screen back to the list that started it.
		Intent request = shadowOf(comments).peekNextStartedActivityForResult().intent;
		shadowOf(comments).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The list reloads in the background: the 2 earlier comments plus the new one make 3.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getListAdapter().getCount() == 3;
			}
		});
		assertTrue(texts(details.getWindow().getDecorView()).contains("Good legroom on the A321."));

		// the session has expired: the app logs in again and sends again, and the server's refusal is shown
		newServer();
		click(comments.getWindow().getDecorView(), comments.getString(R.string.addcomment_bt_add));
		add = follow(comments);
		((EditText) add.findViewById(R.id.comment_content)).setText(" ");
		add.findViewById(R.id.btadd_comment).performClick();
		assertEquals(add.getString(R.string.common_error_connection), alert());
	}

	@Test
	public void airlineTweetsAndMoreInfo() throws Exception {
		AirlinesDetails details = openDetails(3);
		details.getTabHost().setCurrentTab(1);
		waitForList((ListActivity) details.getCurrentActivity());
		String screen = texts(details.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Tweets (1)\n"));
		assertTrue(screen, screen.contains("Iberia crew were super friendly on the Madrid to London run #WWIberia"));

		details.findViewById(R.id.bt_mas_info).performClick();
		MoreInfoAirline more = follow(details);
		// More info loads in the background and hides the progress bar when done.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return more.findViewById(R.id.progress_bar_layout).getVisibility() != android.view.View.VISIBLE;
			}
		});
		screen = texts(more.getWindow().getDecorView());
		assertTrue(screen, screen.contains("Iberia\nwww.iberia.com\n+34 901 111 500\n"));
		more.findViewById(R.id.moreinfo_link).performClick();
		// The link opens the site with the scheme added.
		assertEquals("http://www.iberia.com", shadowOf(more).getNextStartedActivity().getDataString());
		more.findViewById(R.id.moreinfo_phone_bt).performClick();
		// The number is dialled as shown, spaces kept.
		assertEquals("tel:+34 901 111 500", shadowOf(more).getNextStartedActivity().getDataString());

		// without the server there is no more info, and the screen says so
		System.setProperty("whilewairport.server", "http://127.0.0.1:1");
		details.findViewById(R.id.bt_mas_info).performClick();
		MoreInfoAirline offline = follow(details);
		assertEquals(offline.getString(R.string.airlinedetail_no_more_info), alert());
		// The screen closes itself after the alert.
		assertTrue(offline.isFinishing());
	}
}
