/*
 * Lets a logged-in user write a comment about an airline, choose its category from a spinner and
 * send it without blocking the screen. The button handler rejects empty text; otherwise it starts
 * an AddCommentTask, which shows a progress dialog, reads the airline from the intent extras and
 * sends it with the chosen category and text through WithingsAPI. The task turns the outcome into
 * a code (0 sent, 1 connection or other failure, 2 category error). onPostExecute shows a matching
 * alert, and its OK button ends the activity with RESULT_OK.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

public class AddCommentAirline extends BaseActivity {
	
	private static String TAG = "AddCommentAirline";
	private WhileWairport mMyApp;
	private Spinner mSpinnerCategories;
	private ArrayAdapter<CharSequence> mAdapterSpinnerIssue;
	/**
	 * Category string at the spinner's current position; it is written only by the selection
	 * listener below and is passed as-is to the API.
	 */
	private String mSelectedCat;
	private Airline mAirline;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_commment);
		mMyApp = (WhileWairport) getApplicationContext();
		
		mSpinnerCategories= (Spinner) findViewById(R.id.spinner);
		mAdapterSpinnerIssue = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		
		mAdapterSpinnerIssue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String[] cat=Common.categoriesCAirlines;
		// Items are added in array order, so adapter position i is Common.categoriesCAirlines[i],
		// which lets the selection listener index the array by position.
		for (int i=0;i<Common.categoriesCAirlines.length; i++){
			mAdapterSpinnerIssue.add(cat[i]);
		}
	
		
		((TextView)findViewById(R.id.header_title_screen)).setText(R.string.comments_screen_title);
			
		mSpinnerCategories.setAdapter(mAdapterSpinnerIssue);
		findViewById(R.id.btadd_comment).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only text exactly equal to "" is rejected here; text of only spaces passes on to
				// the task.
				if(((EditText)findViewById(R.id.comment_content)).getText().toString().equals("")){
					WWDisplayUtils.showAlert(getResources().getString(R.string.addcomment_error_comment_empty), AddCommentAirline.this);
				}else{
					AddCommentTask addCommentTask = new AddCommentTask(AddCommentAirline.this);
					// The string argument is not read by doInBackground; the task takes its input
					// from the fields and the views.
					addCommentTask.execute("");
				}
			}
		});
		
		mSpinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView,View selectedItemView, int position, long id) {
				mSelectedCat=Common.categoriesCAirlines[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
			
		});
		
		

	}
	
	
	private class AddCommentTask extends AsyncTask<String, Void, Integer>{
		
		private final ProgressDialog dialog;
		private final Context ctx;
		
		public AddCommentTask(Activity activity) {
			this.ctx = activity;
			dialog = new ProgressDialog(ctx);
		}
		
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.common_loader_sending));
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			return doCheck();
		}
		
		private int doCheck(){
			// Stays 0 (sent) unless an exception below sets 1 or 2.
			int result=0;
			
		
			
			try {
				// Read from the "airline" extra that AirlineDetailsComments puts in the intent
				// before starting this screen.
				mAirline=(Airline)getIntent().getExtras().getSerializable("airline");

				String content = ((EditText)findViewById(R.id.comment_content)).getText().toString();
				
					WithingsAPI.getInstance().addCommentAirline(mAirline, mSelectedCat,content,mMyApp);
				
			
				
			} catch (NetworkConnetionException e1) {
				// For a not-logged-in error, a successful relogin sends the whole comment again
				// through a recursive doCheck call, and that call's code becomes the result; a
				// failed relogin gives 1.
				if(e1.getMessage().equals(NetworkConnetionException.NOT_LOGGED)){
					if (mMyApp.relogin(AddCommentAirline.this)){
						result=doCheck();
					}else{
						result=1;
					}
					
				}else{
					// The exception message distinguishes a rejected category (code 2) from every
					// other network failure (code 1).
					if (e1.getMessage().equals(Common.COMMENT_TYPE_ERROR)){
						result=2;

				}else{
					result=1;
					

				}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			WWLog.i("torvenor", "Resultado"+result);
			dialog.dismiss();
			// doCheck can only return 0, 1 or 2, so each result shows exactly one of these alerts.
			switch(result){
			case 0: 
				showAlert(getResources().getString(R.string.addcomment_added_ok), ctx);		
				
				break;
			case 1: 
				showAlert(getResources().getString(R.string.common_error_connection), ctx);

				
				break;
			case 2: 
				showAlert(getResources().getString(R.string.addcomment_error_comment_cat), ctx);

				break;
			}
		
			
		}
		public void showAlert(String msg, Context ctx) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(msg)
				       .setCancelable(false)
				       
				       .setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // RESULT_OK is set whichever message was shown;
				        	   // AirlineDetailsComments reloads its list on RESULT_OK for request
				        	   // code 32.
				        	   setResult(RESULT_OK);

								finish();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			}
	}

}
