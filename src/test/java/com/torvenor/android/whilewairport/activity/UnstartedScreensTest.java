package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.view.ViewGroup;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.premium.ActivityLoginTest;

public class UnstartedScreensTest extends AppTestBase {

	/**
	 * Launches the class with an explicit intent.
	 */
	static <T extends android.app.Activity> T open(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	@Test
	public void eachOpensWithItsLayout() throws Exception {
		ActivityHome home = open(ActivityHome.class);
		// Five tabs, starting on ActivityIni_.
		assertEquals(5, home.getTabHost().getTabWidget().getTabCount());
		assertTrue(home.getCurrentActivity() instanceof ActivityIni_);
		assertTrue(texts(home.getWindow().getDecorView()).contains(home.getString(R.string.home_row_help)));

		ActivityEmpty empty = open(ActivityEmpty.class);
		assertEquals(2, ((ViewGroup) empty.findViewById(R.id.advertlayout)).getChildCount());

		// its board is the hard-coded ALC, which the server does not know
		ActivityTest test = open(ActivityTest.class);
		assertTrue(texts(test.getWindow().getDecorView()).contains("HORA"));
		assertEquals(test.getString(R.string.common_error_unexpected), alert());

		// Laura is logged in first so the log-out screen has a session to end; opening that screen
		// is enough to end it.
		WhileWairport app = (WhileWairport) ActivityLoginTest.loginAsLaura().getApplication();
		open(ActivityLogOut.class);
		assertFalse(app.isUserLogged());
	}
}
