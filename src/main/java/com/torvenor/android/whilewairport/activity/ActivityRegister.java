/*
 * Collects name, email, password and confirmation from a form and checks locally that no field is
 * blank and that the passwords match. It then registers the user on a background task and shows an
 * alert describing the outcome. The click handler copies the fields into the shared mUser2Reg,
 * always marking the terms of service as accepted. RegisterTask shows a progress dialog, calls
 * doRegister off the UI thread, and maps its integer result from 0 to 7 to a message string.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.ContextManager;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;

public class ActivityRegister extends BaseActivity {

	Context mCtx = this;

	private String mUserName;
	private String mUserEmail;
	private String mUserPass;
	private String mUserPassConfirm;
	/**
	 * A single User is reused by every attempt; each click writes the current form values into it
	 * before validation.
	 */
	private final User mUser2Reg = new User();

	private RegisterTask mRegisterT;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register);
		((TextView) findViewById(R.id.header_title_screen)).setText(R.string.register_bt_register);
		Button btRegister = (Button) findViewById(R.id.btRegister);
		btRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText tbName = (EditText) findViewById(R.id.tbName);
				EditText tbEmail = (EditText) findViewById(R.id.tbEmail);
				EditText tbPass = (EditText) findViewById(R.id.tbPass);
				EditText tbPassConfirm = (EditText) findViewById(R.id.tbConfirmPass);

				mUserName = tbName.getText().toString();
				mUserEmail = tbEmail.getText().toString();
				mUserPass = tbPass.getText().toString();
				mUserPassConfirm = tbPassConfirm.getText().toString();

				mUser2Reg.setUsername(mUserName);
				mUser2Reg.addEmail(mUserEmail);
				mUser2Reg.setPassword(mUserPass);
				mUser2Reg.setPassword_confirm(mUserPassConfirm);
				mUser2Reg.setAccept_tos(true);

				// The blank check comes before the mismatch check, so a form with an empty field
				// gets the complete-fields alert even if the passwords also differ.
				if (!checkFields()) { // some fields are empty
					ContextManager.getInstance().showAlert(ActivityRegister.this.getString(R.string.common_complet_fields), mCtx);
				} else if (!mUserPass.equals(mUserPassConfirm)) {
					ContextManager.getInstance().showAlert(ActivityRegister.this.getString(R.string.register_miss_match_pass), mCtx);
				} else { // everything ok
					// A new task is created per attempt because an AsyncTask instance can be
					// executed only once.
					mRegisterT = new RegisterTask(ActivityRegister.this);
					mRegisterT.execute("");
				}

			}
		});
	}

	/**
	 * Walks the direct children of LoginBox and, for each TableRow, looks only at its first child.
	 * It returns false at the first EditText whose text is exactly empty, so text of only spaces
	 * counts as filled. Other views are ignored, so a box with no TableRows yields true.
	 */
	protected boolean checkFields() {
		boolean valid = false;
		ViewGroup vg = (ViewGroup) findViewById(R.id.LoginBox);
		int num = vg.getChildCount();
		for (int i = 0; i < num; i++) {
			View v = vg.getChildAt(i);

			if (v instanceof TableRow) {
				TableRow tr = (TableRow) v;
				View vc = tr.getChildAt(0);

				if (vc instanceof EditText) {
					EditText et = (EditText) vc;
					if (et.getText().toString().equals("")) {
						valid = false;
						return valid;
					}

				}
			}
		}
		valid = true;
		return valid;
	}

	/**
	 * Makes a blocking call, so it must run off the UI thread. Returns 0 when registerUser returns
	 * true. Known exception messages map to codes 1 to 6; for example "EMAIL_ERROR" gives 4, which
	 * onPostExecute shows as register_error_email. A false return or an unrecognised message falls
	 * through to 7.
	 */
	protected Integer doRegister() {
		try {
			String language = this.getResources().getString(R.string.language);
			if (WithingsAPI.getInstance().registerUser(mUser2Reg, (WhileWairport) getApplicationContext(), language)) {
				return 0; // correct
			}
		} catch (NetworkConnetionException e) {

			if (e.getMessage().equals("USERNAME_ERROR")) {
				return 1;
			} else if (e.getMessage().equals("PASSWORD_ERROR")) {
				return 2;
			} else if (e.getMessage().equals("PASSWORD_CONFIRMATION_ERROR")) {
				return 3;
			} else if (e.getMessage().equals("EMAIL_ERROR")) {
				return 4;
			} else if (e.getMessage().equals("ACCEPT_TOS_ERROR")) {
				return 5;
			}else if (e.getMessage().equals("EMAIL_ALREADY_IN_USE_BY_ANOTHER_PERSON")) {
				return 6;
			}

		}
		return 7; // general error
	}

	private class RegisterTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Tied to the activity, shown in onPreExecute and dismissed in onPostExecute, so it covers
		 * the whole network call.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ActivityRegister.this);

		public RegisterTask(Activity activity) {
		}

		protected void onPreExecute() {
			dialog.setMessage(ActivityRegister.this.getResources().getString(R.string.register_registering));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return doRegister();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();

			// Each code returned by doRegister selects one alert string; code 3 reuses the same
			// mismatch message as the local check.
			switch (result) {
				case 0:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.register_register_ok), mCtx);
					break;
				case 1:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.register_error_user), mCtx);
					break;
				case 2:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.register_error_pass), mCtx);
					break;
				case 3:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.register_miss_match_pass), mCtx);
					break;
				case 4:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.register_error_email), mCtx);
					break;
				case 5:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.common_acept_tos), mCtx);
					break;
				case 6:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.common_error_email_already_in_use_by_another_person), mCtx);
					break;
				case 7:
					WWDisplayUtils.showAlert(ActivityRegister.this.getResources().getString(R.string.common_error_unexpected), mCtx);
					break;
			}// 0: correct

			// 1: Username error
			// 2: Error password
			// 3: Error password not match
			// 4: Error Email invalid
			// 5: Not aceptet terms and condition
			// 6: email already in use by another person
			// 7: general error
		}
	}

}
