/*
 * Binds phone contacts from a cursor to list rows and marks each row by what the server knows
 * about that contact's email addresses. The first getView call starts a GetContacts thread that
 * loads a map of server contacts keyed by email and then posts a refresh message to the handler;
 * until that map exists, rows show a progress bar. Once the map is loaded, setWWInfo reads the
 * contact's emails and shows an invited label, an invite button, or an icon and arrow that open
 * check-in details. The invite button sends its request on its own thread and updates the row back
 * on the UI thread.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.activity.CheckinDetails;
import com.torvenor.android.whilewairport.activity.PhoneContacts;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.HashMap;

public class WWContactAdapter extends SimpleCursorAdapter implements Filterable{
	
	private String TAG = "WWContactAdapter";
	private Activity mAct;
	private LayoutInflater mInflater;
	private Context context;
	private final WhileWairport wwApp;
	
	/**
	 * Maps email address to server record. It stays null until GetContacts finishes; it is written
	 * on that background thread and read on the UI thread.
	 */
	private HashMap<String, UserAgenda> mServerContacts;
	/**
	 * True while a fetch may be started. getView clears it before starting GetContacts, and only a
	 * network failure sets it back.
	 */
	private boolean mGetServerContacts = true;
	/**
	 * Receives PhoneContacts.REFRESH_CONTACT_LIST once the server contacts are loaded, so the list
	 * can be redrawn with them.
	 */
	private Handler handler;

	public WWContactAdapter(Activity act, int layout,
			Cursor c, String[] from, int[] to, WhileWairport wwApp, Handler handler, Context context) {
		super(act, layout, c, from, to,0);
		mAct = act;
		mInflater = LayoutInflater.from(act);
		this.wwApp = wwApp;
		this.handler = handler;
		this.context = context;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final View itemView;
		
		// Because the flag is cleared before start, scrolling through many rows starts a single
		// fetch rather than one per row.
		if (mServerContacts == null && mGetServerContacts) {
			mGetServerContacts = false;
			new GetContacts().start();
		}
		
		final ViewHolder vHolder;
		// A row view is inflated and its children are cached in a ViewHolder once; recycled rows
		// reuse the holder stored as the tag.
		if (convertView == null) {
			convertView = mInflater.inflate(
					R.layout.row_contacts_phone, null);
			
			vHolder = new ViewHolder();
			
			convertView.setPadding(10, 10, 0, 10);
			
			vHolder.name = (TextView) convertView.findViewById(R.id.nameUser);
			vHolder.info = (TextView) convertView.findViewById(R.id.info);
			vHolder.tvInvited = (TextView) convertView.findViewById(R.id.tv_invited);
			
			vHolder.btInvitation = (Button) convertView.findViewById(R.id.bt2invite);

			vHolder.pbar = (ProgressBar) convertView.findViewById(R.id.progress);
			
			vHolder.wwIcon = (ImageView) convertView.findViewById(R.id.ww_icon);
			vHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			
			convertView.setTag(vHolder);
		} else {
			vHolder = (ViewHolder) convertView.getTag();
		}
		
		itemView = convertView;
		
        // The cursor must sit on this row before reading. setWWInfo reads _ID and DISPLAY_NAME
        // from the same cursor without moving it.
        getCursor().moveToPosition(position);
		String name =	getCursor().getString(getCursor().getColumnIndex(Contacts.DISPLAY_NAME));
		vHolder.name.setText(name);
		
		// Clears click state left over from a recycled row; setWWInfo turns it back on only for
		// contacts who are users.
		convertView.setClickable(false);
		convertView.setOnClickListener(null);
		
		// getView runs on the UI thread, so runOnUiThread runs this at once, while the cursor is
		// still at position.
		mAct.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// Every optional widget is reset first, because the recycled view may still
					// show another contact's state.
					vHolder.tvInvited.setVisibility(View.GONE);
					vHolder.btInvitation.setVisibility(View.GONE);
					vHolder.wwIcon.setVisibility(View.GONE);
					vHolder.arrow.setVisibility(View.INVISIBLE);
					vHolder.info.setText("");
					
					// With no map yet, the row shows the spinner; the refresh message from
					// GetContacts later causes a rebind that takes the other branch.
					if (mServerContacts != null) {
						vHolder.pbar.setVisibility(View.GONE);
						setWWInfo(vHolder, itemView);
					} else {
						vHolder.pbar.setVisibility(View.VISIBLE);
					}					
				} catch (NetworkConnetionException e) {
	        		WWLog.i(TAG, e.toString());
				}
			}
		});
		
		return convertView;
	}

	/**
	 * Queries every email of the contact at the current cursor row and checks each one against the
	 * server map when it has an invited value. A non-user shows the label when invited is "true"
	 * and the button when it is "false". A user shows the icon and arrow, gets a click that opens
	 * CheckinDetails, and stops the loop. Non-user matches do not stop the loop, so a later email
	 * can still add widgets to the row.
	 */
	private void setWWInfo(final ViewHolder vHolder, final View itemView) throws NetworkConnetionException {
		UserAgenda ua = new UserAgenda();
	
		String id =	getCursor().getString(getCursor().getColumnIndex(Contacts._ID));
		String name = getCursor().getString(getCursor().getColumnIndex(Contacts.DISPLAY_NAME));
		if (name == null) name = "";
		ua.setUsername(name);
		
		ContentResolver cr = context.getContentResolver();
		
		// Selects only the email rows whose CONTACT_ID equals this contact's id.
		Cursor emailCur = cr.query(
				Email.CONTENT_URI, null,
				Email.CONTACT_ID + " = ?",
				new String[] { id }, null);
	
		// The finally closes the email cursor on every exit, including the break and any
		// exception.
		try {
			while (emailCur != null && emailCur.moveToNext()) {
				String email = emailCur.getString(emailCur.getColumnIndex(Email.DATA));
				if (mServerContacts.containsKey(email)) {
					final UserAgenda sc = mServerContacts.get(email);
					if (sc.getInvited() != null) {
						// Only the exact string "false" counts as a non-user; any other value
						// takes the user branch.
						if (sc.getUserOfWW().equals("false")) {
							if (sc.getInvited().equals("true")) {
								addTextViewInvited(vHolder);
							} else if (sc.getInvited().equals("false")) {
								addButton2Invite(vHolder, sc);
							}
						} else {
							vHolder.wwIcon.setVisibility(View.VISIBLE);
							vHolder.arrow.setVisibility(View.VISIBLE);
							itemView.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(context,CheckinDetails.class);
									Bundle bundleIt = new Bundle();
									// The matched server record travels to CheckinDetails
									// serialized under the "user" extra.
									bundleIt.putSerializable("user", sc);
									intent.putExtras(bundleIt);
									intent.putExtra("from_airport", false);
									
									context.startActivity(intent);
								}
							});
							itemView.setClickable(true);
							break;
						}
					}
				}
			}
		} finally {
			if (emailCur != null)
			    emailCur.close();
		}  		
	}

	private void addTextViewInvited(final ViewHolder vHolder) {
		vHolder.tvInvited.setText(mAct.getResources().getString(R.string.contacts_tv_invited));
		vHolder.tvInvited.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the invite button for one non-invited contact. On click, a new thread hides the
	 * button, shows the spinner and sends the invitation with the record's getId2invite() value.
	 * Success shows the invited label, while a false result or a network exception brings the
	 * button back.
	 */
	private void addButton2Invite(final ViewHolder vHolder, final UserAgenda u) {
		vHolder.btInvitation.setVisibility(View.VISIBLE);
		
		vHolder.btInvitation.setText(mAct.getResources().getString(R.string.contacts_bt_invite));
		vHolder.btInvitation.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				new Thread() {
					public void run() {
						try {
							
							mAct.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									vHolder.btInvitation.setVisibility(View.GONE);
									vHolder.pbar.setVisibility(View.VISIBLE);
								}
							});
							
							boolean invitedOK = WithingsAPI.getInstance().sendInvitation(u.getId2invite(), wwApp);
							if (invitedOK) {
								// Marking the shared record invited makes later rebinds of this
								// contact show the label instead of the button.
								u.setInvited("true");
								mAct.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										vHolder.tvInvited.setText(mAct.getResources().getString(R.string.contacts_tv_invited));
										vHolder.tvInvited.setVisibility(View.VISIBLE);
										vHolder.btInvitation.setVisibility(View.GONE);
										vHolder.info.setText("");
										vHolder.pbar.setVisibility(View.GONE);

									}
								});
								
							} else {
								mAct.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										vHolder.btInvitation.setVisibility(View.VISIBLE);
										vHolder.pbar.setVisibility(View.GONE);
									}
								});
							}
						} catch (NetworkConnetionException e) {
			        		WWLog.i(TAG, e.toString());
							mAct.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									vHolder.btInvitation.setVisibility(View.VISIBLE);
									vHolder.pbar.setVisibility(View.GONE);
								}
							});
						}
					}
				}.start();

			}
		});
		
	}

	/**
	 * Holds the child views of one row, stored as that row's tag to avoid repeated findViewById
	 * calls.
	 */
	private static class ViewHolder {
		TextView name;
		TextView info;
		TextView tvInvited;
		ImageView wwIcon;
		ImageView arrow;
		Button btInvitation;
		ProgressBar pbar;

	}
	
	/**
	 * Loads all server contacts off the UI thread, then asks the handler to refresh the list.
	 */
	class GetContacts extends Thread {

		@Override
		public void run() {
			try {


				WWLog.initTimeLog("agenda");
	        	
	        	// Assigns the whole map at once, so getView sees either null or the complete
	        	// result.
	        	mServerContacts = WithingsAPI.getInstance().getContactListByType("FILE", "ALL", wwApp);
	        	
				handler.sendEmptyMessage(PhoneContacts.REFRESH_CONTACT_LIST);
			} catch (NetworkConnetionException e) {
				// asked again by the next getView (refresh, scroll)
				mGetServerContacts = true;
				// Only ERROR_CONNECTION shows an alert. Other network errors just leave the flag
				// reset so a later getView retries.
				if (e.getMessage().equals(NetworkConnetionException.ERROR_CONNECTION)) {
					mAct.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							WWDisplayUtils.showAlert(mAct.getResources().getString(R.string.common_error_connection), mAct);
						}
					});
				}
			}
			
		}
		
	}

}
