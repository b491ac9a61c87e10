/*
 * Shows a titled list of one group of airport items: tweets, taxi entries or comments, chosen by
 * the groupType extra (1, 3 or 0). When the intent carries a selectedItems list, an adapter is
 * built from it straight away; otherwise a GetGroupItemsTask queries WithingsAPI off the main
 * thread and sets the adapter in onPostExecute. The progress bar is hidden once an adapter is set,
 * and in the task path also when loading fails, which then shows a connection-error alert.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.CommentAdapter;
import com.torvenor.android.whilewairport.adapter.PeopleTaxiAdapter;
import com.torvenor.android.whilewairport.adapter.TweetAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ActivityGroupDetail extends BaseListActivity {
	
	/**
	 * Preloaded items from the intent; null means the items must be fetched by the task.
	 */
	private List mSelectedItems;

	/**
	 * Stays null for a groupType other than 0, 1 or 3, in which case no adapter is set and the
	 * progress bar stays visible.
	 */
	private ArrayAdapter mItems2list;
	private LinearLayout progressBarLayout;
	private WhileWairport wwApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wwApp = (WhileWairport) getApplicationContext();		
		Bundle bundle = getIntent().getExtras();
		// For the taxi group this picks whether the button goes in the list header (false) or the
		// footer (true).
		boolean mHideButton = bundle.getBoolean("hideButton");
		// Defaults to -1; in the task path -1 matches no case, so the adapter stays null and the
		// error alert appears.
		int groupType = getIntent().getIntExtra("groupType", -1);
		Airport airport = (Airport) getIntent().getSerializableExtra("airport");
		mSelectedItems = (List) getIntent().getSerializableExtra(
				"selectedItems");
		String category = getIntent().getStringExtra("category");
		// -1 means no step was passed, which selects the plain taxi query in the task.
		int step = getIntent().getIntExtra("idStep", -1);
		String period = getIntent().getStringExtra("period");

		setContentView(R.layout.listview_header_normal_scroll);
		
		((TextView)findViewById(R.id.header_title_screen)).setText(getIntent().getStringExtra("category_label"));
		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

		// If mSelectedItems is null, means that we receive parameter to execute
		// a query
		// Else, we use these items or comments to show
		if (mSelectedItems == null) {
			GetGroupItemsTask getItemsTask = new GetGroupItemsTask(this, category, groupType, airport, step, period);
			getItemsTask.execute();
		} else {

			switch (groupType) {
			case 1:
				mItems2list = new TweetAdapter(this,
						R.layout.row_airport_comments, mSelectedItems, this);
				break;
			// WWDisplayUtils gets a new ArrayList holding the selected items, not mSelectedItems
			// itself.
			case 3:
				if (!mHideButton) {
					WWDisplayUtils.addHeaderButton(new ArrayList<>(mSelectedItems), airport, this);					
				} else {
					WWDisplayUtils.addFooterButton(new ArrayList<>(mSelectedItems), airport, this);					
				}
                    
				mItems2list = new PeopleTaxiAdapter(this,
						R.layout.row_airport_people_taxi,
						mSelectedItems, airport);
				break;
			case 0:
				mItems2list = new CommentAdapter(this,
						R.layout.row_airport_comments, mSelectedItems,
						wwApp.isUserLogged(), this);
				break;
			default:
				break;
			}

			if (mItems2list != null) {
				// Null-checked because the inflated layout might not contain the progress bar
				// view.
				if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.GONE);
				}
				setListAdapter(mItems2list);
			}

		}

	}
	

	
	/**
	 * This task is used to reload items
	 */
	private class GetGroupItemsTask extends AsyncTask<Void, Void, Void> {

		private final String category;
		/**
		 * Written in doInBackground and read in onPostExecute; null there means the fetch failed
		 * or the type has no query.
		 */
		private ArrayAdapter itemsAdapter;
		private Activity activity;
		private Airport airport;
		private int step;
		private final String period;
		private int type;

		public GetGroupItemsTask(ListActivity activity, String category, int type, Airport airport, int step, String period) {
			this.category = category;
			this.type = type;
			this.activity = activity;
			this.airport = airport;
			this.step = step;
			this.period = period;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Only types 0 and 3 fetch anything; type 1 (tweets) has no case, so it ends with the
			// error alert.
			switch (type) {
			case 0:
				try {
					List<Comment> commentItems = WithingsAPI
							.getInstance().getAirportComments(airport,
									category, wwApp);
					itemsAdapter = new CommentAdapter(activity,
							R.layout.row_airport_comments, commentItems,
							wwApp.isUserLogged(),
							ActivityGroupDetail.this);
				} catch (NetworkConnetionException e) {
					// A not-logged error starts a relogin, but the adapter stays null, so
					// onPostExecute still shows the connection alert.
					if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
						wwApp.relogin(activity);
					}
				}
				break;
			case 3:
				try {
					List<Taxi> taxiItems;
	                // Three query variants: with a step and period "coincidence" the period is
	                // empty, the step is sent as text and both flags are true; with a step and
	                // another period, no step text, first flag true; with no step, both flags
	                // false. Example: step 4, period "coincidence" calls getTaxiAtAirport(airport,
	                // "", "4", true, wwApp, true).
	                if (step != -1) {	                	
	                	if (period.equals("coincidence")) {
	                		taxiItems = WithingsAPI.getInstance().getTaxiAtAirport(airport, "", String.valueOf(step), true, wwApp, true);
	                	} else {
		                	taxiItems = WithingsAPI.getInstance().getTaxiAtAirport(airport, period, null, true, wwApp, false);	                				                		
	                	}
	                } else {		                	
	                	taxiItems = WithingsAPI.getInstance().getTaxiAtAirport(airport, period, null, false, wwApp, false);
	                }
	                // A null result leaves itemsAdapter null, which onPostExecute reports as a
	                // connection error.
	                if(taxiItems != null){
	                    itemsAdapter = new PeopleTaxiAdapter(activity,
	                            R.layout.row_airport_people_taxi,
	                            taxiItems, airport);
	                }
				} catch (NetworkConnetionException e) {
					if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
						wwApp.relogin(activity);
					}
				}
				break;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The progress bar is hidden whatever the outcome, so failure does not leave a
			// spinner.
			if (progressBarLayout != null) {
				progressBarLayout.setVisibility(View.GONE);
			}

			if (itemsAdapter != null) {
				
				setListAdapter(itemsAdapter);
			} else {
				WWDisplayUtils.showAlert(getString(R.string.common_error_connection), ActivityGroupDetail.this);
			}
		}
	}
}
