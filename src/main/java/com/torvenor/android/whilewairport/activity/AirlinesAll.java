/*
 * Shows every airline stored in the local airlines content provider as a list, with an
 * autocomplete box that searches the same rows by name, IATA, ICAO or country. In onCreate the
 * table stamp is read into mVersion, from the logged-in user's version data or else from default
 * shared preferences. Each start, and each refresh message from the parent tab, runs a background
 * task that compares that stamp and the local row count with the user's version data. When they
 * differ it downloads the airlines and rewrites the table, then binds cursors to both views on the
 * UI thread. Tapping a row in either view opens AirlinesDetails with a serialized Airline.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.helper.StorageHelper;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.providers.AirlinesContentProvider;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;

public class AirlinesAll extends ListActivity {

	private WhileWairport mMyApp;
	private static String TAG;
	private AutoCompleteTextView mSearchAirline;
	private GetAirlines mGetAirlines; 
	
	private boolean isTaskExecuted = false;
	/**
	 * Holds the last list downloaded by fillData before it is written to the table.
	 */
	private ArrayList<Airline> mAirlines;
	private boolean mShowing;
	
	/**
	 * Table stamp fixed in onCreate. The background task compares it with the stored preference
	 * and writes it back after a successful download.
	 */
	private String mVersion;
	
	/**
	 * Handed to the parent ActivityAirlines. Only MSG_REFRESH_LIST is acted on, and it reruns the
	 * same reload that onStart runs.
	 */
	Handler tabHandler = new Handler(){
        public void handleMessage(Message msg) {
                if (msg.what == ActivityAirlines.MSG_REFRESH_LIST){
                         refreshData();
                        
                }
        }
};
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_fast_scroll_autocomplete);

        TAG = "torvenor-"+this.getClass().getSimpleName();
        mMyApp = (WhileWairport) getApplicationContext();
        
        
        // A user without version data, such as a logged-out one, falls back to the stored
        // preference, which reads as empty if it was never written.
        if(mMyApp.getUserLogin().getVersion() == null){
        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        	mVersion = settings.getString("airlines_table_update", "");
        }
        else{
        	mVersion = mMyApp.getUserLogin().getVersion().getAirline_table_update();
        }
        // child_index is present only when the activity is hosted as a tab. -1 skips the
        // registration, so getParent() is cast to ActivityAirlines only in the tab case.
        int indexTab= getIntent().getIntExtra("child_index", -1);
     	if(indexTab!=-1)
     	{
         ((ActivityAirlines) getParent()).registerChildListener(tabHandler,indexTab);
     	}
        
        
        LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
        // The progress bar layout stays visible while the list has no rows, that is, until
        // manageCursor binds a non-empty adapter.
        getListView().setEmptyView(progressBarLayout);
        
        mAirlines = new ArrayList<Airline>();
        
        
        /* Manejamos el intento de utilizar el teclado antes de tiempo */
        findViewById(R.id.editText1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                mSearchAirline.requestFocus();
            }
      });
        
        
        mSearchAirline = (AutoCompleteTextView) findViewById(R.id.autoCompleteView);
        mSearchAirline.setHint(getString(R.string.airlines_search_hint));
        
        mSearchAirline.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
	        	
				// Items of the dropdown adapter are its cursor moved to the clicked row, and
				// Airline(c) reads that current row.
				Cursor c = (Cursor) listView.getItemAtPosition(position);
				Airline a = new Airline(c);
				
				Bundle bundleIt = new Bundle();
				bundleIt.putSerializable("airline", a);
	        	Intent intent = new Intent(AirlinesAll.this, AirlinesDetails.class);
	        	intent.putExtras(bundleIt);
	        	
	        	startActivityForResult(intent, ActivitiyID.DETAIL_AIRLINE);
			}
		});
        
        // Keeps the soft keyboard hidden when the screen opens, even though the search box exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    
    @Override
    protected void onStart() {
    	super.onStart();
    	// Reloads on every start, including a return from the details screen. onStop cancels the
    	// task started here.
    	refreshData();
    }
    
    /**
     * Opens two separate managed cursors over the same projection, one for the dropdown and one
     * for the list. Filtering the dropdown swaps only its own cursor, so the full list is left
     * intact. Both cursors follow the activity lifecycle through startManagingCursor.
     */
    private void manageCursor() 
    {

        //Get all of the rows from the database and create the item list
        Cursor cursorAutoText = openCursor();
        startManagingCursor(cursorAutoText);
        
        String[] fromAutoText = new String[] {"name"};
        int[] toAutoText = new int[] { android.R.id.text1};
        
        final SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_dropdown_item_1line, cursorAutoText, fromAutoText, toAutoText);
        mSearchAirline.setAdapter(adapter);
        
        
        Cursor cursorList = openCursor();
        startManagingCursor(cursorList);
        
        String[] fromList = new String[] {"name"};
        int[] toList = new int[] { R.id.name_airline};

        // Now create a simple cursor adapter and set it to display
        SimpleCursorAdapter airlinesAdapter = new SimpleCursorAdapter(this, R.layout.row_airline, cursorList, fromList, toList);
        
        setListAdapter(airlinesAdapter);
        
        // Without this converter, picking a suggestion would put the cursor's toString into the
        // text box. With it, the name column is written instead.
        adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
            public String convertToString(android.database.Cursor cur) {
                int index = cur.getColumnIndexOrThrow("name");
                String str = cur.getString(index);
                return str;
            }
        });
        
        adapter.setFilterQueryProvider(new FilterQueryProvider() {
            public Cursor runQuery(CharSequence constraint) {

                String[] projection = { "_id", "name", "icao", "iata", "country" };
                String selection = "name LIKE ? OR iata LIKE ? OR icao LIKE ? OR country LIKE ? ";
                
                //Obtenemos el constraint par enviarlo a la base de datos
                String constraintString = "%"+ (constraint == null ? "" : constraint).toString().trim()+"%";
                
                //Pasamos el constraint como argumento.
                String[] selectionArgs = new String[] { constraintString , constraintString.toUpperCase(), constraintString.toUpperCase(), constraintString };

                //Ejecutamos la consulta
                Cursor cursor = getContentResolver().query(AirlinesContentProvider.CONTENT_URI, projection, selection , selectionArgs, null);
                return cursor;

            }
        });
        
    }
    
    /**
     * Has no selection and no sort order, so rows arrive in the provider's own order. managedQuery
     * ties the cursor to the activity lifecycle.
     */
    private Cursor openCursor() 
    {
        String[] projection = { "_id", "name", "icao", "iata", "country" };

        @SuppressWarnings("deprecation")
		Cursor cursor = managedQuery(AirlinesContentProvider.CONTENT_URI, projection, null, null, null);
        return cursor;
    }
	


	@Override
	protected void onResume() {
		super.onResume();
		
		if(mMyApp == null)
			mMyApp = (WhileWairport) getApplicationContext();
	}
	

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		removeWindow();
		
		// cancel(true) also interrupts the worker thread. A cancelled task never runs
		// onPostExecute, so manageCursor is not called after the stop.
		if(mGetAirlines != null)
			mGetAirlines.cancel(true);
	}
	

	
	
	private void removeWindow(){
		if (mShowing) {
			mShowing = false;
	     }
		
	}
	
	

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// List items are the list adapter's cursor positioned at the tapped row.
		Cursor c = (Cursor) l.getItemAtPosition(position);
		Airline a = new Airline(c);
		
		
		Bundle bundleIt = new Bundle();
		bundleIt.putSerializable("airline", a);
    	Intent intent = new Intent(this, AirlinesDetails.class);
    	intent.putExtras(bundleIt);
    	
    	startActivityForResult(intent, ActivitiyID.DETAIL_AIRLINE);
	}

	private class GetAirlines extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			// Without a logged-in user holding version data, no download happens. onPostExecute
			// still binds whatever is already in the local table.
			if(mMyApp.isUserLogged() && mMyApp.getUserLogin().getVersion() != null){ //Cargamos la informacion de las aerolineas si el usuario se encuentra logeado
				
				int count = StorageHelper.getAllAirlinesCount(getApplicationContext());
				int num_airlines = mMyApp.getUserLogin().getVersion().getNum_airlines();
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// On first run, seeds the preference with a fixed default stamp so the comparison
				// below always has a stored value.
				if(!settings.contains("airlines_table_update")){
					SharedPreferences.Editor editor = settings.edit();
	        		editor.putString("airlines_table_update", "2011-09-15 12:38:14");
	        		editor.commit();
				}
	        	// Downloads when the stamp differs from the stored one, when the local count
	        	// differs from the server count, or when the table is empty. Example: equal stamps
	        	// and 900 local rows against 900 on the server skip the download, while 0 local
	        	// rows always trigger one.
	        	if(!mVersion.equals(settings.getString("airlines_table_update", "")) || count != num_airlines || count == 0){
	        	
	        		// The stamp is saved only after fillData succeeds, so a failed download is
	        		// retried on the next start.
	        		if(fillData()){
	        		
	        			SharedPreferences.Editor editor = settings.edit();
	        			editor.putString("airlines_table_update", mVersion);
	        			editor.commit();
	        		}
	        	}
	        }
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Runs on the UI thread and binds the adapters whether or not a download took place.
			manageCursor();
		}
		
		
	}
	

	
	/**
	 * Creates a fresh task for each call, because an AsyncTask instance can execute only once.
	 * mGetAirlines keeps only the latest task, and that is the one onStop cancels.
	 */
	private void refreshData(){
		
		mGetAirlines  = new GetAirlines();
		mGetAirlines.execute();
	}
	
	
	/**
	 * Empties the whole table first and then inserts the rows one at a time. An empty list
	 * therefore leaves the table empty, and an exception partway through reaches the catch blocks
	 * in fillData.
	 */
	public void storeInDataBase(ArrayList<Airline> list) {

		StorageHelper.deleteTable(getApplicationContext(), AirlinesContentProvider.CONTENT_URI);
		
		for(Airline a : list){
			final String rowid = a.getId();
			final String name = a.getName();
			final String country = a.getCountry();
			final String iata = a.getIata();
			final String icao = a.getIcao();
			
			StorageHelper.insertAirline(getApplicationContext(), rowid, name, country, iata, icao);
		}
	}
	

	/**
	 * Funcion encargada de cargar la informacion desde el Webservice y escribirla en una nueva base de datos
	 */
	private boolean fillData(){
		// Also stays true when no download is needed, because only an exception sets it to false.
		boolean res = true;
		
		try{
			
			int num_airlines = mMyApp.getUserLogin().getVersion().getNum_airlines();
			int count = StorageHelper.getAllAirlinesCount(getApplicationContext());
			
			// Here mVersion is compared with the fixed default stamp rather than with the stored
			// preference. A non-default stamp, a count mismatch or an empty table each lead to a
			// download.
			if(!mVersion.equals("2011-09-15 12:38:14") || count != num_airlines || count == 0){
				WWLog.i(TAG, "Found a different version in airlines");
				mAirlines = WithingsAPI.getInstance().getAirlines("get_airlines", null, mMyApp);
				storeInDataBase(mAirlines);
				
			}
			
		}
		catch(NetworkConnetionException e){
			e.printStackTrace();
			res =  false;
		}
		catch(Exception e){
			e.printStackTrace();
			res =  false;
		}
		
		
		return res;
	}
	
	/**
	 * Logs the stored user in again and replaces the application's user with the result. It
	 * returns true whenever no exception is thrown, and a network failure reaches the caller as
	 * NetworkConnetionException.
	 */
	public boolean reloadIni() throws NetworkConnetionException{
		User userLogin = mMyApp.getUserLogin();
		
		userLogin = WithingsAPI.getInstance().loginUser(userLogin, mMyApp);
		mMyApp.setUserLogin(userLogin);
		
		return true;
	}
}
