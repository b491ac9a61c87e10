package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

/**
 * Contacts screens against the test server, with the phone's contacts served by PhoneBook instead
 * of the device.
 */
public class ContactsTest extends AppTestBase {

	/** The phone's contacts: {id, name, e-mail}, by name. */
	public static class PhoneBook extends ContentProvider {
		/**
		 * Each row is {id, name, e-mail}. It is static so phoneBook() can fill it before the
		 * provider is registered, and it stays empty until a test fills it.
		 */
		static String[][] people = {};

		public boolean onCreate() {
			return true;
		}

		/**
		 * Email.CONTENT_URI gives {contact id, e-mail} only for the contact whose id equals
		 * args[0]. Any other uri lists every contact as {id, name}. Selection and sort are
		 * ignored, so rows come in the order given to phoneBook().
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			boolean emails = uri.equals(Email.CONTENT_URI);
			MatrixCursor c = new MatrixCursor(emails ? new String[] { Email.CONTACT_ID, Email.DATA }
					: new String[] { Contacts._ID, Contacts.DISPLAY_NAME });
			for (String[] p : people)
				if (!emails || p[0].equals(args[0])) c.addRow(new Object[] { p[0], emails ? p[2] : p[1] });
			return c;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Fills the phone's contacts: name, e-mail, name, e-mail... */
	static void phoneBook(String... people) {
		// Names and e-mails must come in pairs: with an odd count the last name has no e-mail, and
		// the loop throws.
		PhoneBook.people = new String[people.length / 2][];
		// Ids are the even argument indexes as strings, so three people get "0", "2" and "4".
		for (int i = 0; i < people.length; i += 2)
			PhoneBook.people[i / 2] = new String[] { String.valueOf(i), people[i], people[i + 1] };
		// Registered under the contacts authority so the app's contact queries reach PhoneBook.
		// This must come after people is set.
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
	}

	/**
	 * The phone book is filled before launch, so the agenda tab reads these people.
	 */
	static ContactsTabActivity openContacts(String... people) {
		phoneBook(people);
		return launch(ContactsTabActivity.class, new Intent(RuntimeEnvironment.getApplication(), ContactsTabActivity.class));
	}

	/** The list row showing the name, once the list shows it. */
	static View row(final Activity a, final String name) throws Exception {
		// An array, so the anonymous Callable can hand the found view back.
		final View[] found = new View[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = (ListView) a.findViewById(android.R.id.list);
				// Only the rows currently laid out are searched, and a later match overwrites an
				// earlier one.
				for (int i = 0; i < list.getChildCount(); i++)
					if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.nameUser)).getText()))
						found[0] = list.getChildAt(i);
				return found[0] != null;
			}
		});
		return found[0];
	}

	/**
	 * Waits until the child with this id is visible inside the row.
	 */
	static void waitShown(final View row, final int id) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return row.findViewById(id).getVisibility() == View.VISIBLE;
			}
		});
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void contactsListSocialContactsAndThePhoneAgendaWhereARegisteredOneOpensAndAnotherIsInvited() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		phoneBook("Julia Weber", "julia.weber@mail.example", "Peter Smith", "peter@ww.example", "Sam Lee", "sam.lee@mail.example");
		home.findViewById(R.id.home_my_contacts).performClick();
		ContactsTabActivity tabs = follow(home);

		SocialContacts social = (SocialContacts) tabs.getCurrentActivity();
		// Each row() call waits, so all four names must show in the social tab.
		for (String name : new String[] { "peter", "marco", "Julia Weber", "Tom Baker" }) row(social, name);

		// Tab 1 is the phone agenda.
		tabs.getTabHost().setCurrentTab(1);
		final PhoneContacts agenda = (PhoneContacts) tabs.getCurrentActivity();
		// Peter's e-mail belongs to a registered user, so his row gets the icon; Julia's row gets
		// the invite button, and Sam's row never does.
		View peter = row(agenda, "Peter Smith");
		waitShown(peter, R.id.ww_icon);
		final View julia = row(agenda, "Julia Weber");
		waitShown(julia, R.id.bt2invite);
		assertEquals(View.GONE, row(agenda, "Sam Lee").findViewById(R.id.bt2invite).getVisibility());

		click(julia, "Invite");
		waitShown(julia, R.id.tv_invited);
		assertEquals("Invited", text(julia, R.id.tv_invited));

		// refresh: the phone's e-mails are written to the agenda file and uploaded
		agenda.findViewById(R.id.button_option).performClick();
		final WhileWairport app = (WhileWairport) agenda.getApplication();
		// When the server's FILE list holds all three e-mails, the upload has finished.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return WithingsAPI.getInstance().getContactListByType("FILE", "ALL", app).size() == 3;
			}
		});
		// The file holds one line: the e-mails, comma-separated, in phone-book order.
		assertEquals("julia.weber@mail.example,peter@ww.example,sam.lee@mail.example",
				new Scanner(new File(agenda.getFilesDir(), "agenda.csv")).nextLine());
		// the list set again after the upload still shows the invitation
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row(agenda, "Julia Weber") != julia;
			}
		});
		waitShown(row(agenda, "Julia Weber"), R.id.tv_invited);

		peter.performClick();
		CheckinDetails details = follow(agenda);
		assertEquals("peter", ((User) details.getIntent().getSerializableExtra("user")).getUsername());
		// The default is true, so a missing extra fails the assertion.
		assertFalse(details.getIntent().getBooleanExtra("from_airport", true));
	}

	@Test
	public void theServerMatchesTheAgendaWithUsersInvitationsAndCoincidingPeriods() throws Exception {
		WhileWairport app = logIn("peter@ww.example");
		File csv = File.createTempFile("agenda", ".csv");
		// This is the agenda Peter uploads: Laura, Anne and Sam.
		new FileOutputStream(csv).write("laura@ww.example,anne.hill@mail.example,sam.lee@mail.example".getBytes());
		assertTrue(WithingsAPI.getInstance().uploadAgenda(csv, app));
		// Anne is invited through the API with the id the server gave her in the FILE list.
		WithingsAPI.getInstance().sendInvitation(WithingsAPI.getInstance().getContactListByType("FILE", "ALL", app)
				.get("anne.hill@mail.example").getId2invite(), app);

		ContactsTabActivity tabs = openContacts("Anne Hill", "anne.hill@mail.example", "Laura Gomez", "laura@ww.example",
				"Sam Lee", "sam.lee@mail.example");
		SocialContacts social = (SocialContacts) tabs.getCurrentActivity();
		assertEquals("Next week", text(row(social, "laura"), R.id.info));
		assertEquals("Not a While W Airport user", text(row(social, "Anne Hill"), R.id.info));

		// the agenda opens while the server cannot be reached: the code's alert, and a refresh fetches the matches
		System.setProperty("whilewairport.server", "http://127.0.0.1:1");
		tabs.getTabHost().setCurrentTab(1);
		final PhoneContacts agenda = (PhoneContacts) tabs.getCurrentActivity();
		assertEquals("Could not connect to the server. Please check your connection.", alert());
		// The URL points back at the test server before the refresh.
		System.setProperty("whilewairport.server", "http://127.0.0.1:" + server.getPort());
		final View laura = row(agenda, "Laura Gomez");
		agenda.findViewById(R.id.button_option).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row(agenda, "Laura Gomez") != laura;
			}
		});
		waitShown(row(agenda, "Laura Gomez"), R.id.ww_icon);
		waitShown(row(agenda, "Anne Hill"), R.id.tv_invited);
		View sam = row(agenda, "Sam Lee");
		waitShown(sam, R.id.bt2invite);

		// an invitation that cannot reach the server gives the button back
		server.stop();
		click(sam, "Invite");
		while (appWorking()) Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, sam.findViewById(R.id.bt2invite).getVisibility());
		assertEquals(View.GONE, sam.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void anExpiredSessionIsRenewedOffTheUiThread() throws Exception {
		HomeActivity_ home = ActivityLoginTest.loginAsLaura();
		// Laura's session is lost, so the first tab has to renew it.
		newServer(); // sessions are lost with the server
		// onUiThread must still be 0 after both renewals.
		watchUiThread();
		phoneBook("Peter Smith", "peter@ww.example");
		home.findViewById(R.id.home_my_contacts).performClick();
		ContactsTabActivity tabs = follow(home);
		row(tabs.getCurrentActivity(), "marco");
		tabs.getTabHost().setCurrentTab(1);
		final Activity agenda = tabs.getCurrentActivity();
		final View peter = row(agenda, "Peter Smith");
		waitShown(peter, R.id.ww_icon);
		// The session is lost a second time, so the upload must renew it as well.
		newServer();
		agenda.findViewById(R.id.button_option).performClick(); // the agenda's upload
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return row(agenda, "Peter Smith") != peter;
			}
		});
		assertEquals(0, onUiThread);
	}

	@Test
	public void withoutContactsBothTabsShowTheCodesHints() throws Exception {
		logIn("new@mail.example");
		ContactsTabActivity tabs = openContacts();
		waitText(tabs, "You have no social network contacts yet.");
		tabs.getTabHost().setCurrentTab(1);
		waitText(tabs, "You have no contacts yet.");
	}

	/** Signs in through a social network with the e-mail (a new user when nobody has it). */
	static WhileWairport logIn(String email) throws Exception {
		WhileWairport app = (WhileWairport) RuntimeEnvironment.getApplication();
		app.setUserLogin(WithingsAPI.getInstance().loginRpx("facebook", "{'profile':{'email':'" + email + "'}}", app, "en"));
		return app;
	}

	/**
	 * Waits until any text in the window contains the hint.
	 */
	static void waitText(final Activity a, final String text) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return texts(a.getWindow().getDecorView()).contains(text);
			}
		});
	}
}
