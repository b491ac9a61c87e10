/*
 * Lets the user post a comment of a chosen category about an airport, which arrives in the intent
 * as the Serializable "airport" extra. onCreate fills a spinner from Common.categoriesComments,
 * keeps the chosen category in mSelectedCat and wires the add button. An empty comment gets an
 * alert; otherwise AddCommentTask sends the comment in the background and maps the outcome to a
 * message. Each outcome alert's OK button sets RESULT_OK and finishes the screen.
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
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

public class AddComment extends BaseActivity {
	private static String TAG="AddComment";
	private WhileWairport mMyApp;

	//Intent
	private Airport mAirport;

	//Spinner to select the kind of problem
	private Spinner mSpinnerCategories;

	//Adapter for spinner
	private ArrayAdapter<CharSequence> mAdapterSpinnerIssue;

	//Selected category of the comment
	private String mSelectedCat;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_commment);
		mMyApp=(WhileWairport) getApplicationContext();
		mSpinnerCategories=(Spinner) findViewById(R.id.spinner);
		mAdapterSpinnerIssue = new ArrayAdapter<CharSequence>(this,android.R.layout.simple_spinner_item);
		mAdapterSpinnerIssue.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		String[] cat=Common.categoriesComments;
		//Rellenamos las opciones
		for(int i=0; i<Common.categoriesComments.length;i++){
			mAdapterSpinnerIssue.add(cat[i]);
		}
		((TextView)findViewById(R.id.header_title_screen)).setText(R.string.comments_screen_title);
		mSpinnerCategories.setAdapter(mAdapterSpinnerIssue);

		findViewById(R.id.btadd_comment).setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {

				String content = ((EditText) findViewById(R.id.comment_content)).getText().toString();
				// Only an exactly empty string is rejected, so whitespace-only text is still sent.
				if(content.equals("")){
					WWDisplayUtils.showAlert(getResources().getString(R.string.addcomment_error_comment_empty),AddComment.this);

				} else{
					AddCommentTask addCommentTask=new AddCommentTask(AddComment.this);
					addCommentTask.execute("");

				}

			}
		});


		mSpinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				// mSelectedCat stays null until the spinner reports a selection, and doCheck sends
				// whatever value it holds.
				mSelectedCat= Common.categoriesComments[position];

			}


			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

	}




	/**
	 * This class does the network communication
	 *
	 */
	private class AddCommentTask extends AsyncTask<String, Void, Integer> {
		private final ProgressDialog dialog;
		private final Context ctx;
		public AddCommentTask(Activity activity) {
			ctx=activity;
			dialog = new ProgressDialog(ctx);
		}
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.common_loader_sending));
			this.dialog.show();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			return doCheck();
		}

		/**
		 * Method that sends the comment to the server
		 */
		private int doCheck() {
			try {
				// The airport and the text are read when the task runs; only
				// NetworkConnetionException is caught, so any other exception leaves
				// doInBackground.
				mAirport = (Airport) AddComment.this.getIntent().getExtras().getSerializable("airport");
				// The EditText is read again here, on the worker thread, rather than reusing the
				// text checked in the click handler.
				String content = ((EditText) findViewById(R.id.comment_content)).getText().toString();
				WithingsAPI.getInstance().addComment(mAirport,mSelectedCat,content, mMyApp);

			} catch (NetworkConnetionException e) {
				if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
					if (mMyApp.relogin(AddComment.this)) {
						// After each successful relogin the whole send is retried by calling
						// doCheck again; a failed relogin gives code 1.
						return this.doCheck();
					} else {
						return 1;
					}
				}else if(e.getMessage().equals(Common.COMMENT_TYPE_ERROR)){
					// A message equal to Common.COMMENT_TYPE_ERROR yields code 2, which
					// onPostExecute shows as a category error.
					return 2;
				}
				else {
					return 1;
				}
			}
			return 0;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			WWLog.i("torvenor", "Resultado"+result);
			this.dialog.dismiss();
			// Codes: 0 means sent, 1 means a connection or login failure, and 2 means a category
			// error; doCheck returns nothing else, so default is never used.
			switch (result) {
			case 0:
				showAlert(AddComment.this.getResources().getString(R.string.addcomment_added_ok),this.ctx);
				break;
			case 1:
				showAlert(AddComment.this.getResources().getString(R.string.common_error_connection),this.ctx);
				break;
			case 2:
				showAlert(AddComment.this.getResources().getString(R.string.addcomment_error_comment_cat),this.ctx);
				break;
			default:
				break;
			}
		}
		public void showAlert(String msg, Context ctx) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(msg).setCancelable(false)
			.setPositiveButton(ctx.getString(R.string.common_bt_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {             
					// Every outcome, including the errors, sets RESULT_OK and closes the screen
					// once OK is pressed.
					setResult(RESULT_OK);  
					finish();

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}


}
