package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.AirportAdapter;
import com.torvenor.android.whilewairport.datatypes.ServerResponse;
import com.torvenor.android.whilewairport.helper.StorageHelper;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.providers.AirportsContentProvider;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.Constants;
import com.torvenor.android.whilewairport.utils.LocationUtils;

import java.util.ArrayList;

/**
 * This class searchs the near airports to user's location.
 *
 */
public class ActivityAirportsNear extends ListActivity implements LocationListener {

	/**
	 * Minimum distance in meters between network location updates; the listener is not called for
	 * smaller moves.
	 */
	private static final float MINDISTANCE = 100;
	/**
	 * Minimum interval in milliseconds, 120000 = 2 minutes at first. It is static, so all
	 * instances share it. After a better fix it drops to 10000 (10 s), but only a later
	 * requestLocationUpdates call picks up the new value.
	 */
	private static long mMintime=120000;
	private ArrayList<Airport> mAirportsNear;
	private AirportAdapter mAirportsNearA;
	private GetAirportsNear mGetAirportsNear;
	private IniTask mIniTask;
	private AutoCompleteTextView mSearchAirport;

	private WhileWairport mMyApp;
	private Location mLocation;
	private LocationManager mLocationManager;
	private String mBestProvider;
	private String mVersion;
	public boolean mFirstOpen;
	public boolean mDbLoaded;

	// Refreshes the list when the parent tab sends MSG_REFRESH_LIST

	Handler tabHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == ActivityAirports.MSG_REFRESH_LIST) {
				refreshData();
			}
		}
	};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) { 

		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_fast_scroll_autocomplete);

		mMyApp = (WhileWairport) getApplicationContext();
		
		// Without a version from login, this falls back to the last table date saved in
		// preferences, or "" if none, so mVersion is not null on this path.
		if (mMyApp.getUserLogin().getVersion() == null) {
			mVersion = PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString(
					Constants.AIRPORTS_TABLE_UPDATE, "");
		} else {
			mVersion = mMyApp.getUserLogin().getVersion()
					.getAirport_table_update();
		}
		
		// A value of -1 means no tab index was passed, and then no refresh listener is registered
		// with the parent.
		int indexTab = getIntent().getIntExtra("child_index",-1);
		if (indexTab != -1) {
			((ActivityAirports) getParent()).registerChildListener(tabHandler,indexTab);
		}

		mFirstOpen=true;
		mDbLoaded = false;
		
		// Redirect focus from this field to the autocomplete view
		this.findViewById(R.id.editText1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mSearchAirport.requestFocus();
			}
		});

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		mSearchAirport = (AutoCompleteTextView) findViewById(R.id.autoCompleteView);
		mSearchAirport.setHint(getString(R.string.airports_search_hint));
		mSearchAirport.setOnItemClickListener(mAutocompleteClickListener);
		LinearLayout progressBarLayout =  (LinearLayout) findViewById(R.id.progress_bar_layout);

		// The progress bar stays visible while the list adapter has no rows.
		this.getListView().setEmptyView(progressBarLayout);

		// This sets mLocation from the last known fix before onStart runs. onStart then compares
		// it with a fresh last-known fix. When they match (distance 0) no load starts there, and
		// the first nearby load comes from IniTask.
		startLocationGPS();
	}  
// 	END OF onCreate(Bundle savedInstanceState)	

	/**
	 * Creates the cursor adapter with the proper values and sets its filter provider
	 * for the autocomplete view; when no location is available, the list gets a cursor
	 * adapter too
	 */
	private void manageCursor(boolean isLocationAvailable) {

		// This cursor feeds the autocomplete adapter; the list, when used, gets its own second
		// cursor.
		Cursor cursor = openCursor();
		startManagingCursor(cursor);

		// Now create simple cursor adapter and set it to the autocomplete view
		String[] from = new String[] { "name" };
		int[] to = new int[] { android.R.id.text1 };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, cursor, from, to);
		
		mSearchAirport.setAdapter(adapter);
		// With a location the list is filled by GetAirportsNear; without one it shows the whole
		// airports table.
		if (!isLocationAvailable) {
			String[] from_list = new String[] { "name" };
			int[] to_list = new int[] { R.id.nameAirport };
			SimpleCursorAdapter airportCursorAdapter = new SimpleCursorAdapter(this, R.layout.row_airport, openCursor(), from_list, to_list);
			setListAdapter(airportCursorAdapter);

		}
		// The text placed in the AutoCompleteTextView after the user selects a match
		// is the result of convertToString() on this converter.


		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public String convertToString(Cursor cursor) {
				// Fills the text field with the selected row's name.
				final int columnIndex = cursor
						.getColumnIndexOrThrow("name");
				return cursor.getString(columnIndex);
			}
		});
		//When the cursor adapter needs to execute a filter to a user, he runs the following method
		// starts another query to the database to find any matches
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				String[] projection = new String[] {"_id", "name", "icao", "iata", "city", "country"};
				
				// Match the text anywhere in any of the columns
				String selection = "name" + " LIKE ? OR " + 
						"iata" + " LIKE ? OR " + 
						"icao" + " LIKE ? OR " + 
						"city" + " LIKE ? OR " + 
						"country" + " LIKE ? ";
				// IATA and ICAO codes are matched in upper case
				String name = "%"+ ((constraint == null) ? "":constraint.toString().trim())+ "%";
				// The pattern is %text%, upper-cased for iata and icao; upper-casing leaves %
				// unchanged. For example "jfk" gives "%JFK%" for the codes and "%jfk%" for the
				// rest. A null or empty constraint gives "%%", which matches every non-null value.
				String[] selectionArgs = new String[] { name, name.toUpperCase(), name.toUpperCase(), name, name};
				//START QUERY
				return getContentResolver().query(AirportsContentProvider.CONTENT_URI, projection, selection, selectionArgs, null);
			}
		});
	}

	/**
	 * LISTENER when clicking on an item from the autocompletelist, launching a new Intent to 
	 * show the details of the selected airport
	 */
	private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> listView, View view, int position,
				long id) {
			// Rows here come from the filter query cursor, with the projection above.
			Cursor c = (Cursor) listView.getItemAtPosition(position);
			Airport a = new Airport(c);
			Bundle bundleIt = new Bundle();
			bundleIt.putString("idAirport", a.getId());
			bundleIt.putSerializable("airport", a);
			Intent intent = new Intent(ActivityAirportsNear.this, ActivityAirportDetails.class);

			intent.putExtras(bundleIt);
			startActivityForResult(intent, ActivitiyID.DETAIL_AIRPORT);
		} 
	}; 

	/**
	 * Opens the cursor containing all the airports in the DB
	 * @return The cursor containing all the airports in the DB
	 */
	private Cursor openCursor() {

		// Create projection with the id, name, codes, city and country columns
		String[] projection = new String[] {"_id", "name", "icao", "iata", "city", "country"};

		// Get suggestion cursor
		return managedQuery(AirportsContentProvider.CONTENT_URI, projection, null, null, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		//Stop locationclisteners
		mLocationManager.removeUpdates(this);
	}

	//Stopping AsyncTasks on activity closing
	@Override
	public void finish() {
		// Stop asynctasks
		if (mGetAirportsNear != null) {
			// onStop cancels only GetAirportsNear; IniTask is cancelled only here, so it keeps
			// running across a stop.
			mGetAirportsNear.cancel(true);
		}
		if (mIniTask != null) {
			mIniTask.cancel(true);
		}
		//finish activity
		super.finish();
	}

	@Override
	protected void onStart() {
		//Control location in every activity onStart();

		super.onStart();

		// mIniTask is cleared in its onPostExecute, so one init runs at a time, and it runs again
		// on the next start after it finishes.
		if (mIniTask==null) {
			mIniTask = new IniTask();
			mIniTask.execute("");
		}

		Location lastLoc = mLocation;
		if (lastLoc != null) {
			if (startLocationGPS()) { //Set mLocation to user current position
				//Refill adapter if distance is greater than 50m 
				if (lastLoc.distanceTo(mLocation) > 50 ) {
					mGetAirportsNear = new GetAirportsNear();
					mGetAirportsNear.execute();
				}
			}
		//Try to set location in start()
		} else {
			//Refill adapter the first time current user location is set
			if (startLocationGPS()) {
				mGetAirportsNear = new GetAirportsNear();
				mGetAirportsNear.execute();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGetAirportsNear != null) {
			mGetAirportsNear.cancel(true);
		}
	}

	@Override
	protected void onListItemClick (ListView l, View v, int position, long id) {

		super.onListItemClick(l, v, position, id);
		// Without location the list shows the airports table (a cursor row)
		Object item = getListView().getItemAtPosition(position);
		// Without a location the list holds cursor rows; otherwise it holds Airport objects.
		Airport a = (item instanceof Cursor) ? new Airport((Cursor) item) : (Airport) item;
		Bundle bundleIt = new Bundle();
		bundleIt.putString("idAirport", a.getId());
		bundleIt.putSerializable("airport", a);
		Intent intent = new Intent(this, ActivityAirportDetails.class);
		// MAKE bundle as extras

		intent.putExtras(bundleIt);
		startActivityForResult(intent, ActivitiyID.DETAIL_AIRPORT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ActivitiyID.AIRPORT_NEAR, 0, R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case ActivitiyID.AIRPORT_NEAR:
			refreshData();
			break;
		default :
			break;
		}
		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Clears the list and repopulates it
	 */
	private void refreshData() {
		mFirstOpen=true;
		// Each call starts a new task; an earlier one still running is not cancelled here.
		mGetAirportsNear = new GetAirportsNear();
		mGetAirportsNear.execute();
	}

	/**
	 * Starts the location listener and stores the current position in memory:
	 * 1º)Sets mBestProvider with the criteria; if it is empty, sets it to NETWORK_PROVIDER
	 * 2º)Requests location updates to NETWORK_PROVIDER
	 * 3º)Sets mLocation to the last known location of the best provider
	 * @return True if a location is known
	 */
	public boolean startLocationGPS() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		mBestProvider = mLocationManager.getBestProvider(criteria, false);
		// Updates always come from the network provider, whatever provider is picked; the best
		// provider is used only for the last known fix below.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mMintime, MINDISTANCE, this);
		// getBestProvider with false also considers disabled providers; an empty name falls back
		// to the network provider.
		if (mBestProvider.equals("")){
			mBestProvider=LocationManager.NETWORK_PROVIDER;
		}
		mLocation = mLocationManager.getLastKnownLocation(mBestProvider);
		return mLocation != null;
	}

	/**
	 * Shows a dialog with the message and an OK button
	 * @param message The message to be displayed inside the dialog
	 * @param context The context the dialog is shown in
	 */
	private void showDialog(String message, Context context) {

		// No dialog is shown once the activity is finishing.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(message)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);    
	}

	@Override
	public void onLocationChanged(Location location) {

		// Only a fix judged better replaces mLocation, and each one triggers a fresh server
		// request.
		if (LocationUtils.isBetterLocation(location, mLocation)) {
			mMintime = 10000;
			mLocation = location;
			refreshData();
		}
	}

	@Override
	public void onStatusChanged(String s, int i, Bundle bundle) {
	}

	@Override
	public void onProviderEnabled(String s) {
	}

	@Override
	public void onProviderDisabled(String s) {
	}

	/**
	 * Gets the needed data for the adapter from the HTTP response: sends the location parameter for the Service call
	 */
	private int  getData()  {
		// Returns 0 when the adapter is built, 1 when no location is known or the server reports
		// none is possible, and 2 on any other network error, including after a relogin. It runs
		// on GetAirportsNear's background thread.
		try  {
			if (mLocation!=null) {

				String lat = String.valueOf(mLocation.getLatitude()); //valueOf method for String conversion
				String lon = String.valueOf(mLocation.getLongitude());

				mAirportsNear = WithingsAPI.getInstance().getAirports(lat,lon,"5000", mMyApp);
				mAirportsNearA = new AirportAdapter(this, R.layout.row_airport, mAirportsNear, 0);
				if (mAirportsNearA != null) {
					return 0;
				}
			// If we don't have location, we don't launch the HTTP request :
			} else {
				return 1;
			}
		}  catch (NetworkConnetionException e) {
			e.printStackTrace();
			if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
				mMyApp.relogin(this);
			} else if (e.getMessage().equals(NetworkConnetionException.NOT_LOCATION_POSSIBLE)) {
				return 1;
			}
		}
		return 2;
	}

	public void storeInDataBase(final ArrayList<Airport> listAirports) {
		// The table is emptied before inserting, so an empty list leaves it empty. This runs on
		// IniTask's background thread.
		StorageHelper.deleteTable(getApplicationContext(), AirportsContentProvider.CONTENT_URI);
		for (Airport a : listAirports) {
			//Recovering airport custom attributes
			String rowid = a.getId();
			String name = a.getName();
			String city = a.getCity();
			String iata = a.getIata();
			String icao = a.getIcao();
			//finally insert ROW
			StorageHelper.insertAirport(getApplicationContext(), rowid, name, city, iata, icao, a.getCountry());
		}
	}

	/**
	 * Reloads user access information
	 * 
	 * @return True for a successful reload
	 * @throws NetworkConnetionException 
	 */
	public boolean reloadIni() throws NetworkConnetionException {
		//get user
		User userLogin = mMyApp.getUserLogin();
		//Request ini again
		userLogin = WithingsAPI.getInstance().loginUser(userLogin, mMyApp);
		//store myApp user updated
		mMyApp.setUserLogin(userLogin);

		return true;

	}

	private class GetAirportsNear extends AsyncTask<Void, Void, Integer> {

		@Override
		protected  Integer doInBackground(Void... params) {
			Thread.currentThread().setName("ActivityAirportNear");
			return getData();
		}

		@Override
		protected void onPostExecute(Integer result)     {
			super.onPostExecute(result);

			switch (result) {
			case 0 : // Launch conversion after getting the airports
				setListAdapter(mAirportsNearA);
				break;
			case 1 : // User doesn't have any location
				manageCursor(false);
				break;
			case 2 : // Exception info
				// The dialog is built on the parent activity, since this one runs as a tab child.
				showDialog(getResources().getString(R.string.airports_error_adapter), getParent());
				break;
			default:
				break;
			}
		}
	}


	private class IniTask extends AsyncTask<String, Void, ServerResponse> {

		@Override
		protected ServerResponse  doInBackground(String... params) {
			Thread.currentThread().setName(" ActivityAirportNear-IniTask");
			try {
				// If user is logged, we need to update DB for the autocomplete view
				if (!mMyApp.isUserLogged()) {
					return ServerResponse.SUCCESS;
				} else if (mMyApp.getUserLogin().getVersion() == null) {
					return ServerResponse.SUCCESS;
				} else {

					int count = StorageHelper.getAllAirportsCount(getApplicationContext());
					int num_airports = mMyApp.getUserLogin().getVersion().getNum_airports();

					// Check preference update date with airportTableUpdate from
					// API
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					// Seeds a stored date on first run so the comparison below always has a value
					// to compare against.
					if (!settings.contains(Constants.AIRPORTS_TABLE_UPDATE)) {
						SharedPreferences.Editor editor = settings.edit();
						editor.putString(Constants.AIRPORTS_TABLE_UPDATE, "2011-09-15 12:38:14");
						editor.commit();
					}

					// Download all the airports again when the version changed or the stored count doesn't match
					if (!mVersion.equals(settings.getString(Constants.AIRPORTS_TABLE_UPDATE, ""))
							|| count == 0 || count != num_airports) {
						// If the download throws, storeInDataBase and the date update are skipped,
						// so the old table stays and the next start retries.
						ArrayList<Airport> mAirportsAll = WithingsAPI.getInstance().getAirports(mMyApp);
						storeInDataBase(mAirportsAll);
						// Save the most recent update date in the preferences
						SharedPreferences.Editor editor = settings.edit();
						// The date is saved only after the table has been rewritten.
						editor.putString(Constants.AIRPORTS_TABLE_UPDATE, mVersion);
						editor.commit();
					}
					return ServerResponse.SUCCESS;
				}
			} catch (NetworkConnetionException e) {
				e.printStackTrace();
				if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
					return ServerResponse.ERROR_CONNECTION;
				} else {
					return ServerResponse.UNKNOWN;
				}
			} 
		}

		@Override
		protected void onPostExecute(ServerResponse result)     {
			super.onPostExecute(result);

			if (!isCancelled() && mMyApp != null) {
				switch (result) {
				case SUCCESS :
					// If things went well, we load the database adapter to the autocomplete view
					manageCursor(mLocation != null);
					if (mLocation != null) {
						refreshData();
					}
					break;
				case ERROR_CONNECTION :
					Toast.makeText(ActivityAirportsNear.this, getString(R.string.airportdetails_no_more_info), Toast.LENGTH_SHORT).show();
					break;
				case UNKNOWN :
					Toast.makeText(ActivityAirportsNear.this, getResources().getString(R.string.common_error_unexpected), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
			// Cleared after any result so the next onStart can start a new init.
			mIniTask = null;
		}
	}
}
