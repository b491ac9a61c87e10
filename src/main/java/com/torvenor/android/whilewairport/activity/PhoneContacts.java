/*
 * Lists the phone's contacts and can upload every contact email to the server as a CSV file. A
 * CursorLoader streams the contacts into WWContactAdapter. Each load then runs GetDataTask(false),
 * which only decides between showing the list and showing the "no contacts" hint. The refresh
 * button runs GetDataTask(true), which reads all contacts and their emails, writes them to
 * agenda.csv and posts the file through WithingsAPI. mHandler carries timed and adapter-refresh
 * messages back to the UI thread, and it is also passed to the adapter.
 */
package com.torvenor.android.whilewairport.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.WWContactAdapter;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Clase que implementa la vista de la agenda: todos los contactos.
 * 
 */
public class PhoneContacts extends BaseFragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>

{
	private static String TAG = "PhoneContacts";

	private static final int WAIT_HINT = 0;
	private static final int HIDE_HINT = 1;
	/**
	 * Public so that other code holding mHandler, such as the adapter, can ask for the list to be
	 * redrawn.
	 */
	public static final int REFRESH_CONTACT_LIST = 2;

	private TextView mTvTitle;
	private ImageView mImgTopBar;
	private TextView mTvHintAddContacts;

	private WhileWairport mMyApp;
	private Context mCtx;
	private LinearLayout progressLayout;

	// Adapter for the contacts of the phone
	private WWContactAdapter mDataAdapter;

	ArrayList<UserAgenda> mServerContacts;
	/**
	 * Written by GetDataTask on its worker thread when uploading.
	 */
	private ArrayList<UserAgenda> phoneContacts;

	private GetDataTask mGetDataTask;

	/**
	 * Componente list view
	 */
	private ListView listView;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WAIT_HINT:

				// The 7-second wait runs on a separate thread so the UI thread is never blocked.
				// It ends by posting HIDE_HINT back through this handler.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(7000);

						} catch (InterruptedException e) {
						}

						mHandler.sendEmptyMessage(HIDE_HINT);
					}
				}.start();

				break;

			case HIDE_HINT:

				// se lo quitamos
				findViewById(R.id.ly_hint_upload_agenda).setVisibility(View.GONE);

				break;

			case REFRESH_CONTACT_LIST:

				if (mDataAdapter != null) {
					mDataAdapter.notifyDataSetChanged();
				}

				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_phone_contacts);
		mMyApp = (WhileWairport) getApplicationContext();
		mCtx = this;

		setUI();
		// adapter
		listView = (ListView) findViewById(android.R.id.list);
		// The adapter starts with no cursor. onLoadFinished supplies it once loader 0 finishes.
		mDataAdapter = new WWContactAdapter(this, R.layout.row_contacts_phone, null,
				new String[] {}, new int[] {}, mMyApp, mHandler, this);
		
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	private void setUI() {
		progressLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

		mTvHintAddContacts = (TextView) findViewById(R.id.tv_hint_upload_agenda);
		mTvHintAddContacts.setText(getString(R.string.contacts_hint_upload_agenda));

		mTvTitle = (TextView) findViewById(R.id.header_title_screen);
		mImgTopBar = (ImageView) findViewById(R.id.ic_button);
		mTvTitle.setText(getString(R.string.contacts_tab_phone_agenda));

		mImgTopBar.setBackgroundResource(R.drawable.ic_tab_refresh_selected);
		findViewById(R.id.button_option).setOnClickListener(onAddContactClickListener);

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		Uri baseUri = ContactsContract.Contacts.CONTENT_URI;

		// The contacts are sorted by display name. A null projection returns every column.
		return new CursorLoader(this, baseUri, null, null, null, "display_name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
		mDataAdapter.swapCursor(data);
		mDataAdapter.notifyDataSetChanged();

		// Each completed load, including reloads after the contacts change, starts a non-uploading
		// task. That task just returns 0 so onPostExecute can choose between the list and the
		// empty hint.
		mGetDataTask = new GetDataTask(false);
		mGetDataTask.execute("");

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		mDataAdapter.swapCursor(null);

	}

	/*
	 * Este metodo me devuelve el .csv ya en local
	 */
	private File getAgendaFile(ArrayList<UserAgenda> phoneContacts) {
		// Writes every contact email as one comma-separated line to the app-private file
		// agenda.csv. Contacts with emails "a" and "b", plus another with "c", give "a,b,c". On an
		// IOException it returns a bare relative File("agenda.csv") instead of the file under
		// getFilesDir().
		FileOutputStream fOut;
		File f = new File("agenda.csv");
		OutputStreamWriter osw;
		StringBuffer sb = new StringBuffer();

		try {
			fOut = openFileOutput("agenda.csv", MODE_PRIVATE);
			osw = new OutputStreamWriter(fOut);
			for (UserAgenda ua : phoneContacts) {
				if (ua.getEmails() != null) {
					ArrayList<String> emails = new ArrayList<String>(ua.getEmails());
					for (String s : emails) {
						sb.append(s + ",");
					}
				}
			}

			String r = sb.toString();
			// quitamos la ultima coma
			if (r.length() > 0) {
				r = r.substring(0, r.length() - 1);
			}

			osw.write(r);
			osw.flush();
			osw.close();
			String filePath = getFilesDir().getAbsolutePath();
			f = new File(filePath, "agenda.csv");
		} catch (IOException e) {
			WWLog.i(TAG, e.toString());
		}

		return f;

	}

	/**
	 * metodo que retorna los contactos y emails del telefono
	 */
	private ArrayList<UserAgenda> getPhoneContacs() {

		// Builds one UserAgenda per contact, with all of its emails, using a second email query
		// per contact ID. The HashSet drops contacts that UserAgenda's equality treats as the
		// same. The result is sorted in UserAgenda's natural order, and it is empty when there are
		// no contacts.
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		Set<UserAgenda> users = new HashSet<UserAgenda>();
		ArrayList<UserAgenda> arrayListUsers = new ArrayList<UserAgenda>();

		try {
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {

					UserAgenda ua = new UserAgenda();
					String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
					String name = cur.getString(cur
							.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (name == null) {
						name = "";
					}

					ua.setUsername(name);
					// extrae el email
					Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
							new String[] { id }, null);

					try {
						while (emailCur != null && emailCur.moveToNext()) {

							String email = emailCur
									.getString(emailCur
											.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							ua.addEmail(email);

						}

					} finally {
						if (emailCur != null) {
							emailCur.close();
						}

					}

					users.add(ua);

					// The list is rebuilt from the set and re-sorted after every contact, so only
					// the last pass gives the final result.
					arrayListUsers = new ArrayList<UserAgenda>(users);
					Collections.sort(arrayListUsers);

				}

				return arrayListUsers;
			}

		} finally {
			if (cur != null) {
				cur.close();
			}

		}
		return arrayListUsers;

	}

	/***
	 * Tarea para obtener la agenda del telefono y enviarla (POST).
	 */
	private class GetDataTask extends AsyncTask<String, Void, Integer> {
		private boolean uploadAgenda;
		private boolean relogged;

		/**
		 * Contructor de la tarea
		 * 
		 * @param uploadAgenda
		 *            true --> debe mandar la agenda, false --> no hace falta
		 *            subirla
		 */
		public GetDataTask(boolean uploadAgenda) {

			this.uploadAgenda = uploadAgenda;
		}

		@Override
		protected Integer doInBackground(String... params) {

			Integer result = getData();
			// the login goes to the network: here, not on the UI thread
			if (result == 2) relogged = mMyApp.relogin(PhoneContacts.this);
			return result;
		}

		/**
		 * 0: ok, 1: error de conexion, 2: no logueado, 3: error inesperado,
		 * -1: otro error de red
		 */
		public Integer getData() {
			// Returns 3 only when an upload was attempted and uploadAgenda reported failure. A
			// non-upload run always returns 0.
			try {
				if (uploadAgenda) {

					long t1 = WWLog.initTimeLog("getagenda");
					phoneContacts = getPhoneContacs();
					WWLog.finishTimeLog("getagenda", t1);
					File agendaCSV = getAgendaFile(phoneContacts);
					boolean doneOK = WithingsAPI.getInstance().uploadAgenda(agendaCSV, mMyApp);

					if (doneOK) {
						return 0;
					}

				} else {
					WWLog.i(TAG, "no sube la agenda");
					return 0;
				}

			} catch (NetworkConnetionException e) {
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

			return 3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if (!isCancelled()) {
				switch (result) {
				case 0:

					// With no contacts, the whole content view is replaced by the hint layout.
					// After that, listView and progressLayout still refer to views from the old
					// layout.
					if (mDataAdapter.getCount() == 0) {

						setContentView(R.layout.listview_hint);
						ViewStub noItemsView = (ViewStub) findViewById(R.id.no_items);
						ListView listView = (ListView) findViewById(android.R.id.list);
						listView.setEmptyView(noItemsView);
						((TextView) findViewById(R.id.hint_message))
								.setText(getString(R.string.contacts_hint_still_no_contacts));

					} else {

						// The adapter is only attached here, once the task has run, and the upload
						// hint is set to hide after 7 seconds.
						listView.setAdapter(mDataAdapter);
						mHandler.sendEmptyMessage(WAIT_HINT);

					}

					break;
				case 1:
					WWLog.i(TAG, "error in network task");
					WWDisplayUtils.showAlert(
							getResources().getString(R.string.common_error_connection), mCtx);
					break;
				// hay que relogearse
				case 2:
					WWLog.i(TAG, "relogin");
					if (relogged) {
						WWLog.i(TAG, "RELOGIN");
						// Each successful relogin starts a new task with the same upload flag.
						mGetDataTask = new GetDataTask(uploadAgenda);
						mGetDataTask.execute("");
					}
					break;
				// Unknown error
				case 3:
					WWLog.i(TAG, "unknown error");
					WWDisplayUtils.showAlert(
							getResources().getString(R.string.common_error_unexpected), mCtx);
					break;

				}
			} else {
				WWLog.i(TAG, "Task in SocialContacts canceled");
			}
			// Reached for every result code, including -1, which matches no case, and for
			// cancelled tasks.
			progressLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * boton de refresh de contactos
	 */

	private final View.OnClickListener onAddContactClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// A manual refresh always uploads the agenda again.
			mGetDataTask = new GetDataTask(true);
			mGetDataTask.execute("");

		}
	};

}
