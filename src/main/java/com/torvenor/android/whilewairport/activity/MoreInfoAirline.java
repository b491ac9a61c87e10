/*
 * Shows details for one airline passed in the launching intent. The title comes at once from the
 * passed object, then a background task replaces that object with details fetched from the web
 * API. The result fills the link, phone and image views, or, when it is null or has neither phone
 * nor link, a dialog closes the screen. The task reference is cleared when it finishes and
 * cancelled in onDestroy.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;

public class MoreInfoAirline extends BaseActivity {

	private static final String TAG = "torvenor-MoreInfoAirport";

	/**
	 * Starts as the intent's airline, whose id drives the request; the task overwrites it with the
	 * fetched details, or with null on a network error.
	 */
	private Airline mAirline;
	
	/**
	 * Kept so onDestroy can cancel a running fetch; onPostExecute sets it back to null.
	 */
	private GetInfoTask infoTask;

	protected ImageButton mPhoneBt;
	/** We define our application context so we can access Objects Global */
	private WhileWairport wwApp;
	
	private LinearLayout progressBarLayout;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wwApp = (WhileWairport) getApplicationContext();
		setContentView(R.layout.more_info_airline);
		// The "airline" extra must be present; before the fetch only its name and id are read.
		mAirline = (Airline)getIntent().getExtras().getSerializable("airline");
		TextView tv_title = (TextView) findViewById(R.id.more_info_airport);
		tv_title.setText(mAirline.getName());
		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
		infoTask = new GetInfoTask();
		infoTask.execute();
	}

	protected void onDestroy() {
		super.onDestroy();
		// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no views are
		// touched after the activity is destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
		}
	}

	/**
	 * This class is in charge of making the call to get the details of the
	 * airline
	 */
	private class GetInfoTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected Void doInBackground(Void... arg0) {			
			try {
				String airlineID = mAirline.getId();
				mAirline = WithingsAPI.getInstance().getAirlineDetails(airlineID, wwApp);
			} catch (NetworkConnetionException e) {
				e.printStackTrace();
				mAirline = null;
				if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
					wwApp.relogin(MoreInfoAirline.this);
				}
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressBarLayout != null) {
				progressBarLayout.setVisibility(View.GONE);
			}
			if (mAirline != null
					&& (!(mAirline.getPhone().equals("")) || !(mAirline
							.getLink().equals("")))) {
				
				// We grab the image view to display the airline image
				ImageView imgView = (ImageView) findViewById(R.id.moreinfo_image_airline);
				// We set up the image
				ImageManager imgManager = new ImageManager(false);
				// We set our drawable manager for this image
				imgManager.fetchDrawableOnThread(mAirline.getImageURL(), imgView, null, getResources().getDisplayMetrics(), false);
				if (mAirline.getLink() != null && !(mAirline.getLink().equals(""))) {
					TextView tv = (TextView) findViewById(R.id.moreinfo_link);
					tv.setText(mAirline.getLink());
					tv.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							String url = mAirline.getLink();
							try {
								if (!url.startsWith("http://") && !url.startsWith("https://")) {
									url = "http://" + url;
								}
								Intent browserIntent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
								startActivity(browserIntent);
							} catch (ActivityNotFoundException e) {
								WWLog.i(TAG, e.toString());
							}
						}
					});
				}
				if (mAirline.getPhone() != null && !(mAirline.getPhone().equals(""))) {
					TextView tv = (TextView) findViewById(R.id.moreinfo_phone);
					tv.setText(mAirline.getPhone());
					findViewById(R.id.moreinfo_phone_bt).setOnClickListener(
					            new View.OnClickListener() {
					              public void onClick(View v) {
						        	// The text "null" counts as no number, so no call is started;
						        	// ACTION_CALL dials directly rather than opening the dialer.
						        	if (!(mAirline.getPhone().equals("null"))) {
					            	  final Intent intent = new Intent(Intent.ACTION_CALL, 
					            			                      Uri.parse("tel:"+mAirline.getPhone()));
					            	  startActivity(intent);
						        	}
					              }
					            });	
				}
				else findViewById(R.id.moreinfo_boxphone).setVisibility(View.GONE);

			} 
			else {
				showDialog();
			}
			// After this, onDestroy finds no task to cancel.
			infoTask = null;
		}

		private void showDialog() {
			// No dialog is built once the activity is finishing.
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MoreInfoAirline.this);
				builder.setMessage(
						getString(R.string.airlinedetail_no_more_info))
						.setCancelable(true)
						.setPositiveButton(
								getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									// Both OK and cancel finish the activity, so the screen never
									// stays open without details.
									public void onClick(DialogInterface dialog, int id) {
										MoreInfoAirline.this.finish();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										MoreInfoAirline.this.finish();										
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
