/*
 * Shows an airline's comments in a list, with an add-comment button placed above it. onCreate
 * builds the button, reads the airline from the intent and starts a GetComments task. That task
 * runs getData in the background to fetch the comments and build a CommentAdapter in a field, then
 * on the UI thread chooses between a hint layout for an empty result and the list layout, and sets
 * the adapter. A reload starts after AddCommentAirline returns RESULT_OK for request 32, from the
 * refresh menu item 19, and in onResume when the last load threw.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.CommentAdapter;
import com.torvenor.android.whilewairport.adapter.GroupAdapter;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.model.Group;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.Utils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;
import java.util.List;

public class AirlineDetailsComments extends ListActivity{

	private CommentAdapter mCommentsA;
	
	private GroupAdapter mGCommentsA;
	private Button mBtAddComment;
	private WhileWairport mMyApp;
	/**
	 * Replaced by a new task on every reload, because an AsyncTask can be executed only once;
	 * finish cancels whichever task is current.
	 */
	GetComments mGetComments;
	private Airline mAirline;
    private LinearLayout progressBarLayout;
	/**
	 * Filled by getData on the background thread and read by onListItemClick on the UI thread.
	 */
	List<Comment> mComments;
	private LinearLayout mLinearLayout;
	/**
	 * Chooses between the group adapter and the comment adapter in onPostExecute and enables row
	 * clicks in onListItemClick; getData sets it to false.
	 */
	private boolean mGroup;
	/**
	 * Set to true when getData throws, so that the next onResume starts the load again.
	 */
	private boolean tryAgain;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mMyApp = (WhileWairport) getApplicationContext();

        setContentView(R.layout.listview_normal_scroll);
        
        progressBarLayout = (LinearLayout)findViewById(R.id.progress_bar_layout);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mLinearLayout=(LinearLayout) findViewById(R.id.list_items);
		
		// Inflated without a parent, so its layout params are set by hand below before it is added
		// to the list container.
		mBtAddComment=(Button)inflater.inflate(R.layout.bt_yellow, null);
				

		LinearLayout.LayoutParams lyp1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);

		lyp1.gravity = Gravity.RIGHT;
		// Margins are in pixels: the button sits to the right with 10 below it and none on the
		// other sides.
		lyp1.setMargins(0, 0, 0, 10);

		mBtAddComment.setLayoutParams(lyp1);
		mBtAddComment.setText(getResources().getString(R.string.addcomment_bt_add));
		// Hidden until the first load finishes; onPostExecute shows it whatever the outcome.
		mBtAddComment.setVisibility(View.GONE);

		mBtAddComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Guests get the login dialog instead of the add screen; the same check is
				// repeated for the hint link in onPostExecute.
				if(mMyApp.isUserLogged()){
					Intent intent = new Intent(AirlineDetailsComments.this,AddCommentAirline.class);
					Bundle bundleIt=new Bundle();
					bundleIt.putSerializable("airline", mAirline);
					intent.putExtras(bundleIt);
					// Request code 32 is the one onActivityResult tests to decide whether to
					// reload.
					startActivityForResult(intent, 32);
				}else{
					Dialog loginDialog =Utils.getLoginDialog(AirlineDetailsComments.this);
					loginDialog.show();
				}
				
			
			}
		});
		
		// Index 0 keeps the button above any other children of the list container.
		mLinearLayout.addView(mBtAddComment,0);
		
        
        // The starting intent must carry an "airline" extra; it is forwarded to AddCommentAirline
        // whenever the user adds a comment.
        mAirline=(Airline)getIntent().getExtras().getSerializable("airline");
        mGetComments = new GetComments();
        mGetComments.execute();
    	
    }
    
    
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

       	switch (requestCode) {
       	case 32:
       		if (resultCode == RESULT_OK) {
       			//Comentario añadido: recargamos los comentarios.
       			mGetComments = new GetComments();
				mGetComments.execute();
       		}
       		break;
       	}
    }
	
	
    @Override
     protected void onResume(){
   	  super.onResume();
   	  if (tryAgain){
   		  mGetComments = new GetComments();
			mGetComments.execute();
   	  }
   	  
    }

    @Override
    public void finish(){
    	// cancel(true) also interrupts the background thread; onCreate always assigns
    	// mGetComments, so it is set by the time finish runs.
    	mGetComments.cancel(true);
    	super.finish();
    }
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		// Item id 19 is the one onMenuItemSelected matches to reload.
		menu.add(0, 19, 0, R.string.common_submenu_refresh).setIcon(R.drawable.ic_menu_refresh);

		return true;
	}

    /**
	 * Items de menu seleccionados
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {
			case 19:
				mGetComments = new GetComments();
    			mGetComments.execute();
				break;
			}
		
		// The refresh is handled above, and the item is still passed to the superclass.
		return super.onMenuItemSelected(featureId, item);


	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
      	super.onListItemClick(l, v, position, id);
      	
      	ArrayList<Comment> selectedComments=new ArrayList<Comment>();
		ViewGroup vg=(ViewGroup)v;
		
		// Only grouped rows open a detail screen; in the plain comment list a click does nothing
		// further.
		if (mGroup){
			// The category key is the tag of the row's first child; every comment whose category
			// equals it is sent to ActivityGroupDetail with groupType 0.
			String catSelected=(String)vg.getChildAt(0).getTag();
			for (Comment c:mComments){
				if (c.getCategory().equals(catSelected)){
					selectedComments.add(c);
				}
			}
			Bundle bundleIt=new Bundle();
	      	bundleIt.putInt("groupType", 0);
			bundleIt.putSerializable("selectedItems", selectedComments);
		
	      	Intent intent = new Intent(this, ActivityGroupDetail.class);
		    intent.putExtras(bundleIt);
		    
	        startActivity(intent);
		}


	}
	
	private void showDialog(String str, Context ctx) {
		// No dialog is built once the activity is finishing.
		if(!isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(str)
		       .setCancelable(false)
		       .setPositiveButton(getResources().getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	  
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
		}
	}
	
	private boolean getData() {
		try {
		
               // Cleared at the start of each attempt, so only a failure in this attempt asks
               // onResume to load again.
               tryAgain=false;
               mComments=WithingsAPI.getInstance().getAirlineComments(mAirline, mMyApp);
				
               List<Group> groups =new ArrayList<Group>();
              
				mGroup=false;
				

				// Built on the background thread and handed to the UI thread through the field;
				// onPostExecute sets it on the list.
				mCommentsA =new CommentAdapter(this, R.layout.row_airport_people, mComments, mMyApp.isUserLogged(), this);


			} catch (Exception e) {
				// Any exception leaves the earlier mComments and adapter in place and asks
				// onResume to reload. A not-logged-in message also starts a relogin, whose result
				// is not checked here.
				tryAgain=true;
				if (NetworkConnetionException.NOT_LOGGED.equals(e.getMessage())) {
					mMyApp.relogin(this);
				}

				WWLog.i("torvenor", "Excepcion no conocida en fillData"
						+ e.toString());
			}


			// Returns true whether or not the fetch succeeded; GetComments ignores the value.
			return true;
		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    
	  
  private class GetComments extends AsyncTask<Void,Void,Void>{

		@Override
		protected Void doInBackground(Void... arg0) {
			getData();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
		      // The field points to the view found in onCreate and is null-checked before it is
		      // hidden.
		      if(progressBarLayout!=null){
		          progressBarLayout.setVisibility(View.GONE);
		        }
		      
		      mBtAddComment.setVisibility(View.VISIBLE);
		      
		      // An adapter that exists but holds no items switches to the hint layout. When no
		      // adapter was ever built (the first load failed), the list layout stays and the
		      // error dialog below is shown.
		      if ((mCommentsA != null && mCommentsA.getCount() == 0)||(mGCommentsA != null && mGCommentsA.getCount() == 0)){
					setContentView(R.layout.listview_hint);
			      // Get a reference to the ViewStub
			      ViewStub stub = (ViewStub)findViewById(R.id.no_items);
			      ListView lv = (ListView)findViewById(android.R.id.list);
			      // The ViewStub becomes the list's empty view, so the ListView shows it while it
			      // has no items.
			      lv.setEmptyView(stub);
			      TextView mTv= (TextView)findViewById(R.id.hint_message);
					mTv.setText(getString(R.string.comments_hint_airline));
		
					TextView tvlink= (TextView)findViewById(R.id.hint_link);
				
			      tvlink.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mMyApp.isUserLogged()){
							Intent intent = new Intent(AirlineDetailsComments.this,AddCommentAirline.class);
							Bundle bundleIt=new Bundle();
							bundleIt.putSerializable("airline", mAirline);
							intent.putExtras(bundleIt);
							startActivityForResult(intent, 32);
						}else{
							Dialog loginDialog = Utils.getLoginDialog(AirlineDetailsComments.this);
							loginDialog.show();									}
						
					}
				});

					
					SpannableString content = new SpannableString(getString(R.string.comments_hint));
					// Underlines the whole link text, from index 0 to its length.
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					tvlink.setText(content);
		      }else{
		    	  // Puts back the list container found in onCreate, which still holds the add
		    	  // button at index 0.
		    	  setContentView(mLinearLayout);
		      }
		     
				if (mGCommentsA!=null && mGroup){
					setListAdapter(mGCommentsA);
					
				}else if (mCommentsA!=null && !mGroup){
					setListAdapter(mCommentsA);
					 
					
				}else{
					// Reached when the adapter for the current mode is null; the dialog uses the
					// parent activity as its context.
					showDialog(getString(R.string.common_error_adapter),getParent());
					
				}
		
		}
		  
	  }

}
