package com.torvenor.android.whilewairport.premium;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;

public class SocialSignInTest extends AppTestBase {

	/** Types the texts, in order, into the EditTexts under the view. */
	static int type(View v, String[] texts, int i) {
		// Returns the index of the next unused text. EditTexts are filled depth first, in child
		// order, and fewer texts than fields throws ArrayIndexOutOfBoundsException.
		if (v instanceof EditText) ((EditText) v).setText(texts[i++]);
		if (v instanceof ViewGroup)
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) i = type(((ViewGroup) v).getChildAt(c), texts, i);
		return i;
	}

	/**
	 * Fills the social dialog's fields with provider, name and e-mail in layout order and presses
	 * its positive button. The caller follows the returned login.
	 */
	static ActivityLogin signIn(String... providerNameEmail) {
		ActivityLogin login = ActivityLoginTest.openLogin();
		click(login.getWindow().getDecorView(), login.getString(R.string.login_connect_social));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		type(dialog.getWindow().getDecorView(), providerNameEmail, 0);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return login;
	}

	static void checkSignedIn(HomeActivity_ home, String user) throws Exception {
		WhileWairport app = (WhileWairport) home.getApplication();
		assertEquals(user, app.getUserLogin().getUsername());
		// the saved credentials log in again
		app.setUserLogin(null);
		assertTrue(app.relogin(home));
		assertEquals(user, app.getUserLogin().getUsername());
	}

	@Test
	public void aProfileWithAnEmailOpensHome() throws Exception {
		checkSignedIn(follow(signIn("google", "sofia", "sofia@mail.example")), "sofia");
	}

	@Test
	public void aProfileWithoutEmailIsAskedForOneThenOpensHome() throws Exception {
		final ActivityLogin login = signIn("facebook", "tomas", "");
		// Waits until the latest dialog is the mail dialog, because until then the sign-in dialog
		// is the latest.
		waitUntil(() -> login.getString(R.string.login_provide_mail_title).equals(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		View mail = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		type(mail, new String[] { "tomas@mail.example", "tomas@mail.example" }, 0);
		mail.findViewById(R.id.button_ok).performClick();
		checkSignedIn(follow(login), "tomas");
	}
}
