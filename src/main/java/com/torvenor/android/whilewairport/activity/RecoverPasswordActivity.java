package com.torvenor.android.whilewairport.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.ContextManager;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;

/**
 * Asks the server to send a new password, by username or by e-mail.
 */
public class RecoverPasswordActivity extends BaseActivity {

	/**
	 * Refers to the activity itself; inside the click listener and the task, `this` would be the
	 * inner object.
	 */
	Context mCtx = this;

	private String mUserName;
	private String mUserEmail;

	private RecoverTask mRecoverT;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recover_password);
		((TextView) findViewById(R.id.header_title_screen)).setText(R.string.register_bt_remind_pass);
		Button btRecover = (Button) findViewById(R.id.btRecover);
		btRecover.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				EditText usernameField = (EditText) findViewById(R.id.usernameField);
				EditText emailField = (EditText) findViewById(R.id.emailField);

				mUserName = usernameField.getText().toString().trim();
				mUserEmail = emailField.getText().toString().trim();

				// Either field is enough. The blank one is sent as an empty value, because only
				// null values are left out of the request.
				if (mUserName.equals("") && mUserEmail.equals("")) {
					ContextManager.getInstance().showAlert(getString(R.string.common_complet_fields), mCtx);
				} else {
					// An AsyncTask runs only once, so every tap builds a new task.
					mRecoverT = new RecoverTask();
					mRecoverT.execute("");
				}
			}
		});
	}

	/**
	 * @return 0 sent, 1 connection error, 2 not sent
	 */
	protected Integer doRecover() {
		// Runs on the task's background thread because recoverPassword goes to the network. The
		// codes returned here are the cases of the switch in onPostExecute.
		try {
			if (WithingsAPI.getInstance().recoverPassword(mUserName, mUserEmail, (WhileWairport) getApplicationContext())) {
				return 0;
			}
		} catch (NetworkConnetionException e) {
			// Any other server error code falls through to 2, as does a reply whose data is not
			// true.
			if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
				return 1;
			}
		}
		return 2;
	}

	private class RecoverTask extends AsyncTask<String, Void, Integer> {

		/**
		 * Owned by this task. onPostExecute dismisses it whatever the result.
		 */
		private final ProgressDialog dialog = new ProgressDialog(RecoverPasswordActivity.this);

		protected void onPreExecute() {
			dialog.setMessage(getString(R.string.recover_sending));
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			return doRecover();
		}

		@Override
		protected void onPostExecute(final Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();

			switch (result) {
				case 0:
					WWDisplayUtils.showAlert(getString(R.string.recover_success), mCtx);
					break;
				case 1:
					WWDisplayUtils.showAlert(getString(R.string.common_error_connection), mCtx);
					break;
				case 2:
					WWDisplayUtils.showAlert(getString(R.string.recover_error), mCtx);
					break;
			}
		}
	}

}
