package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.MessageContainer;
import com.torvenor.android.whilewairport.adapter.ThreadAdapter;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.Constants;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Lists the message threads of one box, "received" or "sent", five at a time. It loads the next
 * page when the list is scrolled to its end.
 */
public class MessagesThreads extends ListActivity {

	private static String TAG = "MessagesThreads";
	private LinearLayout progressBarLayout;
	private GetThreads mGetThreads;
	private ArrayList<MessageW> mThreads;
	private ThreadAdapter mThreadsA;	
	private ThreadOperations mThreadOperations;
	private WhileWairport mMyApp;
	private String mType;
	private View mFooterView;
	private int mIndexMessages; //when this is set to 0 the service brings the first 5 messages
	private boolean mLoadingMore; // Telling the app when we are loading more items from the web API
	private boolean mRefreshActicity;
	
	// Listener to listen for the tab change and get data again
	Handler tabHandler = new Handler() {
	    // The parent tab sends REFRESH_OPTION to reload this list from the first page.
	    public void handleMessage(Message msg) {
	    	if (msg.what == Constants.REFRESH_OPTION) {
	    		refreshData();
	    	}
	    }
	};
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_fast_scroll);
        // The extras must hold "type". Only "received" and "sent" are handled anywhere in this
        // class.
        mType = getIntent().getExtras().getString("type");
        int indexTab = getIntent().getIntExtra("child_index", -1);
        // -1 means no child_index was passed, so the activity does not register with the parent.
        if (indexTab != -1) {
			((ActivityMyMessages)getParent()).registerChildListener(tabHandler, indexTab);
		}
        mMyApp = (WhileWairport) getApplicationContext();
        progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

        mLoadingMore = false;
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFooterView = inflater.inflate(R.layout.listfooter,null,false);
        // The footer is added before GetThreads sets any adapter, and it is not selectable, so
        // clicks on it never reach onListItemClick.
        getListView().addFooterView(mFooterView, null, false);
        // Making the search in background for get the messages from the row       
        mGetThreads = new GetThreads();
        mGetThreads.execute();        
    }
		
	/**
	 * Refresh the data and remove any message pushed
	 */
	public void refreshData() {
		// Offset 0 makes the next fetch start from the first page. The flag makes onScroll skip
		// one callback while the list is rebuilt.
		mIndexMessages = 0;
		mRefreshActicity = true;
		mThreads = new ArrayList<MessageW>();
		// With no adapter, getData builds a new one around the freshly fetched page.
		mThreadsA = null;
		// show the footer again with the loading text
		ViewGroup vg = (ViewGroup)mFooterView;
	    TextView tv = (TextView) vg.getChildAt(0);
	    tv.setText(getResources().getString(R.string.common_footer_loading_more_data));
		tv.setVisibility(View.VISIBLE);
		// update
		if (mType.equals("sent")) {
			// The container is cleared because getData appends every fetched thread to it.
			// Otherwise old threads would stay next to the new ones.
			MessageContainer.getInstance().clearSentbox();		
		}
		else if (mType.equals("received")) {
			MessageContainer.getInstance().clearInbox();		
		}
		// call to reload the data
		mLoadingMore = false;
		WWLog.i(TAG, "call to GetThreads in refreshing the activity");
		mGetThreads = new GetThreads();
	    mGetThreads.execute();        
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WWLog.d(TAG, "mIndexMessages = " + mIndexMessages);
		if (mThreadsA != null) {
			// The offset is synced to the rows actually shown. For example, pages of 5 and 3 leave
			// the offset at 10 while the count is 8, and this resets it to 8.
			mIndexMessages = mThreadsA.getCount();
		}
		WWLog.d(TAG, "there a total of " + mIndexMessages + "messages shown on the screen");
	}
	
	/**
	 * This method is to set the threads from the Container
	 */
	private void setThreadsFromContainer() {
		// Get the data from the adapter and setup the list
		mThreads = new ArrayList<MessageW>(mType.equals("received")?MessageContainer.getInstance().getInbox():MessageContainer.getInstance().getSentbox());
		mThreadsA = new ThreadAdapter(this, R.layout.row_thread, mThreads, mType);
		setListAdapter(mThreadsA);
	}
	
	/* (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		MessageW t = (MessageW)getListView().getItemAtPosition(position);
		// Set the operation to detail
		mThreadOperations = new ThreadOperations(this, t, "mark_read");
		mThreadOperations.execute("");
		
		Intent intent = new Intent();
		intent.setClass(this, MessageThreadDetails.class);
		Bundle bundleIt = new Bundle();
		bundleIt.putSerializable("thread", t);
		bundleIt.putString("type", mType);
		intent.putExtras(bundleIt);
		startActivityForResult(intent, ActivitiyID.THREAD_DETAILS);
	}
	
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void finish() {
		// cancel(true) keeps a pending fetch's onPostExecute from running on a finishing activity.
		if (mGetThreads != null) {
			mGetThreads.cancel(true);
		}
		super.finish();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, ActivitiyID.MESSAGES_THREADS, 0,R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);
		return true;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onMenuItemSelected(int, android.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
	    case ActivitiyID.MESSAGES_THREADS:
	    	//refresh the data and re-push de threads
	    	refreshData();
	    	break;
	    default:
	    	break;
		}

        return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Runs on a plain thread started by onScroll, so getData stays off the UI thread. All UI work
	 * is posted back with runOnUiThread.
	 */
	private final Runnable mLoadMoreListItems = new Runnable() {

		/* (non-Javadoc)
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// This stays true until mReturnRes receives a non-empty page. An error or an empty
			// page therefore stops further loading until refreshData.
			mLoadingMore = true;
			WWLog.i(TAG, "enter in load more items");
			if (getData(5) == 0) {
				runOnUiThread(mReturnRes);
			}
			else {
				runOnUiThread(mShowError);
			}
		}
		
	};
	
	/**
	 * runnable helper to tell the user that the next items could not be loaded from the web service
	 */
	private final Runnable mShowError = new Runnable() {
		public void run() {
			WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_adapter), MessagesThreads.this.getParent());
		}
	};
	
	/**
	 * runnable helper to update the UI to be invoked when we try to load more items from the web service
	 */
	private final Runnable mReturnRes = new Runnable() {
		public void run() {
			WWLog.i(TAG, "call the runnable to update UI");
			// mThreads holds only the page just fetched, because getData replaces it on every
			// call.
			if (mThreads != null && mThreads.size() > 0) {
				// add the new results to the adapter
				int count = mThreads.size();
				for (int i=0; i<count; i++) {
					mThreadsA.add(mThreads.get(i));
				}
				WWLog.i(TAG,"add 1 item to the adapter");
			}
			WWLog.i(TAG,"refresh the listview");
			mThreadsA.notifyDataSetChanged();
			// allow loading more items while the service keeps returning results
			if (mThreads.size() > 0) {
				mLoadingMore = false;
				WWLog.i(TAG,"mThreads is > than 0");
			}
			// if there a no more threads to added hide the footer
			else if (mThreads.size() == 0) {
				WWLog.i(TAG,	"no more threads to be added");
				ViewGroup vg = (ViewGroup)mFooterView;
			    TextView tv = (TextView) vg.getChildAt(0);
			    tv.setText("");
				tv.setVisibility(View.GONE);
			}
		}
	};
	
    /**
     * Get the data from the webservice
     * @return Integer 0 on success, 2 when not logged in, -1 on other errors
     */
    private Integer getData(int limit) {
    	try {
    		MessageFormat mask = new MessageFormat("getThreads({0}, {1}, {2})");
    		Object[] items = {mType, mIndexMessages, limit};
    		WWLog.d(TAG,  mask.format(items));
    		mThreads = WithingsAPI.getInstance().getThreads(mType, mIndexMessages, limit, mMyApp);
    		WWLog.d(TAG, "getData -> " + mThreads.size() + " messages ");
    		// add the limit to the index of messages in the main web service
    		if (mThreads.size() > 0) {
    			mIndexMessages += limit;
    			WWLog.d(TAG, "index of messages = " + mIndexMessages);
    		}
    		// Populate the MessageContainer of threads
    		Iterator<MessageW> iter = mThreads.iterator();    			
			while(iter.hasNext()) {
				MessageW m = iter.next();
				if (mType.equals("received")) {
					MessageContainer.getInstance().addItemInbox(m);
					WWLog.d(TAG, "added message with content = " + m.getLastMessage());
				}
				else if (mType.equals("sent")) {
					MessageContainer.getInstance().addItemSentbox(m);
				}
			}    		
    		// The adapter is created only on the first load or after a refresh, and its list is
    		// this first page. Later pages are appended in mReturnRes.
    		if (mThreadsA == null) {
    			WWLog.d(TAG, "inicia la variable mThreadsA");
    			mThreadsA = new ThreadAdapter(this, R.layout.row_thread, mThreads, mType);
    		}
    		// return success
    		return 0;
		} catch (Exception e) {
			if (NetworkConnetionException.NOT_LOGGED.equals(e.getMessage())) {
			    return 2;
			}
			return -1;
		}
    }
	
    /**
     * Invoke the withings API to mark the message as read
     * @return Integer
     */
    private int doOperation(MessageW message, String typeOp) {
    	User userApp = mMyApp.getUserLogin();
    	String userAppID = userApp.getUserID();
    	ArrayList<MessageW> container;
    	if (mType.equals("received")) {
    		container = MessageContainer.getInstance().getInbox();
    	}
    	else {
    		container = MessageContainer.getInstance().getSentbox();
    	}
    	try {
    		if (typeOp.equals("mark_read")) {
				WithingsAPI.getInstance().message_mark_read(message, mMyApp);
				// mark the thread as read in the Message Container
				// and decrease the unread counter of the user logged in
				Iterator<MessageW> iter = container.iterator();			
				while(iter.hasNext()) {
					MessageW m = iter.next();
					if (m.getIdMessage().equals(message.getIdMessage())) {
						int num = userApp.getUnread();
						// The read flag checked depends on whether the user is the sender or the
						// receiver. Each flag that goes from "0" to "1" lowers the unread count by
						// one.
						if (message.getSender().getUserID().equals(userAppID) && m.getFrom_readed().equals("0")) {
							m.setFrom_readed("1");
							num--;
							userApp.setUnread(num);
						}
						else if (message.getReceiver().getUserID().equals(userAppID) && m.getTo_readed().equals("0")) {
							m.setTo_readed("1");
							num--;
							userApp.setUnread(num);
						}
					}
				}
				return 0;
			}
		} catch (Exception e) {
			if (NetworkConnetionException.NOT_LOGGED.equals(e.getMessage())) {
			    return 1;
			}
			return 2;
		}
    	return 0;
    }
    
	/**
	 * task to make a request to the webservice for do different operations
	 * 
	 */
	private class ThreadOperations extends AsyncTask<String, Void, Integer> {
		
		private final ProgressDialog dialog = new ProgressDialog(MessagesThreads.this);
		private final MessageW message;
		private final String typeOp;

		
		public ThreadOperations(ListActivity activity, MessageW m, String t) {
			super();
			this.message = m;
			this.typeOp = t;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.common_getting_data));
			this.dialog.show();
		}

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		protected Integer doInBackground(final String... args) {
            return doOperation(message, typeOp);
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(Result)
		 */
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// Every nonzero result, including not logged in, gets the same generic alert.
			switch (result) {
			case 0:
				setThreadsFromContainer();
				break;
			default:
				WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_adapter), MessagesThreads.this.getParent());
				break;
			}
		}
	}
	
	
	 /**
     * task to make a request to the webservice for getting treads for the user login
     * 
     */
    private class GetThreads extends AsyncTask<Void, Void, Integer> {
    	/**
    	 * Set on the background thread and read in onPostExecute.
    	 */
    	private boolean relogged;
        
    	/*
    	 * (non-Javadoc)
    	 * @see android.os.AsyncTask#doInBackground(Params[])
    	 */
		protected Integer doInBackground(final Void... args) {
	    	Integer result = getData(5);
	    	// the login goes to the network: here, not on the UI thread
	    	if (result == 2) relogged = mMyApp.relogin(MessagesThreads.this);
	    	return result;
	    }
        
        /*
         *  (non-Javadoc)
         * @see android.os.AsyncTask#onPostExecute(Result)
         */
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			switch (result) {
			case 0:
				WWLog.i(TAG, "Threads are set");
				// The scroll listener is installed only after the first successful load, so a
				// load-more never runs without an adapter.
				setListAdapter(mThreadsA);
				getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
					
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					// load more items when the end of the list is reached
	 					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	 					// The total includes the footer. With 5 threads on screen, first 0 plus
	 					// visible 6 equals total 6, which triggers a load.
	 					int lastInScreen = firstVisibleItem + visibleItemCount;
	 					if ((lastInScreen == totalItemCount) && !(mLoadingMore) && !(mRefreshActicity)) {
	 						WWLog.i(TAG, "start the Thread to load more items");
	 						mLoadingMore = true; // one page at a time: later scroll events start no second load
	 						Thread thread =  new Thread(null, mLoadMoreListItems);
	 						thread.start();
	 					}
	 					// Any scroll callback clears the refresh flag, so a refresh suppresses
	 					// exactly one load trigger.
	 					mRefreshActicity = false;
					}
				});
	        	if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.GONE);
				}
				break;
			case 2:
				// The fetch is retried only when relogin succeeded. Otherwise the progress bar
				// stays and no alert is shown.
				if (relogged) {
					// retry the operation
					mGetThreads = new GetThreads();
					mGetThreads.execute();
				}
				break;
			case -1:
				WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_adapter), MessagesThreads.this.getParent());
				if (progressBarLayout != null) {
					progressBarLayout.setVisibility(View.GONE);
				}
				break;

			default:
				break;
			}
		}
    }
}
