/*
 * Lists the user's upcoming airlines in a tab, wired with AndroidAnnotations. @EActivity supplies
 * the layout, @ViewById injects the view stubs, and @AfterViews methods run once the views are
 * injected. For a logged-in user, updateAirlines starts a task that requests "future_airlines"
 * from the web service and wraps the result in an AirlineProxAdapter. On the UI thread it then
 * either shows the list with the count in the second tab's label, or switches the empty view to a
 * no-items hint. The parent ActivityAirlines can request a reload through the registered handler,
 * and logged-out users get launchLogin.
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
import com.torvenor.android.whilewairport.adapter.AirlineProxAdapter;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

	/**
	 * The layout comes from this annotation, which is why onCreate does not call setContentView.
	 */
	@EActivity(R.layout.listview_hint)
public class AirlinesNext extends ListActivity {

	private WhileWairport mMyApp;
	private GetAirlineProx mGetAirlineProx;
	private AirlineProxAdapter adapter;
	
	
	 /**
	  * Registered with the parent tab activity. MSG_REFRESH_LIST reruns updateAirlines.
	  */
	 Handler tabHandler = new Handler(){
         public void handleMessage(Message msg) {
                 if (msg.what == ActivityAirlines.MSG_REFRESH_LIST){
                         updateAirlines();
                         
                 }
         }
	 };
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApp = (WhileWairport) getApplicationContext();
        
        // Registers with the parent only when the activity is hosted as a tab that passed
        // child_index.
        int indexTab= getIntent().getIntExtra("child_index", -1);
    	if(indexTab!=-1)
    	{
        ((ActivityAirlines) getParent()).registerChildListener(tabHandler,indexTab);
    	}
       
       
    }
	
	@ViewById (R.id.loading_empty) ViewStub loadingView;
    @ViewById (R.id.no_items) ViewStub noItemsView;
    @ViewById (R.id.user_not_logged) ViewStub userNotLogged;
    
    
    @AfterViews
    void setEmptyView() {
        // Logged-in users see the loading stub until rows arrive, while others see the stub that
        // prompts them to log in.
        if (mMyApp.isUserLogged())
            getListView().setEmptyView(loadingView);
        else
            getListView().setEmptyView(userNotLogged);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    
    	@AfterViews
    	void updateAirlines() {
    		if (mMyApp.isUserLogged())
            {
    	        mGetAirlineProx = new GetAirlineProx();
    	        mGetAirlineProx.execute();
            }
    	}
    	
    	
    	@Override
    	public void finish() {
    		if(mGetAirlineProx != null)
    			mGetAirlineProx.cancel(true);
    		
    		super.finish();
    	}

    
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels and drops a running task on stop, so its onPostExecute cannot touch the views
		// afterwards.
		if(mGetAirlineProx != null && !mGetAirlineProx.isCancelled()){
			mGetAirlineProx.cancel(true);
			mGetAirlineProx = null;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this,AirlinesDetails.class);
		Airline a = (Airline) l.getItemAtPosition(position);
    	
		Bundle bundleIt = new Bundle();
		bundleIt.putSerializable("airline", a);
    	intent.putExtras(bundleIt);
    	
    	startActivityForResult(intent, ActivitiyID.DETAIL_AIRLINE);
    }
	
	 public void launchLogin(final View view){
	 	Intent intent = new Intent(this,ActivityLogin.class);
	 	// With NEW_TASK plus CLEAR_TASK, the existing task is cleared and the login screen becomes
	 	// the root of a fresh task.
	 	intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	 	startActivity(intent);
	 }

	
	private class GetAirlineProx extends AsyncTask<Void, Void, Void>{
		
		@Override
		protected Void doInBackground(Void... params) {
			fillData();
	        return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// A null or empty adapter falls to the else branch. Example: 3 airlines set the second
			// tab's label to the airline_next string followed by "(3)".
			if(adapter != null && adapter.getCount() > 0){
				setListAdapter(adapter);
				ViewGroup vg = (ViewGroup) ((TabActivity) getParent()).getTabHost().getTabWidget().getChildTabViewAt(1);
				
				TextView tv = (TextView) vg.getChildAt(1);
				
				tv.setText(getString(R.string.airline_next)+"("+adapter.getCount()+")");
			}
			else{
				
				 // Swaps the empty view to the no-items stub, hides the loading stub and fills the
				 // hint text with the no-future-airlines message.
				 getListView().setEmptyView(noItemsView);
				 loadingView.setVisibility(View.GONE);
				 ((TextView) findViewById(R.id.hint_message)).setText(getString(R.string.airline_no_future));
				
			}
		}
		
		
	}
	
	
	private boolean fillData(){
		
		try{
			// On failure the adapter field keeps whatever an earlier run left in it.
			adapter =  new AirlineProxAdapter(this, R.layout.row_airport_prox, WithingsAPI.getInstance().getAirlines("future_airlines", null, mMyApp));
		}
		catch(NetworkConnetionException e){
			
			// Only the not-logged-in message leads to a relogin and a log entry. Other network
			// errors pass without either.
			if(e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)){
				mMyApp.relogin(AirlinesNext.this);
				WWLog.d("torvenor",e.getMessage());
			}
			
		}
		catch (Exception e) {
			WWLog.d("torvenor",e.getMessage());
		}
		
			
		// Returns true whenever any adapter exists, including one left from an earlier run.
		// doInBackground ignores the value.
		return adapter != null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
}
