package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.premium.ActivityLogin;

public class HomeHelpTest extends AppTestBase {

	/**
	 * Every text in the window, joined into one string.
	 */
	static String screen(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/**
	 * i runs from 0 to 4, one for each help page; any other value throws.
	 */
	static String[] page(Activity a, int i) {
		int[] ids = { R.array.faq_screen_1, R.array.faq_screen_2, R.array.faq_screen_3, R.array.faq_screen_4, R.array.faq_screen_5 };
		return a.getResources().getStringArray(ids[i]);
	}

	@Test
	public void theHelpPagesTurnAndTheTermsAndPrivacyShowTheirTexts() throws Exception {
		ActivityLogin login = launch(ActivityLogin.class, new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class));
		login.findViewById(R.id.bt_later).performClick();
		HomeActivity_ home = follow(login);

		home.findViewById(R.id.home_help).performClick();
		HomeHelp help = follow(home);
		// Page 0 shows first, and each later page is reached with one "next".
		for (int i = 0; i < 5; i++) {
			if (i > 0) help.findViewById(R.id.bt_next).performClick();
			// The whole screen text is the failure message.
			for (String text : page(help, i)) assertTrue(screen(help), screen(help).contains(text));
		}
		// On the fifth and last page, "next" is disabled.
		assertFalse(help.findViewById(R.id.bt_next).isEnabled());
		help.findViewById(R.id.bt_back).performClick();
		// One "back" from the last page returns to the fourth page.
		assertTrue(screen(help).contains(page(help, 3)[0]));

		home.findViewById(R.id.home_terms).performClick();
		String terms = screen(follow(home));
		assertTrue(terms, terms.contains(home.getString(R.string.home_row_tos)) && terms.contains(home.getString(R.string.tos_screen_content)));
		home.findViewById(R.id.home_privacy).performClick();
		String privacy = screen(follow(home));
		assertTrue(privacy, privacy.contains(home.getString(R.string.home_row_policy)) && privacy.contains(home.getString(R.string.privacy_policy)));
	}
}
