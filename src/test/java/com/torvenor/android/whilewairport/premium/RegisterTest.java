package com.torvenor.android.whilewairport.premium;

import static org.junit.Assert.*;

import org.junit.Test;

import android.widget.EditText;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.activity.ActivityRegister;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

public class RegisterTest extends AppTestBase {

	/**
	 * The fields are name, e-mail, password and confirmation, in that order; fewer than four
	 * throws.
	 */
	static String register(ActivityRegister reg, String... fields) throws Exception {
		int[] ids = { R.id.tbName, R.id.tbEmail, R.id.tbPass, R.id.tbConfirmPass };
		for (int i = 0; i < ids.length; i++) ((EditText) reg.findViewById(ids[i])).setText(fields[i]);
		reg.findViewById(R.id.btRegister).performClick();
		return alert();
	}

	static ActivityRegister openRegister() throws Exception {
		ActivityLogin login = ActivityLoginTest.openLogin();
		click(login.getWindow().getDecorView(), login.getString(R.string.login_bt_register));
		return follow(login);
	}

	@Test
	public void aNewUserRegistersThenLogsIn() throws Exception {
		ActivityRegister reg = openRegister();
		assertEquals(reg.getString(R.string.register_register_ok), register(reg, "jorge", "jorge@mail.example", "jorge2012", "jorge2012"));
		HomeActivity_ home = follow(ActivityLoginTest.typeLogin("jorge", "jorge2012"));
		assertEquals("jorge", ((WhileWairport) home.getApplication()).getUserLogin().getUsername());
		waitUntil(() -> "jorge".equals(((TextView) home.findViewById(R.id.user_name)).getText().toString()));
	}

	@Test
	public void theServersValidationErrorsComeBackAsTheCodesMessages() throws Exception {
		ActivityRegister reg = openRegister();
		// Each case differs from a valid registration in one field: a taken name, a malformed
		// e-mail, Laura's e-mail, a short password, a mismatched confirmation, and an empty
		// e-mail.
		assertEquals(reg.getString(R.string.register_error_user), register(reg, "laura", "new@mail.example", "secret", "secret"));
		assertEquals(reg.getString(R.string.register_error_email), register(reg, "newone", "not-an-email", "secret", "secret"));
		assertEquals(reg.getString(R.string.common_error_email_already_in_use_by_another_person),
				register(reg, "newone", "laura@ww.example", "secret", "secret"));
		assertEquals(reg.getString(R.string.register_error_pass), register(reg, "newone", "new@mail.example", "abc", "abc"));
		assertEquals(reg.getString(R.string.register_miss_match_pass), register(reg, "newone", "new@mail.example", "secret", "other"));
		assertEquals(reg.getString(R.string.common_complet_fields), register(reg, "newone", "", "secret", "secret"));

		// what the screen never sends: a wrong confirmation and the terms not accepted
		User u = new User();
		u.setUsername("newone");
		u.addEmail("new@mail.example");
		u.setPassword("secret");
		u.setPassword_confirm("other");
		u.setAccept_tos(true);
		assertRefused("PASSWORD_CONFIRMATION_ERROR", u);
		u.setPassword_confirm("secret");
		u.setAccept_tos(false);
		assertRefused("ACCEPT_TOS_ERROR", u);
	}

	/**
	 * registerUser must throw NetworkConnetionException with the server's code as its message.
	 */
	private static void assertRefused(String code, User u) {
		try {
			WithingsAPI.getInstance().registerUser(u, null, "en");
			fail(code);
		} catch (NetworkConnetionException e) {
			assertEquals(code, e.getMessage());
		}
	}
}
