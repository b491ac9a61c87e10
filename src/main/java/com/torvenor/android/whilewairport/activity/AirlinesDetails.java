/*
 * Hosts the detail screen for one airline, received as the serialized "airline" extra. It builds a
 * Comments tab and a Tweets tab, each an activity launched with the same airline in its extras,
 * sets the header to the airline name, and opens MoreInfoAirline from a button.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.whilewairport.model.Airline;

public class AirlinesDetails extends BaseTabActivity {
	
	private 		TabHost 		mTabHost;
	private 		Airline			mAirline;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState); 
	    
		setContentView(R.layout.tabwidget_airline_detail);  
		mTabHost = getTabHost();  
		
		// Requires the launching intent to carry a bundle with "airline". mAirline is used for the
		// tabs and the header, so without it onCreate cannot complete.
		mAirline = (Airline) getIntent().getExtras().getSerializable("airline");
		
		
		
		findViewById(R.id.bt_mas_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Bundle bundleAirport = new Bundle();
				bundleAirport.putSerializable("airline", mAirline);
				Intent moreInfoi = new Intent(AirlinesDetails.this, MoreInfoAirline.class);
				moreInfoi.putExtras(bundleAirport);
				startActivityForResult(moreInfoi, 33);
			}
		});
		
		 addTabs();
		
		((TextView) findViewById(R.id.header_title_screen)).setText(mAirline.getName());
	}
	
	/**
	 * Calls addTabs again, then selects index 1 and goes back to 0 so the first tab's content is
	 * shown afresh.
	 */
	public void fillData(){
		addTabs();
		
		//Alternamos los tabs para volver a mostrar el primero
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);
	}
	
	private void addTabs(){
		
		
        // Both tab intents share one bundle, so each tab activity receives the same Airline object
        // under "airline".
        Bundle bundleAirline = new Bundle();
        bundleAirline.putSerializable("airline", mAirline);
        setupTab("Comments", new Intent(this, AirlineDetailsComments.class).putExtras(bundleAirline), R.string.airportdetails_spec_comments, R.drawable.selector_adetails_comments);
        
        
        setupTab("Tweets", new Intent(this, AirlineDetailsTweets.class).putExtras(bundleAirline), R.string.airportdetails_spec_tweets, R.drawable.selector_adetails_tweets);
	}
	
	/**
	 * The tag names the tab inside the TabHost, and the intent's activity becomes that tab's
	 * content.
	 */
	private void setupTab(String tag, Intent intent, int title, int icon){  
		 View tabview = createTabView(mTabHost.getContext(), title,icon);  
		 TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		     
		 mTabHost.addTab(setContent);
	}  
	
	/**
	 * Inflates the shared tab indicator layout, using the icon as a background resource and the
	 * string resource as the label.
	 */
	private View createTabView(final Context context,final int text,final int icon) {
	
	          View view = LayoutInflater.from(context).inflate(R.layout.tabs_general_bg, null);
	
	          ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
	          iv.setBackgroundResource(icon);
	
	          TextView tv = (TextView) view.findViewById(R.id.tabsText);
	          tv.setText(text);
	          return view;
	 }
	
	public void showAlert(final String msg, final Context ctx) {
	      AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	      // The dialog cannot be cancelled with Back, and its only button does nothing beyond the
	      // dismissal the builder performs.
	      builder.setMessage(msg)
	               .setCancelable(false)
	               .setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
	                         public void onClick(DialogInterface dialog, int id) {
	                          }
	                     });
	
	      AlertDialog alert = builder.create();
	      alert.show();
	 }
}
