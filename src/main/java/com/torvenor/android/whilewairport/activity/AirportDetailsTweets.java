/*
 * Fetches an airport's four tweet feeds (mixed, hashtag, near the airport, on the airport) and
 * lists them either as plain tweets or, when there are 20 or more in total, as one group per
 * non-empty feed. onCreate reads the Airport and airport-name extras and runs GetTweets. Its
 * background step calls fillData; its UI step updates the parent tab's counter and installs an
 * adapter or a hint. Clicking a group opens ActivityGroupDetail with that feed's tweets, and the
 * refresh menu item starts a new GetTweets. QueryThread fetches one feed per type and counts
 * completed fetches, and fillData signals the shared Locked monitor.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.GroupAdapter;
import com.torvenor.android.whilewairport.adapter.TweetAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.model.Tweet;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lists the tweets of an airport and forms groups if there are many tweets.
 * 
 */
public class AirportDetailsTweets extends ListActivity {

	/**
	 * Loads the feeds off the UI thread; the list is hidden while loading and the whole layout is
	 * replaced once loading is done.
	 */
	private class GetTweets extends AsyncTask<Void, Void, Void> {

		public GetTweets() {
		}

		@Override
		protected void onPreExecute() {
			getListView().setVisibility(View.GONE);
		}

		@Override
		protected Void doInBackground(final Void... params) {
			fillData(mAirport);
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			super.onPostExecute(result);

			if (progressBarLayout != null) {
				progressBarLayout.setVisibility(View.GONE);
			}
			// The count shown comes from the mixed feed only; tab 3 and its child 1 are expected
			// to be the tweets tab and its label. For example, 7 mixed tweets give the label text
			// followed by "(7)".
			if (mTweetsMix.size() > 0) {
				ViewGroup tg = (ViewGroup) ((TabActivity) getParent()).getTabHost().getTabWidget()
						.getChildTabViewAt(3);
				TextView tv = (TextView) tg.getChildAt(1);
				String text = getString(R.string.airportdetails_spec_tweets) + "(" + mTweetsMix.size() + ")";
				tv.setText(text);
			}

			// Swaps in listview_hint before choosing between the hint and a list adapter.
			setContentView(R.layout.listview_hint);
			// An adapter that exists but has no items shows the hint text. When fillData caught a
			// network error, both adapters are null and the else branch ends in the error dialog.
			if ((mTweetsA != null && mTweetsA.getCount() == 0) || (mGTweetsA != null && mGTweetsA.getCount() == 0)) {
				LinearLayout ly = (LinearLayout) findViewById(R.id.linearlayout_hint);
				LinearLayout ly2 = (LinearLayout) ly.findViewById(android.R.id.empty);
				((TextView) ly2.findViewById(R.id.hint_message)).setText(getString(R.string.tweets_hint_airport));
				TextView view = ((TextView) ly2.findViewById(R.id.hint_link));
			} else {
				if (mGTweetsA != null && mGroup)
					setListAdapter(mGTweetsA);
				else if (mTweetsA != null && !mGroup)
					setListAdapter(mTweetsA);
				else {
					// The dialog is built on the parent activity.
					showDialog(getResources().getString(R.string.common_error_adapter), getParent());
				}
			}
		}
	}

	private ExecutorService executorPool;

	/**
	 * Feed fetched as "twitters_on_airport".
	 */
	private List<Tweet> mTweetsOn;
	/**
	 * Feed fetched as "twitters_for_hashtag".
	 */
	private List<Tweet> mTweetsHash;

	/* The companion adapter for list of tweets. */
	private TweetAdapter mTweetsA;

	/* The companion adapter for list of tweets grouped. */
	private GroupAdapter mGTweetsA;

	/* All tweets. */
	private List<Tweet> mTweets;

	/* All tweets mix. */
	private List<Tweet> mTweetsAll;

	/* All tweets mix. */
	private List<Tweet> mTweetsMix;

	/* All tweets near. */
	private List<Tweet> mTweetsNear;

	/* LinearLayout of the Progress Bar */
	private LinearLayout progressBarLayout;
	/* Airport of the activity */
	private Airport mAirport;
	/* Name of the aiport */
	private String mAirportName;

	private GetTweets mGetTweets;

	/* group tweets or not */
	private boolean mGroup;

	/* application data */
	private WhileWairport mMyApp;

	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mMyApp = (WhileWairport) getApplicationContext();
		// We inflate the layout
		setContentView(R.layout.listview_normal_scroll);

		Bundle extras = getIntent().getExtras();

		mAirport = (Airport) getIntent().getExtras().getSerializable("airport");
		mAirportName = extras.getString("nameAirport");

		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

		mGetTweets = new GetTweets();
		mGetTweets.execute();
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		super.onListItemClick(l, v, position, id);

		if (mGroup) {
			ArrayList<Tweet> selectedTweets = new ArrayList<Tweet>();
			// Only the grouped adapter is clicked through here; plain tweets are ignored by this
			// method.
			Group group = (Group) l.getItemAtPosition(position);
			String typeSelected = group.getType();
			for (Tweet t : mTweets) {
				// A tweet is selected when its type is a substring of the group's type, so a bare
				// feed name still matches the suffixed group types built in fillData.
				if (typeSelected.contains(t.getType())) {
					selectedTweets.add(t);
				}
			}

			TextView titleView = (TextView) v.findViewById(R.id.group_type);
			Bundle bundleIt = new Bundle();
			// groupType 1 tells the detail screen that the selected items are tweets.
			bundleIt.putInt("groupType", 1);
			bundleIt.putString("category_label", titleView.getText().toString());
			bundleIt.putSerializable("selectedItems", selectedTweets);
			Intent intent = new Intent(this, ActivityGroupDetail.class);
			intent.putExtras(bundleIt);
			startActivity(intent);
		}
	}

	@Override
	public void finish() {
		// cancel(true) may interrupt the running background fetch before the activity finishes.
		mGetTweets.cancel(true);
		super.finish();
	}

	/**
	 * Loads the four tweet feeds and builds either the plain or the grouped
	 * adapter.
	 * 
	 * @param airport
	 * @return
	 */
	private boolean fillData(final Airport airport) {

		try {
			mTweets = new ArrayList<Tweet>();
			mTweetsMix = new ArrayList<Tweet>();
			// The four fetches run one after another; a NetworkConnetionException in any of them
			// skips the rest and goes straight to the catch block.
			mTweetsAll = WithingsAPI.getInstance().getTweets(airport, "twitters_mix", mMyApp);

			mTweetsHash = WithingsAPI.getInstance().getTweets(airport, "twitters_for_hashtag", mMyApp);

			mTweetsNear = WithingsAPI.getInstance().getTweets(airport, "twitters_near_airport", mMyApp);

			mTweetsOn = WithingsAPI.getInstance().getTweets(airport, "twitters_on_airport", mMyApp);

			Group g;
			ArrayList<Group> groups = new ArrayList<Group>();
			int s;

			/* All tweets who have in common the same type */
			if (mTweetsAll != null) {
				mTweets.addAll(mTweetsAll);
				mTweetsMix.addAll(mTweetsAll);

				g = new Group();
				s = mTweetsAll.size();
				g.setNum(s);
				g.setType("twitters_mix");
				if (s > 0)
					groups.add(g);
			}
			if (mTweetsHash != null) {
				mTweets.addAll(mTweetsHash);

				g = new Group();
				s = mTweetsHash.size();
				g.setNum(s);
				// The hashtag group's type gets the IATA code appended, and the on-airport group's
				// type gets the airport name; onListItemClick matches with contains, so the
				// suffixes do not break the match.
				g.setType("twitters_for_hashtagWW" + mAirport.getIata());
				if (s > 0)
					groups.add(g);
			}
			if (mTweetsNear != null) {
				mTweets.addAll(mTweetsNear);

				g = new Group();
				s = mTweetsNear.size();
				g.setNum(s);
				g.setType("twitters_near_airport");
				if (s > 0)
					groups.add(g);
			}
			if (mTweetsOn != null) {
				mTweets.addAll(mTweetsOn);

				g = new Group();
				s = mTweetsOn.size();
				g.setNum(s);
				g.setType("twitters_on_airport" + mAirportName);
				if (s > 0)
					groups.add(g);
			}

			// Grouping?
			if (mTweets.size() < 20) {
				mGroup = false;
				mTweetsA = new TweetAdapter(this, R.layout.row_tweet, mTweetsMix, this);
			} else {
				mGroup = true;
				mGTweetsA = new GroupAdapter(this, R.layout.row_group, groups);
				// If the GroupsAdapter is used the getView() will depend of
				// this type
				mGTweetsA.setmTypeItems("tweets");
			}
			// Wakes one thread waiting on locked, such as a caller blocked in getLock.
			synchronized (locked) {
				locked.notify();
			}
			Log.d("Thread", "setlock");
		} catch (NetworkConnetionException ncex) {
			// Nulling both adapters makes GetTweets fall through to the error dialog; a NOT_LOGGED
			// message also asks the application to log in again.
			mTweetsA = null;
			mGTweetsA = null;
			String message = ncex.getMessage();
			if (message.equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(this);
			}
		}
		return true;
	}

	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ActivitiyID.AIRPORT_DETAIL_TWEETS, 0, R.string.common_submenu_refresh).setIcon(
				R.drawable.ic_menu_refresh);
		return true;
	}

	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
		switch (item.getItemId()) {
		case ActivitiyID.AIRPORT_DETAIL_TWEETS:
			// Refresh replaces mGetTweets with a new task that refetches all four feeds.
			mGetTweets = new GetTweets();
			mGetTweets.execute();
			break;
		}
		return super.onMenuItemSelected(featureId, item);

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Showalert dialog with OK botton.
	 * 
	 * @param msg
	 * @param ctx
	 */
	private void showDialog(final String msg, final Context ctx) {
		// Skipped while the activity is finishing.
		if (!isFinishing()) {

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(msg).setCancelable(false).setPositiveButton(android.R.string.ok, null);

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * getLock blocks until another thread calls notify or notifyAll on this object, then returns
	 * the flag, or false if interrupted.
	 */
	class Locked {
		private final AtomicBoolean lock = new AtomicBoolean(false);

		public synchronized boolean getLock() {
			try {
				wait();
				return lock.get();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}

		public synchronized void setLock() {
			notifyAll();
		}
	}

	private Locked locked = new Locked();
	private int num_threads = 0;

	/**
	 * Runs one QueryThread for each feed type from 0 to 3, in that order.
	 */
	private void launchQueries(Airport airport) {
		new Thread(new QueryThread(mMyApp, airport, 0)).run();
		new Thread(new QueryThread(mMyApp, airport, 1)).run();
		new Thread(new QueryThread(mMyApp, airport, 2)).run();
		new Thread(new QueryThread(mMyApp, airport, 3)).run();
	}

	/**
	 * Fetches a single feed, chosen by type (0 mix, 1 hashtag, 2 near, 3 on airport), into the
	 * matching shared field.
	 */
	class QueryThread implements Runnable {
		private Airport airport;
		private int type;
		private WhileWairport wwApp;

		public QueryThread(WhileWairport wwApp, Airport airport, int type) {
			this.type = type;
			this.airport = airport;
			this.wwApp = wwApp;
		}

		@Override
		public void run() {

			try {
				switch (type) {
				case 0:
					mTweetsAll = WithingsAPI.getInstance().getTweets(airport, "twitters_mix", wwApp);

					break;
				case 1:
					mTweetsHash = WithingsAPI.getInstance().getTweets(airport, "twitters_for_hashtag", wwApp);

					break;
				case 2:
					mTweetsNear = WithingsAPI.getInstance().getTweets(airport, "twitters_near_airport", wwApp);

					break;
				case 3:
					mTweetsOn = WithingsAPI.getInstance().getTweets(airport, "twitters_on_airport", wwApp);

					break;
				}
			} catch (NetworkConnetionException ncex) {
				ncex.printStackTrace();
				String message = ncex.getMessage();
				if (message.equals(NetworkConnetionException.NOT_LOGGED)) {
					mMyApp.relogin(AirportDetailsTweets.this);
				}
			}
			// Counts completed queries in the activity-wide num_threads; the query that brings it
			// to 4 calls fillData, which fetches all four feeds again and builds the adapter.
			synchronized (this) {
				num_threads++;
			}

			Log.d("Threads", "Thread:" + num_threads);
			if (num_threads == 4) {
				fillData(airport);
			}
		}

	}
}
