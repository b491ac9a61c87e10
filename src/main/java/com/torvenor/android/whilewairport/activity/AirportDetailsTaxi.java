/*
 * Lists the people at an airport, or groups of them, as a tab of a TabActivity, with layout and
 * view binding done by AndroidAnnotations. Once views are bound, the empty view is set to a
 * loading or not-logged stub, and for logged-in users GetPeopleTaxi starts. The refresh menu item
 * starts it again. getData runs in the background, sums the group counts and builds either a
 * PeopleTaxiAdapter, optionally flagging users who match mStep, or a GroupAdapter. onPostExecute
 * then installs one of them, a no-items hint or an error toast.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.GroupAdapter;
import com.torvenor.android.whilewairport.adapter.PeopleTaxiAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.Utils;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

import java.util.List;

@EActivity(R.layout.listview_hint)
public class AirportDetailsTaxi extends ListActivity {

	private List<Group> mGroups;

	/**
	 * Flat list of people; when a step is given, entries that also match the step have their user
	 * flagged as a coincidence.
	 */
	private List<Taxi> mTaxis;
	/**
	 * Count shown in the tab title; groups of type "coincidence" are left out of it.
	 */
	private int mSizeTaxi;
	private GroupAdapter mGTaxiA;
	private String airportID;

	/**
	 * The three stubs are alternative empty views for the list: no results, loading, and not
	 * logged in.
	 */
	@ViewById(R.id.no_items)
	ViewStub noItemsView;
	@ViewById(R.id.loading_empty)
	ViewStub loadingView;
	@ViewById(R.id.user_not_logged)
	ViewStub userNotLogged;

	private boolean mGroup;

	public GetPeopleTaxi mGetPeopleTaxi;

	private boolean mFirstOpen = true;

	private Airport mAirport;
	private int mStep;
	private Context mCtx;

	private PeopleTaxiAdapter mTaxiA;

	private boolean mShowCoincidences;
	private WhileWairport mMyApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mMyApp = (WhileWairport) getApplicationContext();
		
		Bundle extras = getIntent().getExtras();
		airportID = extras.getString("airport_id");
		mAirport = (Airport) extras.getSerializable("airport");
		// getInt returns 0 when "idStep" is missing, so only an explicit -1 skips the
		// step-matching fetch in getData.
		mStep = extras.getInt("idStep");
		mShowCoincidences = extras.getBoolean("showCoincidences");
		mCtx = this;

	}

	@AfterViews
	void setEmptyView() {
		// While logged in, the loading stub shows until data arrives; otherwise the not-logged
		// stub shows, and updatePeopleTaxi starts no task.
		if (mMyApp.isUserLogged()) {
			 this.getListView().setEmptyView(loadingView);
		} else {
			this.getListView().setEmptyView(userNotLogged);
		}
	    
	}
	
	@AfterViews
	void updatePeopleTaxi() {
		if (mMyApp.isUserLogged()) {
				mGetPeopleTaxi = new GetPeopleTaxi();
				mGetPeopleTaxi.execute();
		}
	}

	@Click(R.id.btCheckinAirport)
	void doCheckin() {
		if (mMyApp.isUserLogged()) {
			Intent intent = new Intent(mCtx, CheckinActivity.class);
			Bundle bundleIt = new Bundle();
			bundleIt.putString("idAirpuerto", mAirport.getId());
			bundleIt.putString("title", mAirport.getIata());
			intent.putExtras(bundleIt);
			startActivityForResult(intent, 25);
		} else {

			Dialog loginDialog = Utils.getLoginDialog(AirportDetailsTaxi.this);
			loginDialog.show();

		}
	}

	
	@Override
	public void finish() {
		// Cancelling keeps onPostExecute from touching views after the activity finishes.
		if (mGetPeopleTaxi != null) {
			mGetPeopleTaxi.cancel(true);
		}
		super.finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, ActivitiyID.AIRPORT_DETAIL_TAXI, Menu.NONE, R.string.common_submenu_refresh).setIcon(
				R.drawable.ic_menu_refresh);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ActivitiyID.AIRPORT_DETAIL_TAXI: {
			if (mMyApp.isUserLogged()) {
				// Cleared before reloading; getData sets it again when the fetch succeeds.
				mGroups = null;
				mGetPeopleTaxi = new GetPeopleTaxi();
				mGetPeopleTaxi.execute();
			}
			break;
		}
		}
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Group rows carry the period key as the tag of their first child's first child. groupType
		// 3 and mStep tell ActivityGroupDetail what to list, and the parent activity serves as the
		// intent context when there is one.
		if (mGroup) {
			ViewGroup vg = (ViewGroup) v;
			ViewGroup vc = (ViewGroup) vg.getChildAt(0);
			String period = (String) vc.getChildAt(0).getTag();
			Bundle bundleIt = new Bundle();
			bundleIt.putInt("groupType", 3);
			bundleIt.putSerializable("airport", mAirport);
			bundleIt.putString("period", period);
			bundleIt.putInt("idStep", mStep);
			Intent intent = new Intent((getParent() != null ? getParent() : this), ActivityGroupDetail.class);
			intent.putExtras(bundleIt);
			startActivity(intent);
		}

	}

	public void launchLogin(View view) {
		 Intent intent = new Intent(this, ActivityLogin.class);
		 // CLEAR_TASK together with NEW_TASK removes the current task's activities, so login
		 // starts as the root of a fresh task and Back does not return here.
		 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				 | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	private class GetPeopleTaxi extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			if (mFirstOpen) {
				mFirstOpen = false;
			}

		}

		@Override
		protected Void doInBackground(Void... params) {

			getData(airportID);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The people tab is expected at index 1, and the count is written only for a non-empty
			// flat list, so in group mode the tab title is left unchanged.
			if (mTaxiA != null && mTaxiA.getCount() > 0 && getParent() != null) {

				TabHost tabHost = ((TabActivity) getParent()).getTabHost();
				ViewGroup vg = (ViewGroup) tabHost.getTabWidget().getChildTabViewAt(1);
				TextView tv = (TextView) vg.getChildAt(1);
				tv.setText(getResources().getString(R.string.airportdetails_spec_people) + " (" + mSizeTaxi + ")");
			}

			// For an empty flat result the empty view switches from the loading stub to the
			// no-items hint, whose link leads to check-in or the login dialog.
			if (mTaxiA != null && mTaxiA.getCount() == 0) {
				getListView( ).setEmptyView( noItemsView );
				loadingView.setVisibility(View.GONE);
				
				TextView tv = (TextView) findViewById(R.id.hint_message);
				tv.setText(getString(R.string.people_hint_people));
				TextView tvlink = (TextView)findViewById(R.id.hint_link);
				tvlink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mMyApp.isUserLogged()) {
							Intent intent = new Intent(mCtx, CheckinActivity.class);
							Bundle bundleIt = new Bundle();
							bundleIt.putString("idAirpuerto", mAirport.getId());
							bundleIt.putString("title", mAirport.getIata());
							intent.putExtras(bundleIt);
							startActivityForResult(intent, 25);

						} else {

							Dialog loginDialog = Utils.getLoginDialog(AirportDetailsTaxi.this);
							loginDialog.show();

						}
					}
				});				
				SpannableString content = new SpannableString(getString(R.string.people_hint_link_people));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvlink.setText(content);
				
				
			} else if (mGTaxiA != null && mGroup == true) {

				setListAdapter(mGTaxiA);

				

			} else if (mTaxiA != null && mTaxiA.getCount() > 0) {

				WWDisplayUtils.addHeaderButton(mTaxis, mAirport,AirportDetailsTaxi.this);

				setListAdapter(mTaxiA);



			} else {

				// Reached when no adapter was ever built, as on a failed first load; after a
				// failed refresh the previous adapters and mGroup are kept, so an earlier branch
				// runs instead.
				Toast.makeText((getParent() != null ? getParent() : AirportDetailsTaxi.this),
						getResources().getString(R.string.common_error_adapter), Toast.LENGTH_SHORT).show();

			}

		}

	}

	private boolean getData(String airportId) {

		try {

			// Runs on the background thread. Example: two groups of 8 and 7 plus a coincidence
			// group of 12 give mSizeTaxi 15, which is under 20, so people are listed directly; 20
			// or more shows the groups instead.
			mGroups = WithingsAPI.getInstance().getNumTaxiAtAirport(mAirport.getId(), mStep, mMyApp);

			mSizeTaxi = 0;
			for (Group g : mGroups) {
				if (!g.getType().equals("coincidence")) {
					mSizeTaxi += g.getNum();
				}
			}

			// Few people are listed directly, many are shown grouped
			if (mSizeTaxi < 20) {

				mGroup = false;

				// With a step, two lists are fetched: people matching the step and the full list.
				// Each match is found in the full list by indexOf, so Taxi's equals decides
				// identity, and its user is flagged. Matches missing from the full list are
				// ignored.
				if (mStep != -1) {
					String stepStr = String.valueOf(mStep);

					List<Taxi> mTaxisCoincidence = WithingsAPI.getInstance().getTaxiAtAirport(mAirport, "", stepStr, true, mMyApp, false);

					mTaxis = WithingsAPI.getInstance().getTaxiAtAirport(mAirport, "", null, true, mMyApp, false);
					
					// Mark the users of the full list that also match this step
					for (Taxi tc : mTaxisCoincidence) {
						int index =mTaxis.indexOf(tc);
						if(index!=-1)
							mTaxis.get(index).getUser().setConcidence(true);
					}
				} else {
					mTaxis = WithingsAPI.getInstance().getTaxiAtAirport(mAirport, "", null, false, mMyApp, false);

				}
				mTaxiA = new PeopleTaxiAdapter(this, R.layout.row_airport_people_taxi, mTaxis, mAirport);

			} else {

				mGroup = true;
				// Nulled so that onPostExecute skips both flat-list branches and the tab-count
				// update.
				mTaxiA = null;
				mGTaxiA = new GroupAdapter(this, R.layout.row_group, mGroups);
				mGTaxiA.setmTypeItems(getString(R.string.common_group_tag_people));
			}

		} catch (NetworkConnetionException nce){
			nce.printStackTrace();

			// A NOT_LOGGED error triggers relogin; any other network error leaves the previous
			// adapters in place.
			if (nce.getMessage() != null && nce.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(AirportDetailsTaxi.this);
			}

		}

		return true;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
