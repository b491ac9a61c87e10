/*
 * Builds a test screen that places an AdWhirl banner and a centred text label into the layout's
 * advertlayout container, and logs every ad callback it receives. onCreate inflates the layout,
 * stores the container and wrap-content params, then calls loadAdWhirl. The AdMob path in
 * loadAdMob uses the same stored container and params.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * Implements both ad callback interfaces so the activity can register itself as the listener on
 * the AdWhirl layout and on an AdMob view.
 */
public class ActivityEmpty extends Activity implements AdWhirlLayout.AdWhirlInterface, AdListener{
	private static String TAG = "ActivityEmpty";

	/**
	 * Set in onCreate; loadAdMob adds its view here, so it must not run before onCreate.
	 */
	private LinearLayout mLayout;
	private LinearLayout.LayoutParams mLayoutParams;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		 /* Setup view */
		setContentView(R.layout.main_advert_test);
        mLayout = (LinearLayout) findViewById(R.id.advertlayout);
        mLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        mLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        loadAdWhirl();
	}
	
	/**
	 * Creates a banner AdView, adds it to mLayout with the stored wrap-content params, registers
	 * this activity for its callbacks, then builds a request with a test device and loads it.
	 */
	private void loadAdMob(){
		// Create the adView
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
        
        mLayout.addView(adView, mLayoutParams);
        adView.setAdListener(this);
        // Initiate a generic request to load it with an ad:
        
		AdRequest adRequest = new AdRequest();
	adRequest.addTestDevice("YOUR_TEST_DEVICE_ID");
	adView.loadAd(adRequest);	
      
        adView.loadAd(adRequest);
	}
	
	private void loadAdWhirl(){
		// 1000*60*5 = 300000 ms, so a downloaded AdWhirl configuration is kept for five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		AdWhirlTargeting.setTestMode(true);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_SDK_KEY");
		adWhirlLayout.setAdWhirlInterface(this);
		
		TextView textInView = new TextView(this);
		
		// This one params object, with its CENTER_HORIZONTAL rule, is passed for both views added
		// below.
		RelativeLayout.LayoutParams textInViewParam = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		adWhirlLayout.setAdWhirlInterface(this);
		
		textInViewParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		textInView.setText("Below AdWhirlLayout");
		
		// Looks up the same container that onCreate stored in mLayout.
		LinearLayout layout = (LinearLayout)findViewById(R.id.advertlayout);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);

		// The ad layout is added before the label, so the label follows it in the container.
		layout.addView(adWhirlLayout,textInViewParam);
		layout.addView(textInView,textInViewParam);
		layout.invalidate();
	}
	
	/**
	 * AdWhirl generic callback; it only logs.
	 */
	@Override
	public void adWhirlGeneric() {
		WWLog.i(TAG, "adWhirlGeneric");
		
	}

	/****************************
	 * Implementation of AdMob Interface
	 */
	@Override
	public void onDismissScreen(Ad arg0) {
		// Each AdMob callback here only logs its event name joined with the Ad's string form.
		WWLog.i(TAG, "onDismissScreen"+arg0);	
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// Only the Ad is logged; the error code in arg1 is not.
		WWLog.i(TAG, "onFailedToReceiveAd"+arg0);	
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		WWLog.i(TAG, "onLeaveApplication"+arg0);	
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		WWLog.i(TAG, "onPresentScreen"+arg0);	
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		WWLog.i(TAG, "onReceiveAd"+arg0);	
		
	}

	
	
	
}
