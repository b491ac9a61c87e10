/*
 * Loads one trip by the idTrip intent extra and shows its outbound and return legs as tabs, each
 * hosting ActivityStepDetails. DetailsTask runs fillData in the background; fillData stores the
 * trip in mTripDetail and returns a result code. onPostExecute then either builds the tabs through
 * addTabs and hides the progress bar, or shows an alert whose OK button calls finish. A network
 * error sets mTryAgain, which makes onResume start a fresh task, and menu item 24 also restarts
 * loading. The tab strip is left visible only when both legs exist.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.model.Trip;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;

public class ActivityTripDetails extends BaseTabActivity {

	private TabHost mTabHost;
	private Context mCtx;
	private int mSelectedTab;

	private int mIdTrip;
	private WhileWairport mMyApp;
	private boolean mTryAgain = false;
	private String TAG = "ActivityTripDetails";
	private DetailsTask mDetailsTask;
	private LinearLayout progressBarLayout;
	private Trip mTripDetail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabwidget_trip_detail);
		mMyApp = (WhileWairport) getApplicationContext();
		mTabHost = getTabHost();
		// The strip stays hidden from the start; addTabs shows it only when adding a return tab,
		// and hides it again if either leg is null.
		getTabWidget().setVisibility(View.GONE);
		// getExtras must not be null here; if the key is missing, getInt returns 0 and that id is
		// requested.
		mIdTrip = this.getIntent().getExtras().getInt("idTrip");
		mDetailsTask = new DetailsTask();
		mDetailsTask.execute();
		mCtx = this;
		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// mTryAgain is true only after a failed fillData, so every resume retries until a load
		// succeeds.
		if (mTryAgain) {
			mDetailsTask = new DetailsTask();
			mDetailsTask.execute();
		}
	}

	public void finish() {
		// cancel(true) may interrupt the worker thread when a load is still running; the task
		// field is set in onCreate before finish can be reached.
		mDetailsTask.cancel(true);
		super.finish();
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		// Selecting the item with id 24 starts a new load; the event is still passed to the
		// superclass afterward.
		case 24:
			mDetailsTask = new DetailsTask();
			mDetailsTask.execute();
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	private int fillData() {
		// Result codes: 0 means success, 1 means a NetworkConnetionException, and 3 means a null
		// trip; fillData returns no other value.
		int result = 0;
		try {
			// The flag is cleared before the call, so one successful retry stops onResume from
			// retrying again.
			mTryAgain = false;
			mTripDetail = WithingsAPI.getInstance().getTripDetails(mIdTrip,
					mMyApp);
			if (mTripDetail == null) {
				result = 3;
			}
		} catch (NetworkConnetionException e) {
			e.printStackTrace();
			// A NOT_LOGGED error triggers relogin here on the worker thread, but the result is
			// still 1, so the connection alert appears and the next resume retries.
			if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(this);
			}
			mTryAgain = true;
			result = 1;
		}
		return result;
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		((TextView) findViewById(R.id.header_title_screen)).setText(title);
	}

	private void addTabs() {

		// One intent is reused for both tabs; the trip id travels under the idAeropuerto key and
		// the leg under the step key.
		Intent intent = new Intent(this, ActivityStepDetails.class);
		Bundle bundle = new Bundle();
		bundle.putInt("idAeropuerto", mIdTrip);
		intent.putExtras(bundle);
		this.getTabWidget().setVisibility(View.GONE);
		if (mTripDetail.getGoing() != null) {
			Bundle bundleGoing = new Bundle();
			bundleGoing.putSerializable("step", mTripDetail.getGoing());
			// putExtras merges into the intent's existing extras, so a later step value replaces
			// the earlier one on the same object.
			intent.putExtras(bundleGoing);

			setupTab("Go flight", intent, R.string.myfdetail_goflight,
					R.drawable.selector_going_tdetails);
		}
		if (mTripDetail.getBack() != null) {
			// Copying the intent before changing step keeps the outbound tab's intent holding the
			// outbound leg.
			intent = new Intent(intent);
			Bundle bundleReturn = new Bundle();
			bundleReturn.putSerializable("step", mTripDetail.getBack());
			intent.putExtras(bundleReturn);

			setupTab("Back flight", intent, R.string.myfdetail_backflight,
					R.drawable.selector_back_tdetails);
			this.getTabWidget().setVisibility(View.VISIBLE);
		}

		if (mTripDetail.getGoing() != null && !mTripDetail.getGoing().isEmpty()) {
			int numSteps = mTripDetail.getGoing().size();
			// The last outbound step's UTC leaving time decides the tab; the isEmpty check above
			// keeps numSteps - 1 from being -1.
			String leaving = mTripDetail.getGoing().get(numSteps - 1)
					.getUTC_leaving_date();
			boolean isOldStep = false;
			try {
				isOldStep = WWTimeUtils.getInstance().olderThanCurrentTime(leaving);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (isOldStep) {
				// Once the last outbound departure is in the past, index 1, the return tab, is
				// selected.
				mSelectedTab = 1;
				mTabHost.setCurrentTab(mSelectedTab);
			}
		}
		if (mTripDetail.getGoing() == null || mTripDetail.getBack() == null) {
			getTabWidget().setVisibility(View.GONE);
		}
	}

	private void setupTab(final String tag, final Intent intent,
			int textResource, int imageResource) {
		// Obtenemos el elemento que setea la imagen y el texto
		View tabview = createTabView(mTabHost.getContext(), textResource,
				imageResource);
		// Creamos el tab
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag)
				.setIndicator(tabview).setContent(intent);
		// Añadimos el tab con sus caractrísticas
		mTabHost.addTab(setContent);
	}

	private View createTabView(final Context context, int tab, int img) {
		final View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_general_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
		iv.setBackgroundResource(img);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		// tab is a string resource id, so setText(int) looks up the text.
		tv.setText(tab);
		return view;
	}

	/**
	 * This method shows a dialog window
	 * 
	 * @param msg
	 *            The message that will appear in the alert
	 * @param ctx
	 *            The context from where we launch
	 */
	public void showAlert(String msg, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msg)
				.setCancelable(false)
				.setPositiveButton(ctx.getString(R.string.common_bt_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private class DetailsTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected Integer doInBackground(Void... params) {

			// mTripDetail is written on the worker thread and read by addTabs in onPostExecute on
			// the UI thread.
			return fillData();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				// The progress bar is hidden only after the tabs are added; the task has no
				// onPreExecute, so the bar is visible from the layout until then.
				ActivityTripDetails.this.addTabs();
				ActivityTripDetails.this.progressBarLayout
						.setVisibility(View.GONE); 
				break;
			case 1:
				ActivityTripDetails.this.showAlert(ActivityTripDetails.this
						.getResources().getString(
								R.string.common_error_connection),
						ActivityTripDetails.this.mCtx);
				ActivityTripDetails.this.progressBarLayout
						.setVisibility(View.GONE); 
				break;
			case 2:

				if (ActivityTripDetails.this
						.mMyApp
						.relogin(ActivityTripDetails.this)) {
					ActivityTripDetails.this.mDetailsTask = new DetailsTask();
					mDetailsTask.execute();
				}
				break;
			case 3:
				ActivityTripDetails.this.showAlert(ActivityTripDetails.this
						.getResources()
						.getString(R.string.common_error_unexpected),
						ActivityTripDetails.this.mCtx);
				ActivityTripDetails.this.progressBarLayout
						.setVisibility(View.GONE); 
				break;

			}
		}

	}

}
