package com.torvenor.android.whilewairport.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvenor.android.whilewairport.AppTestBase;
import com.torvenor.android.whilewairport.premium.Consts;
import com.torvenor.android.whilewairport.premium.PremiumAccountActivity;
import com.torvenor.android.whilewairport.premium.PremiumManager;
import com.torvenor.android.whilewairport.premium.ResponseHandler;

public class PremiumAccountTest extends AppTestBase {

	/**
	 * ActivityHome is a tab host; its current activity is the first screen, which holds the
	 * premium row.
	 */
	static Activity openIni() {
		return launch(ActivityHome.class, new Intent(RuntimeEnvironment.getApplication(), ActivityHome.class))
				.getCurrentActivity();
	}

	/**
	 * Returns only once the buy button is enabled.
	 */
	static PremiumAccountActivity openPremium() throws Exception {
		Activity ini = openIni();
		click(ini.getWindow().getDecorView(), ini.getString(R.string.home_row_get_premium));
		final PremiumAccountActivity p = follow(ini);
		waitUntil(() -> p.findViewById(R.id.buy_premium_button).isEnabled());
		return p;
	}

	static boolean premium(Activity a) {
		return ((WhileWairport) a.getApplication()).isPremium(a);
	}

	@Test
	public void thePagesTurnAndBuyingLeavesTheUserUnpaid() throws Exception {
		final PremiumAccountActivity p = openPremium();
		assertTrue(texts(p.getWindow().getDecorView()).contains(p.getString(R.string.premium_purchase_1_text)));
		((ViewPager) p.findViewById(R.id.premium_view_pager)).setCurrentItem(2);
		waitUntil(() -> shadowOf(((ImageView) p.findViewById(R.id.selector_3)).getDrawable()).getCreatedFromResId() == R.drawable.selector_active);
		assertTrue(texts(p.getWindow().getDecorView()).contains(p.getString(R.string.premium_purchase_3_text)));

		click(p.getWindow().getDecorView(), p.getString(R.string.premium_purchase_button));
		waitUntil(() -> true); // runs the store's answer, posted to the main looper
		assertFalse(p.isFinishing());
		assertFalse(premium(p));
		// A purchase that was only started leaves nothing owned and no stored premium flag.
		assertTrue(new PremiumManager().getOwnedItems(p).isEmpty());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("ispremium", false));
		// adverts and the way to premium stay
		Activity ini = openIni();
		// One child in the banner means an advert is shown; a premium user's banner has none.
		assertEquals(1, ((ViewGroup) ini.findViewById(R.id.ad_banner)).getChildCount());
		assertEquals(View.VISIBLE, ini.findViewById(R.id.get_premium).getVisibility());
	}

	@Test
	public void aPurchaseTheStoreReportsIsRecordedAndMakesTheUserPremium() throws Exception {
		PremiumAccountActivity p = openPremium();
		// Delivers the store's PURCHASED answer for "premium" directly, without pressing buy.
		ResponseHandler.purchaseResponse(p, Consts.PurchaseState.PURCHASED, "premium", System.currentTimeMillis(), null);
		// Once a purchase is recorded, the screen closes itself.
		waitUntil(() -> p.isFinishing());
		assertTrue(new PremiumManager().getOwnedItems(p).contains("premium"));
		assertTrue(premium(p));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("ispremium", false));
		Activity ini = openIni();
		assertEquals(0, ((ViewGroup) ini.findViewById(R.id.ad_banner)).getChildCount());
		assertEquals(View.GONE, ini.findViewById(R.id.get_premium).getVisibility());
	}
}
