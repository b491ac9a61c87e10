/*
 * Shows the logged-in user's future flights in a list and opens a trip detail screen when a row is
 * tapped. The flights are loaded off the UI thread. AndroidAnnotations hooks run after the layout
 * is set: one loads an advert for non-premium users, one sets the header, and one installs an
 * empty adapter with an empty view chosen by login state. While the user is logged in, each
 * onStart and each tap on the option button starts a new GetMyFlights task. Its background step
 * fills the shared mFlightList through getData, and onPostExecute hands that list to the adapter
 * and picks a message or empty view from the ServerResponse. onStop cancels the most recent task.
 */
package com.torvenor.android.whilewairport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.FlightAdapter;
import com.torvenor.android.whilewairport.datatypes.ServerResponse;
import com.torvenor.android.whilewairport.manager.AdvertManager;
import com.torvenor.android.whilewairport.model.Flight;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.HtmlRes;

import java.util.List;

@EActivity(R.layout.activity_my_flights)
public class ActivityMyFlights extends BaseListActivity
{
	private static final String TAG = "torvenor-ActivityMyFlights";

	private Context mCtx;
	private WhileWairport mMyApp;
	private FlightAdapter adapter;
	@ViewById(R.id.user_not_logged)
	ViewStub userNotLogged;
	@ViewById(R.id.no_items)
	ViewStub noItemsView;
	@ViewById(R.id.loading_empty)
	ViewStub loadingView;
	@ViewById(R.id.ad_banner)
	LinearLayout bannerLayout;

	/**
	 * Set to true on creation and on a manual refresh, and set back to false by the next task's
	 * onPreExecute.
	 */
	private boolean mFirstOpen;

	@HtmlRes(R.string.myflights_hint_no_futflights)
	Spanned text;

	/**
	 * Holds only the task started most recently by refreshData, so onStop can cancel it.
	 */
	private GetMyFlights mGetMyFlights;
	/**
	 * Written by getData on the background thread and read by onPostExecute on the UI thread. When
	 * the fetch throws, it keeps its previous value.
	 */
	private List<Flight> mFlightList;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The cast requires the application object to be a WhileWairport; any other application
		// class throws ClassCastException here.
		mMyApp = ((WhileWairport) getApplicationContext());
		mCtx = this;
		mFirstOpen = true;
	}

	@AfterViews
	void afterViews()
	{
		// Runs after view injection, so bannerLayout is already bound. Premium users get no
		// advert.
		if (!mMyApp.isPremium(getApplicationContext()))
		{
			AdvertManager.getInstance().loadAdvert(bannerLayout, this);
		}
	}

	@AfterViews
	void updateTitleBar()
	{
		((TextView) findViewById(R.id.header_title_screen)).setText(R.string.home_tab_myflights);

		ImageView img = (ImageView) findViewById(R.id.ic_button);
		img.setBackgroundResource(R.drawable.ic_tab_refresh_selected);
	}

	@AfterViews
	void updateAdapter()
	{
		// When logged in, a fetch will start in onStart, so the loading stub is shown until the
		// adapter has rows. Otherwise the not-logged stub is shown.
		if (mMyApp.isUserLogged())
		{
			getListView().setEmptyView(loadingView);
		}
		else
		{
			getListView().setEmptyView(userNotLogged);
		}

		// The adapter starts with a null list and is filled only when a fetch returns SUCCESS.
		adapter = new FlightAdapter(this, R.layout.row_myflight, null);
		setListAdapter(adapter);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Reloads on every start, so coming back from trip details or login refreshes the list.
		refreshData();
	}

	@Click(R.id.button_option)
	void onClickButtonOption()
	{
		mFirstOpen = true;
		refreshData();
	}

	/**
	 * Does nothing when the user is not logged in, leaving the not-logged empty view in place. A
	 * new task is built on each call because an AsyncTask instance can be executed only once.
	 */
	void refreshData()
	{
		if (mMyApp.isUserLogged())
		{
			mGetMyFlights = new GetMyFlights();
			mGetMyFlights.execute();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		Intent i = new Intent(this, ActivityTripDetails.class);
		// The Flight is read from the list view at the tapped position, and its id is passed to
		// the detail screen as the "idTrip" extra.
		final Flight f = (Flight) this.getListView().getItemAtPosition(position);
		int idFlight = f.getId();

		Bundle bundleIt = new Bundle();
		bundleIt.putInt("idTrip", idFlight);
		i.putExtras(bundleIt);
		startActivityForResult(i, ActivitiyID.DETAIL_FLIGHT);
	}

	@Override
	protected void onStop()
	{
		if (mGetMyFlights != null)
		{
			// cancel(true) interrupts the background thread if it is running and stops
			// onPostExecute from being called, so the views are not touched after the activity
			// stops.
			mGetMyFlights.cancel(true);
			WWLog.d(TAG, "MyFlights onStop, cancel task");
		}
		super.onStop();
	}

	public void launchLogin(View view)
	{
		Intent login = new Intent(mCtx, ActivityLogin.class);
		// NEW_TASK together with CLEAR_TASK clears the current task, so the login screen becomes
		// its root and Back does not return here.
		login.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(login);
	}

	private class GetMyFlights extends AsyncTask<Void, Void, ServerResponse>
	{

		@Override
		protected void onPostExecute(ServerResponse result)
		{
			super.onPostExecute(result);
			// result is never null, because getData always returns one of its enum constants.
			switch (result)
			{
				case SUCCESS:
					WWLog.d(TAG, "OK");
					adapter.setFlightList(mFlightList);
					// The noItems stub becomes the list's empty view. Making it VISIBLE inflates
					// it, so hint_message can be found and given HTML text with clickable links.
					// It is then hidden, and from here on the list view shows it only when the
					// adapter is empty.
					getListView().setEmptyView(noItemsView);
					noItemsView.setVisibility(View.VISIBLE);
					TextView hintMessageTextView = (TextView) findViewById(R.id.hint_message);
					hintMessageTextView.setText(Html.fromHtml(getString(R.string.myflights_hint_no_futflights)));
					hintMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
					noItemsView.setVisibility(View.GONE);
					break;
				case ERROR_CONNECTION:
					WWLog.d(TAG, "error in network task");
					WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_connection), mCtx);
					break;
				case NOT_LOGGED:
					// NOT_LOGGED reaches here only when a relogin was not attempted or did not
					// succeed.
					getListView().setEmptyView(userNotLogged);
					userNotLogged.setVisibility(View.VISIBLE);
					break;
				case RELOGIN:
					WWLog.d(TAG, "relogin");
					WWLog.d(TAG, "RELOGIN");
					// The background relogin succeeded, so the fetch is run again with a fresh
					// task.
					refreshData();
					break;
				case UNKNOWN:
					WWLog.d(TAG, "unknown error");
					WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_unexpected), mCtx);
					break;
			}

			// hide progress bar
			loadingView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute()
		{
			if (mFirstOpen)
			{
				mFirstOpen = false;
			}
		}

		@Override
		protected ServerResponse doInBackground(Void... params)
		{
			// When the server answers NOT_LOGGED but the app still thinks the user is logged in, a
			// relogin is tried synchronously on this background thread. On success the result
			// becomes RELOGIN so onPostExecute fetches again; on failure NOT_LOGGED is kept.
			ServerResponse result = getData();
			if (result == ServerResponse.NOT_LOGGED)
			{
				if (mMyApp.isUserLogged())
				{
					// try to re-login in other thread
					WWLog.d(TAG, "relogin");
					if (mMyApp.relogin(ActivityMyFlights.this))
						result = ServerResponse.RELOGIN;
				}
			}
			return result;
		}

	}

	/**
	 * Makes a blocking network call, so it must run off the UI thread. The exception message is
	 * mapped to a response: a message equal to NetworkConnetionException.ERROR_CONNECTION gives
	 * ERROR_CONNECTION, one equal to NOT_LOGGED gives NOT_LOGGED, and any other message gives
	 * UNKNOWN. Only NetworkConnetionException is caught.
	 */
	private ServerResponse getData()
	{
		ServerResponse response = ServerResponse.SUCCESS;
		try
		{
			mFlightList = WithingsAPI.getInstance().getFutureFlights(mMyApp);

		} catch (NetworkConnetionException e)
		{
			if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION))
			{
				WWLog.i(TAG, "NetworkConnetionException.ERROR_CONNECTION: " + e.getMessage());
				response = ServerResponse.ERROR_CONNECTION;
			}
			else if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED))
			{
				WWLog.i(TAG, "Not Logged");
				response = ServerResponse.NOT_LOGGED;
			}
			else
			{
				response = ServerResponse.UNKNOWN;
			}
		}
		return response;
	}
}
