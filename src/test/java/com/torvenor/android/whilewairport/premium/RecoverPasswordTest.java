package com.torvenor.android.whilewairport.premium;

import static org.junit.Assert.*;

import org.junit.Test;

import android.widget.EditText;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.RecoverPasswordActivity;
import com.torvenor.android.whilewairport.server.ServerState;

public class RecoverPasswordTest extends AppTestBase {

	/**
	 * Fills in the user and the e-mail, submits, and returns the alert's text.
	 */
	static String recover(RecoverPasswordActivity rec, String user, String email) throws Exception {
		((EditText) rec.findViewById(R.id.usernameField)).setText(user);
		((EditText) rec.findViewById(R.id.emailField)).setText(email);
		rec.findViewById(R.id.btRecover).performClick();
		return alert();
	}

	@Test
	public void aKnownUserIsSentANewPasswordAnUnknownOneIsNot() throws Exception {
		ActivityLogin login = ActivityLoginTest.openLogin();
		click(login.getWindow().getDecorView(), login.getString(R.string.register_bt_remind_pass));
		RecoverPasswordActivity rec = follow(login);
		// Either field alone finds the user; an unknown name gives recover_error.
		assertEquals(rec.getString(R.string.recover_success), recover(rec, "laura", ""));
		assertEquals(rec.getString(R.string.recover_success), recover(rec, "", "peter@ww.example"));
		assertEquals(rec.getString(R.string.recover_error), recover(rec, "nobody", ""));

		// the mail's new password logs in, the old one no more
		String[] mail = ServerState.lastMail(server);
		assertEquals("peter@ww.example", mail[0]);
		// Peter's old password is refused now.
		ActivityLoginTest.typeLogin("peter", "peter2012");
		assertEquals(rec.getString(R.string.login_dialog_invalid_username_or_password), alert());
		assertEquals(HomeActivity_.class, follow(ActivityLoginTest.typeLogin("peter", mail[1])).getClass());
	}
}
