package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.SocialCAdapter;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Clase que implementa la vista de los contactos de las redes sociales del usuario.
 */
public class SocialContacts extends ListActivity {

	private static String TAG = "SocialContacts";

	// Contacts that come from the user's social networks
	private static final String SOURCE_SOCIAL = "SOCIAL";

	private WhileWairport mMyApp;
	private Context mCtx;
	private LinearLayout progressLayout;

	private ArrayList<UserAgenda> mContacts;

	private GetDataTask mGetDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_social_contacts);
		mMyApp = (WhileWairport) getApplicationContext();
		mCtx = this;

		progressLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

		// More social contacts are added in the web version
		findViewById(R.id.bt_go2webversion).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the server's address in the browser. The same address is the base of every
				// API call.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WithingsAPI.getServerUrl())));
			}
		});

		mGetDataTask = new GetDataTask();
		mGetDataTask.execute("");
	}

	/***
	 * Tarea para obtener los contactos de las redes sociales.
	 */
	private class GetDataTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Set on the background thread and read in onPostExecute, which runs after doInBackground
		 * has returned.
		 */
		private boolean relogged;

		@Override
		protected Integer doInBackground(String... params) {
			// 0 ok, 1 connection error, 2 not logged, -1 any other server error.
			Integer result = getData();
			// the login goes to the network: here, not on the UI thread
			if (result == 2) relogged = mMyApp.relogin(SocialContacts.this);
			return result;
		}

		/**
		 * 0: ok, 1: error de conexion, 2: no logueado, -1: otro error de red
		 */
		public Integer getData() {
			try {
				// The reply is keyed by e-mail, and HashMap order is not reply order. The sort
				// gives a stable order defined by UserAgenda's compareTo.
				mContacts = new ArrayList<UserAgenda>(WithingsAPI.getInstance()
						.getContactListByType(SOURCE_SOCIAL, "ALL", mMyApp).values());
				Collections.sort(mContacts);
				return 0;

			} catch (NetworkConnetionException e) {
				// Server error codes other than these two give -1, which is shown as an unexpected
				// error.
				if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
					WWLog.i(TAG, "NetworkConnetionException.ERROR_CONNECTION: " + e.getMessage());
					return 1;

				} else if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
					WWLog.i(TAG, "Not Logged");
					return 2;

				} else {
					return -1;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// A cancelled task leaves the screen as it is, but the progress bar is still hidden
			// below.
			if (!isCancelled()) {
				switch (result) {
				case 0:
					// With no contacts, no adapter is set and the hint goes into the list's empty
					// view.
					if (mContacts.size() == 0) {
						((TextView) findViewById(android.R.id.empty))
								.setText(getString(R.string.contacts_hint_no_social_contacts_2list));
					} else {
						setListAdapter(new SocialCAdapter(mCtx, R.layout.row_contacts_social, mContacts,
								SocialContacts.this));
					}
					break;
				case 1:
					WWDisplayUtils.showAlert(
							getResources().getString(R.string.common_error_connection), mCtx);
					break;
				// hay que relogearse
				case 2:
					// A fresh task is needed because an AsyncTask runs only once. Each NOT_LOGGED
					// reply triggers another relogin attempt. If relogin fails, nothing is shown.
					if (relogged) {
						mGetDataTask = new GetDataTask();
						mGetDataTask.execute("");
					}
					break;
				default:
					WWDisplayUtils.showAlert(
							getResources().getString(R.string.common_error_unexpected), mCtx);
					break;
				}
			} else {
				WWLog.i(TAG, "Task in SocialContacts canceled");
			}
			// Hidden in every case, including when the task started in case 2 is still running.
			progressLayout.setVisibility(View.GONE);
		}
	}
}
