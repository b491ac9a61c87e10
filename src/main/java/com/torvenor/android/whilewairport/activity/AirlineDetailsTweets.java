/*
 * Shows tweets about an airline, either as one list or as groups by source. A GetTweets task runs
 * fillData in the background, which fetches three feeds ("mix", "hashtag", "airline"), joins them
 * into mTweets and makes one Group for each non-empty feed. With fewer than 20 mix tweets it shows
 * those tweets directly; otherwise it shows the groups. onPostExecute puts the mix count on the
 * parent's second tab, picks the hint layout, the tweet adapter or the group adapter, and hides
 * the progress bar. In grouped mode a row click opens ActivityGroupDetail with that group's
 * tweets.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.GroupAdapter;
import com.torvenor.android.whilewairport.adapter.TweetAdapter;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.model.Tweet;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

import java.util.ArrayList;
import java.util.List;

public class AirlineDetailsTweets extends ListActivity {
	private WhileWairport mMyApp;
	private Airline mAirline;
	private TweetAdapter mTweetsA;
	private LinearLayout progressBarLayout;
	/**
	 * All three feeds in fetch order; grouped row clicks filter this list by type.
	 */
	private List<Tweet> mTweets;
	private List<Tweet>mTweetsAll;
	private List<Tweet>mTweetsOn;
	private List<Tweet>mTweetsHash;

	private GroupAdapter mGTweetsA;
	private boolean mGroup;
	private GetTweets mGetTweets;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMyApp = (WhileWairport) getApplicationContext();
        setContentView(R.layout.listview_normal_scroll);
        
		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
		// The starting intent must carry an "airline" extra; its name is also part of two group
		// type strings.
		mAirline=(Airline)getIntent().getExtras().getSerializable("airline");
		mGetTweets = new GetTweets();
		mGetTweets.execute();
    }
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
      	super.onListItemClick(l, v, position, id);
      	
      	ArrayList<Tweet> selectedTweets=new ArrayList<Tweet>();
		ViewGroup vg=(ViewGroup)v;
		if (mGroup){
			// A group row keeps its label view as the first child of its first child, and the tag
			// on that view holds the group type.
			ViewGroup vc=(ViewGroup)vg.getChildAt(0);
			String typeSelected=(String)vc.getChildAt(0).getTag();
			for(Tweet t:mTweets){
					// This is a substring test, so a tweet is kept whenever its type occurs
					// anywhere inside the row's type string, which ends with the airline name for
					// two of the groups.
					if (typeSelected.contains(t.getType())){
						selectedTweets.add(t);
					}
				
			}
			Bundle bundleIt=new Bundle();
			bundleIt.putInt("groupType", 1);
			// The label shown on the row goes to the detail screen together with groupType 1.
			bundleIt.putString("category_label", ((TextView)vc.getChildAt(0)).getText().toString());
			bundleIt.putSerializable("selectedItems", selectedTweets);
			Intent intent = new Intent(this, ActivityGroupDetail.class);
		    intent.putExtras(bundleIt);
		    
	        startActivity(intent);
		}

	
	}
	
	@Override
         public void finish(){
       	// mGetTweets is assigned in onCreate and on each refresh, so the task being cancelled is
       	// the current one.
       	mGetTweets.cancel(true);
       	super.finish();
       }
       
	
	
	
	private boolean fillData() {
		
		try {
			
			// A new list on each call keeps a refresh from adding a second copy of the tweets.
			mTweets= new ArrayList<Tweet>();
			mTweetsAll=WithingsAPI.getInstance().getTweetsAirline(mAirline, "mix", mMyApp);
			mTweetsHash=WithingsAPI.getInstance().getTweetsAirline(mAirline, "hashtag", mMyApp);
			mTweetsOn=WithingsAPI.getInstance().getTweetsAirline(mAirline, "airline", mMyApp);

			
			ArrayList<Group> groups =new ArrayList<Group>();
            Group g=new Group();
			
            mTweets.addAll(mTweetsAll);
            g=new Group();
            // Each group records its feed's size and is added only when that size is above 0; with
            // an empty hashtag feed, for example, only two groups remain.
            int s=mTweetsAll.size();
            g.setNum(s);
            g.setType("twitters_mix");
            if (s>0){
            	groups.add(g);
            }
			
            mTweets.addAll(mTweetsHash);
            g=new Group();
            s=mTweetsHash.size();
            g.setNum(s);
            // The group type joins a fixed prefix with the airline name; the row's tag is later
            // matched against tweet types in onListItemClick.
            g.setType("twitters_for_hashtagWW"+mAirline.getName());
            if (s>0){
            	groups.add(g);
            }
            
            mTweets.addAll(mTweetsOn);
            g=new Group();
            s=mTweetsOn.size();
            g.setNum(s);
            g.setType("twitters_on_airline"+mAirline.getName());
            if (s>0){
            	groups.add(g);
            }
			
			// Only the mix feed's size picks the mode. With 19 mix tweets, those 19 are listed and
			// the hashtag and airline feeds are not shown; with 20 or more, all non-empty feeds
			// appear as groups.
			if (mTweetsAll.size() <20){
				//Mostramos los tweets
				mGroup=false;
				
				mTweetsA =new TweetAdapter(this, R.layout.row_tweet, mTweetsAll, this);
				
			}else{
				//Mostramos Groups
				mGroup=true;

				mGTweetsA =new GroupAdapter(this, R.layout.row_group, groups);
				mGTweetsA.setmTypeItems("tweets");

			}

		} catch (Exception e) {
			// On any failure both adapters are cleared, so onPostExecute shows the error dialog. A
			// not-logged-in error also starts a relogin, but nothing retries the fetch.
			if (NetworkConnetionException.NOT_LOGGED.equals(e.getMessage())) {
				mMyApp.relogin(this);
			}
			mTweetsA = null;
			mGTweetsA = null;
		}

		return true;
	}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {

			super.onCreateOptionsMenu(menu);

			// Item id 20 is the one onMenuItemSelected matches to start a fresh GetTweets task.
			menu.add(0, 20, 0, R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);


			return true;
		}

		
		/**
		 * Items de menu seleccionados
		 * 
		 */
		@Override
		public boolean onMenuItemSelected(int featureId, MenuItem item) {

			switch (item.getItemId()) {
			
			case 20:
				mGetTweets = new GetTweets();
    			mGetTweets.execute();
				break;
			}
			
			
			return super.onMenuItemSelected(featureId, item);
		}
		
	
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void showDialog(String str, Context ctx) {
		if(!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(str)
		       .setCancelable(false)
		       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	  
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		}
	}

	
	 private class GetTweets extends AsyncTask<Void,Void,Void>{

			@Override
			protected Void doInBackground(Void... arg0) {
				fillData();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// This needs the parent to be a TabActivity whose tab at index 1 holds a TextView
				// as its second child; it becomes "Tweets (n)" from the mix feed size.
				if (mTweetsAll!=null && mTweetsAll.size()>0){
					TabHost th=((TabActivity) getParent()).getTabHost();
					ViewGroup vg = (ViewGroup)th.getTabWidget().getChildTabViewAt(1);
					TextView tv=(TextView)vg.getChildAt(1);
					tv.setText("Tweets ("+mTweetsAll.size()+")");

				}
				
					// Since && binds tighter than ||, this takes the hint layout when either
					// adapter exists and holds no items.
					if ((mTweetsA!=null) && (mTweetsA.getCount()==0)||(mGTweetsA!=null) && (mGTweetsA.getCount()==0)){
						setContentView(R.layout.listview_hint);
						 
					      // Get a reference to the ViewStub
					      ViewStub stub = (ViewStub)findViewById(R.id.no_items);
					      ListView lv = (ListView)findViewById(android.R.id.list);
					      lv.setEmptyView(stub);
					      TextView mTv= (TextView)findViewById(R.id.hint_message);
							mTv.setText(getString(R.string.tweets_hint_airline));

					}else if(mTweetsA!=null && !mGroup){
						setListAdapter(mTweetsA);
					} else if(mGTweetsA!=null && mGroup){
						setListAdapter(mGTweetsA);
					}else{
						showDialog(getResources().getString(R.string.common_error_adapter), getParent());
						
					}
				
				// The progress bar is hidden after every outcome, including the error dialog.
				progressBarLayout.setVisibility(View.GONE);

			}
			  
		  }

    
}
