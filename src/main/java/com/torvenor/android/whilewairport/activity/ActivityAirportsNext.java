/*
 * Lists the logged-in user's upcoming airports, usually as a tab inside an ActivityAirports
 * parent. After AndroidAnnotations injects the view stubs, the empty view is chosen by login state
 * and a background task fetches future airports through WithingsAPI into an AirportAdapter. When
 * the task finishes, the list and the tab title show the airports, or the no-items stub replaces
 * the loading view. The parent can ask for a reload by sending MSG_REFRESH_LIST to the handler
 * registered in onCreate, and onStop cancels the running task.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.AirportAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

/**
 * Shows the user's upcoming airports, building the proper adapter for each row.
 * When the user isn't logged, a view to log in is shown instead.
 */
@EActivity(R.layout.listview_hint)
public class ActivityAirportsNext extends ListActivity {

	private static String TAG = "ActivityAirportsProx";	
	private GetAirportsProx mGetAirportsProx;
	private WhileWairport mMyApp; 
	/**
	 * Stubs are swapped in as the list's empty view: loading while a fetch runs, not-logged when
	 * there is no session, and no-items after an empty or failed fetch.
	 */
	@ViewById(R.id.loading_empty)
	ViewStub loadingView;
	@ViewById(R.id.no_items)
	ViewStub noItemsView;
	@ViewById(R.id.user_not_logged)
	ViewStub userNotLogged;
	private AirportAdapter adapter;
	
	// Refreshes the airports when the parent tab sends MSG_REFRESH_LIST

	Handler tabHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == ActivityAirports.MSG_REFRESH_LIST) {
				refreshAirports();
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		mMyApp = (WhileWairport) getApplicationContext();
		int indexTab = getIntent().getIntExtra(
				"child_index", -1);
		// An index of -1 means the activity was not started as a tab child, so no parent listener
		// is registered and getParent() is not cast.
		if (indexTab != -1) {
			((ActivityAirports) getParent()).registerChildListener(tabHandler,
					indexTab);
		}

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	/**
	 * This method is called after the android annotations views are
	 * injected
	 */
	@AfterViews
	void setEmptyView() {
		if (mMyApp.isUserLogged()) {
			getListView().setEmptyView(loadingView);
		} else {
			getListView().setEmptyView(userNotLogged);
		}
	}

	@AfterViews
	void refreshAirports() {
		if (mMyApp.isUserLogged()) {
			mGetAirportsProx = new GetAirportsProx();
			// Each call starts a new task; only the latest is held in mGetAirportsProx, so that is
			// the one onStop cancels.
			mGetAirportsProx.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGetAirportsProx != null) {
			mGetAirportsProx.cancel(true);
		}
	}  

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// The cast holds because the only adapter ever set on this list comes from GetAirportsProx
		// and holds Airport items.
		Airport a =  (Airport) getListView().getItemAtPosition(position);
		Bundle bundleIt = new Bundle();
		bundleIt.putString("idAirport", a.getId());
		bundleIt.putSerializable("airport", a);
		Intent intent = new Intent(this, ActivityAirportDetails.class);
		// MAKE bundle as extras

		intent.putExtras(bundleIt);
		startActivityForResult(intent, ActivitiyID.DETAIL_AIRPORT);
	}
	
	/**
	 * Method that launches the login activity.
	 * @param view The view that called the method (the button clicked).
	 */
	public void launchLogin(View view) {
		Intent intent = new Intent(this, ActivityLogin.class);
		// These flags open login as the root of a new task and clear the current task, so Back
		// does not return to this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	/**
	 * Runs on the background thread. If the API call throws, adapter keeps its earlier value, so
	 * the result only says whether an adapter exists from this or a previous load.
	 */
	private boolean fillData()  {
		try  {
			adapter = new AirportAdapter(this,
					R.layout.row_airport_prox, WithingsAPI.getInstance().getFutureAirports(mMyApp), 1);
		}  catch (NetworkConnetionException e) {
			if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(this);
				WWLog.i("acme", e.getMessage());
			}
		} catch (Exception e) {
		}
		if (adapter == null) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);    
	}

	private class GetAirportsProx extends AsyncTask<Void, Void, Void> {

		@Override
		protected  Void doInBackground(Void... params) {
			// The boolean is ignored; onPostExecute reads the shared adapter field instead.
			fillData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// At least one airport is needed to launch the adapter
			if (adapter!=null && adapter.getCount()>0) {
				setListAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Managing the tab name number of values
				ViewGroup vg = (ViewGroup) ((TabActivity) getParent()).getTabHost().getTabWidget().getChildTabViewAt(1);
				// Assumes the second child of tab 1 is its title TextView; with three airports it
				// reads the next-airports label followed by " (3)".
				TextView tv= (TextView) vg.getChildAt(1);
				tv.setText(getResources().getString(R.string.airports_next_airports) +" (" + adapter.getCount()+")");
			} else {
				// Switching the empty view to the no-items stub and hiding the loading stub shows
				// the hint text set below.
				getListView().setEmptyView(noItemsView);
				loadingView.setVisibility(View.GONE);
				((TextView) findViewById(R.id.hint_message)).setText(getString(R.string.airports_no_future_airports));
			}
		}
	}
}
