/*
 * Lists the user's frequent airports, fetched from the web service, inside a tab of a parent
 * TabActivity. onResume starts a background task whenever the last fetch failed (tryAgain), and a
 * refresh menu item starts one on demand. The task builds mAirlines through fillData, and
 * onPostExecute binds it and writes the count into the label of the third tab. Back sends the app
 * to the home screen instead of closing the activity, and tapping an airport opens its details.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.AirportAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWLog;

public class AirlinesFrec extends ListActivity {
	
	private static String TAG = "AirlinesFrec";
	private WhileWairport mMyApp;
	private AirportAdapter mAirlines;
	/**
	 * Starts true so the first resume loads. fillData clears it before each fetch and sets it
	 * again on any exception, so later resumes reload only after a failure.
	 */
	private boolean tryAgain = true;
	private GetAirportsFrec mGetAirportsFrec;  
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_fast_scroll);

        mMyApp = (WhileWairport) getApplicationContext();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Acts only on the first Back press, not on key repeats. Returning true consumes the
    	// event, so the activity stays alive in the background.
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
    		// Launch the Home Screen
    		Intent setIntent = new Intent(Intent.ACTION_MAIN);
    		setIntent.addCategory(Intent.CATEGORY_HOME);
    		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		startActivity(setIntent);
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void finish() {
    	// Cancels a pending fetch before the activity finishes.
    	if(mGetAirportsFrec != null)
    		mGetAirportsFrec.cancel(true);
    		
    	super.finish();
    }
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(tryAgain){
	        mGetAirportsFrec = new GetAirportsFrec(this);
			mGetAirportsFrec.execute("");
		}
	}



	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
        // Adapter items are Airport objects. Both the id and the whole object are passed to the
        // details screen.
        Airport a = (Airport) getListView().getItemAtPosition(position);
        
        Bundle bundleIt = new Bundle();
		bundleIt.putString("idAirport", a.getId());
		bundleIt.putSerializable("airport", a);
    	Intent intent = new Intent(this, ActivityAirportDetails.class);
    	intent.putExtras(bundleIt);
    	
    	startActivityForResult(intent, ActivitiyID.DETAIL_AIRPORT);
	}
	
	/**
     * Funcion encargada de agregar el menu con las opciones. 
     */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    super.onCreateOptionsMenu(menu);
	    
	    // Item id 9 is the value matched in onMenuItemSelected.
	    menu.add(0, 9, 0, R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);

	    return true;
	}
	
	/** 
     * Funcion encargada de agregar al listener para conocer la opcion que se escogio. 
     */
    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
            switch (item.getItemId()) {
            case 9:
            	// Creates a new task for each refresh, since an AsyncTask instance executes only
            	// once.
            	mGetAirportsFrec = new GetAirportsFrec(this);
    			mGetAirportsFrec.execute("");
            	break;
            }

        return super.onMenuItemSelected(featureId, item);
    }
	
	
	
	private class GetAirportsFrec extends AsyncTask<String, Void, Void>{
		
		/**
		 * Built with the parent activity's context, so the activity has to be hosted in a tab for
		 * the dialog to be created.
		 */
		private final ProgressDialog dialog = new ProgressDialog(getParent());
		
		public GetAirportsFrec(ListActivity airportsAll) {
			
		}
		
		/** The system calls this to perform work before the task is
		 * started. */
		@Override
		protected void onPreExecute() {
			
			dialog.setMessage("Obteniendo aeropuertos...");
			dialog.show();
		}
		/** The system calls this to perform work in a worker thread
		 * and delivers it the parameters given to AsyncTask.execute() */
		@Override
		protected Void doInBackground(String... url) {
			
			int attemps = 0;
			
			// The check flag reaches the service as the string "true".
			fillData(true);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// Se ignora la interrupcion de la espera
			}
			attemps++;
			WWLog.i("torvenor", "Numero de intentos = "+attemps);
			
			dialog.dismiss();
			return null;
		}
		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// mAirlines is null after a network failure. In that case the progress bar stays and
			// the tab label is left unchanged.
			if(mAirlines != null){
		        setListAdapter(mAirlines);
		        findViewById(R.id.progress_bar_layout).setVisibility(View.GONE);
		        
		        // Index 2 is the third tab indicator, and its second child is cast to the label
		        // TextView. Example: 5 airports set it to "Frecuentes (5)".
		        ViewGroup vg = (ViewGroup) ((TabActivity) getParent()).getTabHost().getTabWidget().getChildTabViewAt(2);
		        TextView tv = (TextView) vg.getChildAt(1);
		        
		    	tv.setText("Frecuentes ("+mAirlines.getCount()+")");
			}
			
		}
	}
	
	private boolean fillData(boolean check){
		boolean res = true;
		try{
			tryAgain  = false;
			// The adapter is built on the background thread here but attached to the list only in
			// onPostExecute.
			mAirlines =  new AirportAdapter(this, R.layout.row_airport_frec, WithingsAPI.getInstance().getFrecAirports(String.valueOf(check), mMyApp), 2);
			WWLog.i("torvenor","Numero de aeropuertos en 50km "+mAirlines.getCount());
		}
		catch(NetworkConnetionException e){
			tryAgain  = true;
			
			// The not-logged-in message triggers a relogin with this activity as the context.
			if(e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)){
				mMyApp.relogin(AirlinesFrec.this);
			}
			
			WWLog.i("torvenor",e.getMessage());
			// Only network errors clear the adapter. Other exceptions keep the previous mAirlines,
			// which onPostExecute then binds again.
			mAirlines = null;
			res = false;
		}
		catch(Exception e){
			tryAgain  = true;
			WWLog.i("torvenor","Excepcion no conocida en fillData"+e.toString());
			res = false;
		}
		
		return res; 
	}
	
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

}
