/*
 * Runs the login screen, which has three ways in: an automatic login from credentials saved in
 * default preferences, the email and password form, and social sign-in through the JREngage
 * dialog. Each way starts a LoginTask, which calls doLoginNormal or doLoginRpx off the UI thread,
 * gets back an integer outcome code, and in onPostExecute either opens HomeActivity_ or shows an
 * alert. On success the user is stored in the WhileWairport application object, and the username
 * and hashed password are saved so the next onCreate can log in again on its own. The activity
 * also binds a BillingService with an observer and, once billing is reported as supported,
 * restores transactions a single time, recording this in the activity's own preferences. A normal
 * login reads mUserName and mUserPassMd5, so both must be set before that task starts.
 */
package com.torvenor.android.whilewairport.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.ActivityRegister;
import com.torvenor.android.whilewairport.activity.HomeActivity_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.RecoverPasswordActivity;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.c2dm.NotificationWWManager;
import com.torvenor.android.whilewairport.manager.ContextManager;
import com.torvenor.android.whilewairport.model.Flight;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.Constants;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.janrain.android.engage.JREngage;
import com.janrain.android.engage.JREngageDelegate;
import com.janrain.android.engage.JREngageError;
import com.janrain.android.engage.net.async.HttpResponseHeaders;
import com.janrain.android.engage.types.JRActivityObject;
import com.janrain.android.engage.types.JRDictionary;

import java.util.ArrayList;

import org.json.JSONException;

public class ActivityLogin extends Activity{

	private WhileWairport mWhileWairport;
	private Button mBtLogin;
	private Button mBtLater;
	private Button mBtReg;
	private EditText mTbEmail;
	private EditText mTbPass;
	
	private Context mCtx;
	
	/**
	 * Holds the most recently started login task, which is replaced each time a login begins;
	 * finish cancels whichever one is current.
	 */
	private LoginTask mLoginT;
	
	private View progressLayout;
	
	/**
	 * mUserName and mUserPassMd5 are read by doLoginNormal on the background thread; onCreate
	 * fills them from preferences and pressLogin fills them from the form.
	 */
	private String mUserName;
	private String mUserPassMd5;
	
	private Handler mHandler;
	private WWPurchaseObserver mWWPurchaseObserver;
	private BillingService mBillingService;
	
    /**
     * Stays null until initEngage runs as the last step of onCreate, and the social sign-in button
     * dereferences it.
     */
    private JREngage mEngage = null;
    private static final String ENGAGE_APP_ID = "YOUR_ENGAGE_APP_ID";
    
	private static String TAG = "ActivityLogin";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		mWhileWairport = (WhileWairport) getApplicationContext();
		mCtx = this;
		
		mHandler = new Handler();
        // The observer is registered with ResponseHandler before checkBillingSupported is called,
        // so that its onBillingSupported, which starts restoreDatabase, is already in place to
        // receive the answer.
        mWWPurchaseObserver = new WWPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mWWPurchaseObserver);
        
        mBillingService.checkBillingSupported();
		
		mBtLogin = (Button) findViewById(R.id.btLogin);
		mBtLater = (Button) findViewById(R.id.bt_later);
		mTbEmail = (EditText) findViewById(R.id.tbEmail);
		mTbPass = (EditText) findViewById(R.id.tbPass);
		progressLayout = findViewById(R.id.progress_bar_layout);
		
		mBtLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pressLogin();
			}
		});
		
		mBtLater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens home without logging in; together FLAG_ACTIVITY_NEW_TASK and
				// FLAG_ACTIVITY_CLEAR_TASK clear the task, so pressing back does not return to
				// this screen.
				HomeActivity_.intent(ActivityLogin.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
			}
		});
		
		mTbPass.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// The keyboard's Done key starts the same path as the login button, and returning false
		// leaves the event unconsumed.
		mTbPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_DONE){
					pressLogin();
				}
				return false;
			}
		});
		
		mBtReg = (Button)findViewById(R.id.btRegister);
		mBtReg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intentReg = new Intent(mCtx, ActivityRegister.class);
				// Opened for a result; onActivityResult finishes this activity only when the
				// request code is 3.
				startActivityForResult(intentReg, ActivitiyID.REGISTRY);
			}
		});
		
		findViewById(R.id.btRemindPass).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentReg = new Intent(mCtx, RecoverPasswordActivity.class);
				// Request code 2 is not 3, so after password recovery returns, the login screen
				// stays open.
				startActivityForResult(intentReg, 2);				
			}
		});
		
		findViewById(R.id.btRPX).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mEngage.showAuthenticationDialog();
			}
		});
		
		// Get saved username and passwrod, if exist
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		mUserName = prefs.getString(Constants.PREF_USER,null);
		String mUserPass = prefs.getString(Constants.PREF_PASSWORD,null);
		mUserPassMd5 = prefs.getString(Constants.PREF_PASSWORD_MD5,null);
		// If only a plain password is stored, it is hashed with WithingsAPI.md5 and saved under
		// PREF_PASSWORD_MD5, so this and later logins send the hash.
		if(mUserPassMd5==null && mUserPass != null){
			mUserPassMd5 = WithingsAPI.md5(mUserPass);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constants.PREF_PASSWORD_MD5, mUserPassMd5);
			editor.commit();
		}
		
		// When both a username and a hash exist, the login starts at once and the progress overlay
		// stays up; otherwise the overlay is hidden so the form can be used.
		if(mUserName!=null && mUserPassMd5!=null){
			mLoginT = new LoginTask(this, Common.TYPE_LOGIN_NORMAL,null);
			mLoginT.execute();
		}else{
			progressLayout.setVisibility(View.GONE);
		}
		
		initEngage();
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mWWPurchaseObserver);        
    }

    @Override
    protected void onStop() {
        super.onStop();                      
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        ResponseHandler.unregister(mWWPurchaseObserver);
        mBillingService.unbind();
    }

	private void initEngage() {
		// Turns on library logging and registers mJREngageDelegate, whose callbacks carry the
		// social sign-in flow forward.
		JREngage.sLoggingEnabled = true;
		mEngage = JREngage.initInstance(this, ENGAGE_APP_ID, null, mJREngageDelegate);
	}
	
	/**
	 * Login button pressed
	 * Check that username and password are not empty and do the call
	 */
	private void pressLogin(){
		// Get data
		mUserName = mTbEmail.getText().toString();
		// mUserName has already been overwritten from the email field at this point, even if the
		// check below rejects the input; the password text itself is never stored.
		String mUserPass = mTbPass.getText().toString();
		
		// Check data not empty
		if(!(mUserName.equals("") || mUserPass.equals(""))){
			// Calculate md5 of password
			mUserPassMd5 = WithingsAPI.md5(mUserPass);
			
			// Both fields are non-empty here, and mUserPassMd5 now holds the hash of the typed
			// password, which doLoginNormal will send.
			progressLayout.setVisibility(View.VISIBLE);
			mLoginT = new LoginTask(this, Common.TYPE_LOGIN_NORMAL,null);
			mLoginT.execute();
		}else{
			// Reached when either field is empty; no task starts and an alert asks for both
			// values.
			ContextManager
	        .getInstance()
	        .showAlert(getString(R.string.login_dialog_enter_user_and_pass),
	                mCtx);
		}
	}

	/**
	 * Cancel working tasks
	 */
	@Override
	public void finish() {
		// cancel(true) may interrupt the running background work, and AsyncTask then calls
		// onCancelled rather than onPostExecute, so no navigation or alert follows after the
		// screen closes.
		if(mLoginT!=null)
			mLoginT.cancel(true);
		super.finish();
	}
	
	/**
	 * Call login on internet
	 * @return Integer to be parsed after to show error messages.
	 */
	protected Integer doLoginNormal() {
		// Runs on the LoginTask thread and returns an outcome code: 0 for success, 1 for a
		// connection error, 2 for an invalid username or password, 3 for a user that is not valid,
		// and 4 for a null user or any other exception message.
		try {
			User userLogin = new User();
			userLogin.setUsername(mUserName);

			userLogin.setPassword(mUserPassMd5);
			
			userLogin = WithingsAPI.getInstance().loginUser(userLogin,mWhileWairport);
			
			if(userLogin!=null){
				
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				// The ispremium flag only ever moves from false to true here: it is written true
				// when the application object reports premium, and once it is true that check is
				// skipped.
				boolean isPremium = preferences.getBoolean("ispremium", false);
				
				if(!isPremium && mWhileWairport.isPremium(getApplicationContext())) {
					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("ispremium", true);
					edit.commit();
					isPremium = true;
				}
				
				// LoginTask reads this user back through getUserLogin to set the flight count, so
				// the user must be set before 0 is returned.
				mWhileWairport.setUserLogin(userLogin);
				
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    	SharedPreferences.Editor editor = settings.edit();
				// Saving these values is what lets the next onCreate log in automatically.
				editor.putString(Constants.PREF_USER, mUserName);
				editor.putString(Constants.PREF_PASSWORD_MD5, mUserPassMd5);
				editor.commit();

				// Only premium users get the registerC2dm call.
				if(isPremium)
					NotificationWWManager.registerC2dm(getApplicationContext());
				
				return 0;
			}
		} catch (NetworkConnetionException e) {
			if(e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)){
				return 1;
			}else if(e.getMessage().equals("INVALID_USERNAME_OR_PASSWORD")){
				return 2;
			}else if(e.getMessage().equals("NOT_VALID_USER")){
				return 3;
			}
		}
		
		return 4;
	}
	
	/**
	 * Call login on internet
	 * @return Integer to be parsed after to show error messages.
	 */
	private Integer doLoginRpx(String authInfo, String provider) {
		// Gives the same codes as doLoginNormal, plus -1 when the email is pending validation and
		// 5 when no email was found; a JSONException is printed and ends in 4.
		String language = getResources().getString(R.string.language);
		
		try {
			User userLogin = WithingsAPI.getInstance().loginRpx(provider, authInfo, mWhileWairport, language);
			
			if (userLogin == null) {
				return 4;
			}
			
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean isPremium = preferences.getBoolean("ispremium", false);
			
			if(!isPremium && mWhileWairport.isPremium(getApplicationContext())) {
				SharedPreferences.Editor edit = preferences.edit();
				edit.putBoolean("ispremium", true);
				edit.commit();
				isPremium = true;
			}
			
			
			mWhileWairport.setUserLogin(userLogin);
			
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = settings.edit();
			// Saves the username and password returned on the server's user object, so the next
			// automatic login takes the normal path with those values.
			editor.putString(Constants.PREF_USER, userLogin.getUsername());
			editor.putString(Constants.PREF_PASSWORD_MD5, userLogin.getPassword());
			editor.commit();

			if (isPremium)
				NotificationWWManager.registerC2dm(getApplicationContext());
			
			return 0;

		} catch (NetworkConnetionException e) {
			if(e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)){
				return 1;
			}else if(e.getMessage().equals("INVALID_USERNAME_OR_PASSWORD")){
				return 2;
			}else if(e.getMessage().equals("NOT_VALID_USER")){
				return 3;
			} else if(e.getMessage().equals("ERROR_EMAIL_PENDING_VALIDATION")){
				return -1;
			}else if(e.getMessage().equals("ERROR_NO_EMAIL_FOUND")){
				return 5;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return 4;
	}
	
	/**
	 * Tasks that send login data to internet
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> {

		/**
		 * loginType picks the login path. authInfo is kept so that outcome 5 can reopen the email
		 * dialog, and provider is filled only on the social path.
		 */
		private final int loginType;
		private JRDictionary authInfo;
		private String provider;
		
		/**
		 * authInfo is null for a normal login, and in that case outcome 5 does nothing.
		 */
		public LoginTask(ActivityLogin activityLogin, int type, JRDictionary authInfo) {
			this.loginType = type;
			this.authInfo = authInfo;
		}

		/**
		 * Used when the email dialog resubmits a social login; it delegates to the three-argument
		 * constructor.
		 */
		public LoginTask(ActivityLogin activityLogin, int type, JRDictionary authInfo,
				boolean pendingConfirmationEmail) {
			this(activityLogin, type, authInfo);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the background work starts, so the overlay also appears
			// for the automatic login, which does not go through pressLogin.
			progressLayout.setVisibility(View.VISIBLE);
		};

		@Override
		protected Integer doInBackground(String... params) {
			int result;
			
			// The social path expects params[0] to be the auth info as JSON and params[1] the
			// provider name; a normal login ignores params.
			if (loginType == Common.TYPE_LOGIN_RPX) {
				result = doLoginRpx(params[0], params[1]);
				// Recorded for onPostExecute, which needs it in case 5 to reopen the email dialog.
				provider = params[1];
			} else {
				result = doLoginNormal();
			}
			
			// Flights are fetched only after a successful login; if that fetch fails, the error is
			// only printed and the result stays 0.
			if(result==0){
				// Get future flights
		    	try{
		    		ArrayList<Flight> flights = WithingsAPI.getInstance().getFutureFlights(mWhileWairport);
		    		if(flights!=null){
		    			int numflights = flights.size();
			    		mWhileWairport.getUserLogin().setNumFlights(numflights);
		    		}
		    	}catch(NetworkConnetionException e){
		    		e.printStackTrace();
		    	}
			}
			
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			String msg = null;
			// Codes 2 and 3 show the same message. Code 0 navigates home and leaves the overlay
			// visible. Code 5 acts only on the social path, where both authInfo and provider are
			// set, and any code not listed does nothing.
			switch (result) {
			case 0:
				HomeActivity_.intent(ActivityLogin.this.mCtx).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK).start();
				break;
			case 1:
				msg = getResources().getString(
						R.string.common_error_connection);
				break;
			case 2:
				msg = getResources().getString(
						R.string.login_dialog_invalid_username_or_password);
				break;
			case 3:
				msg = getResources().getString(
						R.string.login_dialog_invalid_username_or_password);
				break;
			case -1:
				msg = getResources().getString(
				R.string.login_confirm_email_text);
				break;
			case 4:
				msg = getResources().getString(
						R.string.common_error_unexpected);
				break;
			case 5:
				if (authInfo != null && provider != null) {
					showConfirmationEmailDialog(authInfo, provider);
					
					// Empty fields
					emptyFields();
					progressLayout.setVisibility(View.GONE);
				}
				break;
			}

			// For every code that sets a message, the password is cleared, the overlay is hidden
			// and an alert is shown.
			if (msg != null) {
				// Empty fields
				emptyFields();
				progressLayout.setVisibility(View.GONE);
				
				WWDisplayUtils.showAlert(msg, mCtx);
			}
		}
		
		private void emptyFields()
		{
			// Only the password is cleared, so the email stays filled in for the next try.
			mTbPass.setText("");
		}
		
		/**
		 * Asks for the email twice. When the two match, the email is put into the profile
		 * dictionary inside authInfo and the social login is resubmitted with the updated JSON;
		 * when they differ, a toast is shown and the dialog stays open.
		 */
		private void showConfirmationEmailDialog(final JRDictionary authInfo, final String provider) {
			
			View mailView = LayoutInflater.from(ActivityLogin.this).inflate(R.layout.no_email_alert, null);
			
			final EditText mail1 = (EditText) mailView.findViewById(R.id.email1);
			final EditText mail2 = (EditText) mailView.findViewById(R.id.email2);
			
			final AlertDialog alert = new AlertDialog.Builder(ActivityLogin.this)
			.setTitle(R.string.login_provide_mail_title)
			.setView(mailView)
			.show();
			
			mailView.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Compares the two strings exactly, with no trimming or change of case.
					if (mail1.getText().toString().equals(mail2.getText().toString())) {
						
						JRDictionary profile = authInfo == null ? null : authInfo.getAsDictionary("profile");
						profile.put("email", mail1.getText().toString());
						

						// The resubmitted task replaces mLoginT, so finish will cancel it too.
						mLoginT = new LoginTask(ActivityLogin.this, Common.TYPE_LOGIN_RPX, authInfo, true);
						mLoginT.execute(new String[] {authInfo.toJSON(), provider});
						
						// Hides the keyboard from both fields before the dialog is dismissed.
						InputMethodManager imm = (InputMethodManager) ActivityLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mail2.getWindowToken(), 0);
						imm.hideSoftInputFromWindow(mail1.getWindowToken(), 0);
						alert.dismiss();
					}
					else {
						Toast.makeText(ActivityLogin.this, R.string.login_mail_no_match, Toast.LENGTH_LONG).show();
					}
				}
			});
			
			mailView.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					alert.dismiss();
					
					InputMethodManager imm = (InputMethodManager) ActivityLogin.this.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard using the email field's window token.
					imm.hideSoftInputFromWindow(mTbEmail.getWindowToken(), 0);
				}
			});
		}

	}
	
	/**
	 * Among the callbacks, only authentication success and the two error callbacks do anything;
	 * the publishing and other callbacks are left empty.
	 */
	private JREngageDelegate mJREngageDelegate = new JREngageDelegate() {
		
		@Override
		public void jrSocialPublishJRActivityDidFail(final JRActivityObject activity,
				final JREngageError error, final String provider) {
			
		}
		
		@Override
		public void jrSocialDidPublishJRActivity(final JRActivityObject activity,
				final String provider) {
			
		}
		
		@Override
		public void jrSocialDidNotCompletePublishing() {
			
		}
		
		@Override
		public void jrSocialDidCompletePublishing() {
			
		}
		
		@Override
		public void jrEngageDialogDidFailToShowWithError(final JREngageError error) {
			// Shows the error text as the dialog title, with no message body.
			showResultDialog(getString(R.string.login_rpx_error), null);
		}
		
		@Override
		public void jrAuthenticationDidSucceedForUser(final JRDictionary auth_info,
				final String provider) {
			
			// A successful social sign-in starts the social LoginTask, passing auth_info both as
			// JSON and as the object kept for outcome 5.
			mLoginT = new LoginTask(ActivityLogin.this, Common.TYPE_LOGIN_RPX, auth_info);
			mLoginT.execute(new String[] {auth_info.toJSON(), provider});
		}
		
		@Override
		public void jrAuthenticationDidReachTokenUrl(final String tokenUrl,
				final HttpResponseHeaders response, final String tokenUrlPayload,
				final String provider) {
			
		}
		
		@Override
		public void jrAuthenticationDidNotComplete() {
			
		}
		
		@Override
		public void jrAuthenticationDidFailWithError(final JREngageError error, final String provider) {
			showResultDialog(getString(R.string.login_rpx_error), null);
		}
		
		@Override
		public void jrAuthenticationCallToTokenUrlDidFail(final String tokenUrl, final JREngageError error,
				final String provider) {
			
		}
		
		private void showResultDialog(final String title, final String message) {
			// The OK button has a null listener, so pressing it only closes the dialog.
			new AlertDialog.Builder(ActivityLogin.this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(getString(android.R.string.ok), null)
			.show();
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only request code 3 closes this screen; returning from password recovery, which uses 2,
		// leaves it open.
		if(requestCode == 3)
			finish();
	}
	
	/**
     * Restore database if it wasn't
     */
    private void restoreDatabase() {
        // Uses this activity's private preferences, which are separate from the default ones that
        // hold credentials; restoreTransactions is requested until the db_initialized flag is set.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        boolean initialized = prefs.getBoolean("db_initialized", false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }
    
    /**
     * Purchase observer
     *
     */
    private class WWPurchaseObserver extends PurchaseObserver {

    	public WWPurchaseObserver(Handler handler) {
			super(ActivityLogin.this, handler);
		}

		/**
		 * Service user can purchase
		 */
		@Override
		public void onBillingSupported(boolean supported) {
			// Billing support is checked in onCreate, so this restore check runs each time the
			// activity is created and billing is reported as supported.
			if(supported)
				restoreDatabase();
		}
		
		/**
		 * User purchased an item
		 */
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
		}
		
		/**
		 * Operation to restore purchases received
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// The flag is set only on RESULT_OK, so a restore that did not succeed is requested
			// again the next time billing is reported as supported.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("db_initialized", true);
                edit.commit();
            }
		}
		
		/** 
		 * Operation to purchase item received
		 */
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {			
		}
		
    }
}
