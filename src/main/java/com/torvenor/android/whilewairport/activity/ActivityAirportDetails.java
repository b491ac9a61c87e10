/*
 * Shows one airport's details as four tabs: Board, People, Comments and Tweets. The airport comes
 * either from the launching intent or, when it is missing, from a network fetch in DetailsTask.
 * That fetch fills mAirportDetails and then rebuilds the header and tabs through setUI and
 * fillTabs. Each tab's activity gets the same bundle carrying the airport, step and id. A More
 * info button opens a separate screen with the airport, and non-premium users see an advert
 * banner.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.AdvertManager;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;

public class ActivityAirportDetails extends BaseTabActivity implements
		AdWhirlLayout.AdWhirlInterface {
	/**
	 * Static, so it holds whichever TabHost was assigned most recently across all instances of
	 * this activity.
	 */
	private static TabHost mTabHost;

	private String mIdAirport;
	private DetailsTask mDetailsTask;
	private Airport mAirportDetails;
	private int mStep;
	private Button mButtonMoreInfo;
	private LinearLayout lyHeader;
	private WhileWairport mMyApp;
	private Context mCtx;
	private LinearLayout mLayoutAd;
	private final String TAG = "torvenor-" + ActivityAirportDetails.class
			.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabwidget_airport_detail);

		mTabHost = getTabHost();

		Bundle extras = getIntent().getExtras();

		mIdAirport = extras.getString("idAirport");

		if (extras.containsKey("airport"))
			mAirportDetails = (Airport) extras.getSerializable("airport");

		// getInt returns 0 when the key is absent, so a missing step and an explicit 0 both become
		// -1.
		int step = extras.getInt("idStep");

		mStep = step == 0 ? -1 : step;

		setUI();

		// The header stays hidden until fillTabs has an airport to show, because the fetch path
		// has no data yet at this point.
		lyHeader.setVisibility(View.GONE);

		mButtonMoreInfo.setOnClickListener(btMoreInfoListener);

		mLayoutAd = (LinearLayout) findViewById(R.id.ad_banner);

		mMyApp = (WhileWairport) getApplicationContext();
		mCtx = this;

		// If the caller passed a serialized airport, no network call is made. ActivityAirportsFrec
		// does this from its list.
		if (mAirportDetails == null) {
			mDetailsTask = new DetailsTask(this);
			mDetailsTask.execute();
		} else
			fillTabs();

	}

	@Override
	protected void onResume() {
		// Runs on every resume, so the banner is requested again each time the screen returns to
		// the foreground.
		if (!mMyApp.isPremium(getApplicationContext()))
			AdvertManager.getInstance().loadAdvert(mLayoutAd, this);
		super.onResume();
	}

	private void setUI() {
		lyHeader = (LinearLayout) findViewById(R.id.header_checkin);
		mButtonMoreInfo = (Button) findViewById(R.id.bt_more_info);

		TextView tvTitle = (TextView) findViewById(R.id.header_title_screen);
		// On the fetch path this is null at first. onPostExecute calls setUI again once the
		// details have arrived.
		if (mAirportDetails != null)
			tvTitle.setText(mAirportDetails.getIata());
	}

	private void fillTabs() {
		addTabs();

		((TextView) findViewById(R.id.text_checkin))
				.setText(mAirportDetails.getCity() + " - "
						+ mAirportDetails.getName());

		lyHeader.setVisibility(View.VISIBLE);

		// Selecting tabs 3, 2 and 1 in turn makes the TabHost build each of those tabs' content,
		// and leaves People (index 1) shown. Premium users are then moved to Board (index 0),
		// which is never pre-selected otherwise.
		mTabHost.setCurrentTab(3);
		mTabHost.setCurrentTab(2);
		mTabHost.setCurrentTab(1);

		// Si es premium, primera tab seleccionada
		boolean isPremium = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("ispremium", false);
		if (isPremium)
			mTabHost.setCurrentTab(0);
	}

	private int fillData() {
		// Returns 0 on success and 1 on a network error, the same codes DetailsTask uses.
		int status = 0;
		try {
			mAirportDetails = WithingsAPI.getInstance().getAirportDetails(
					mIdAirport, mMyApp);
		} catch (NetworkConnetionException e) {
			WWLog.i(TAG, e.getMessage());
			// Only the NOT_LOGGED message triggers a relogin. Other network errors just report
			// status 1.
			if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED))
				mMyApp.relogin(this);
			status = 1;
		}
		return status;
	}

	@Override
	public void finish() {
		// cancel(true) stops onPostExecute from running, so a closed screen never builds tabs or
		// shows the error toast.
		if (mDetailsTask != null)
			mDetailsTask.cancel(true);
		super.finish();
	}

	private void addTabs() {
		// Clearing first keeps a second fillTabs call from adding duplicate tabs.
		mTabHost.clearAllTabs();

		Bundle bundleAirport = new Bundle();
		// A single bundle is shared by all four intents. The tab indices follow the order added
		// below: Board 0, People 1, Comments 2, Tweets 3.
		bundleAirport.putSerializable("airport", mAirportDetails);
		bundleAirport.putInt("idStep", mStep);
		bundleAirport.putString("airport_id", mIdAirport);

		bundleAirport.putString("nameAirport", mAirportDetails.getName());

		setupTab(
				"Board",
				new Intent(this, com.torvenor.android.whilewairport.premium.AirportDetailsTimeBoard.class)
						.putExtras(bundleAirport),
				R.string.airportdetails_spec_board,
				R.drawable.selector_home_board);

		setupTab("People", new Intent(this, AirportDetailsTaxi_.class)
				.putExtras(bundleAirport),
				R.string.airportdetails_spec_people,
				R.drawable.selector_adetails_people);
		setupTab("Comments", new Intent(this, AirportDetailsComments.class)
				.putExtras(bundleAirport),
				R.string.airportdetails_spec_comments,
				R.drawable.selector_adetails_comments);
		setupTab("Tweets", new Intent(this, AirportDetailsTweets.class)
				.putExtras(bundleAirport), R.string.airportdetails_spec_tweets,
				R.drawable.selector_adetails_tweets);
	}

	private void setupTab(final String tag, final Intent intent,
			final int rstring, final int ricon) {
		View tabview = createTabView(mTabHost.getContext(), rstring, ricon);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
				.setContent(intent);
		mTabHost.addTab(setContent);
	}

	private View createTabView(final Context context, int text, int icon) {
		// The layout is inflated with no parent, so TabHost sizes the view when it adds it as the
		// indicator.
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_general_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
		iv.setBackgroundResource(icon);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	private class DetailsTask extends AsyncTask<Void, Void, Integer> {
		private Context context;
		private ProgressDialog dialog;

		public DetailsTask(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is only created when a fetch will really happen. That keeps dialog null
			// otherwise, and onPostExecute checks for null before dismissing.
			if (!isCancelled() && mAirportDetails == null) {
				dialog = new ProgressDialog(context);
				dialog.setMessage(getResources().getString(
						R.string.common_getting_data));
				dialog.show();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			int status = 0;
			if (!isCancelled()) {
				if (mAirportDetails == null) {
					try {
						mAirportDetails = WithingsAPI.getInstance()
								.getAirportDetails(mIdAirport, mMyApp);
					} catch (NetworkConnetionException e) {
						e.printStackTrace();
						status = 1;
					}
				}
			} else
				status = 1;
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			WWLog.i(TAG, "Resultado" + result);
			// Status 0 builds the screen. Status 1 shows an error toast and closes the activity,
			// so the user never sees an empty tab host.
			switch (result) {
				case 0:
					setUI();
					fillTabs();
					break;
				case 1:
					Toast.makeText(mCtx,
							getResources().getString(
									R.string.common_error_adapter),
									Toast.LENGTH_LONG).show();
					finish();
					break;
			}
			if (dialog != null)
				dialog.dismiss();
			getTabWidget().setVisibility(View.VISIBLE);
		}
	}

	private View.OnClickListener btMoreInfoListener = new View.OnClickListener() {

		public void onClick(View v) {
			Bundle bundleAirport = new Bundle();
			bundleAirport.putSerializable("airport", mAirportDetails);
			Intent moreInfoi = new Intent(ActivityAirportDetails.this,
					MoreInfoAirport.class);
			moreInfoi.putExtras(bundleAirport);
			// The request code is 33, and this class defines no onActivityResult of its own to
			// handle it.
			startActivityForResult(moreInfoi, 33);
		}
	};

	public void adWhirlGeneric() {
	}
}
