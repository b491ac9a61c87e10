package com.torvenor.android.whilewairport.manager;

import android.app.Activity;
import android.widget.LinearLayout;

import com.adwhirl.AdWhirlLayout;

/**
 * Shows the advert banner (only for users without premium account).
 */
public class AdvertManager {

	private static final String ADWHIRL_SDK_KEY = "YOUR_ADWHIRL_SDK_KEY";

	private static AdvertManager INSTANCE = null;

	private AdvertManager() {
	}

	public synchronized static AdvertManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new AdvertManager();
		}
		return INSTANCE;
	}

	public void loadAdvert(LinearLayout bannerLayout, Activity activity) {
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(activity, ADWHIRL_SDK_KEY);
		if (activity instanceof AdWhirlLayout.AdWhirlInterface) {
			adWhirlLayout.setAdWhirlInterface((AdWhirlLayout.AdWhirlInterface) activity);
		}
		// onResume callers load it again: one banner only
		bannerLayout.removeAllViews();
		bannerLayout.addView(adWhirlLayout);
	}
}
