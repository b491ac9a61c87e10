// Stand-in for the old AdMob SDK (com.google.ads): an empty banner view, no network.
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
	}

	public void loadAd(AdRequest request) {
	}
}
