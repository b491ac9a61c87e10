/*
 * Shows phone contacts (UserAgenda) with a name and a status line and, for contacts who are not WW
 * users, either an "invited" label or an invite button. Because rows are recycled, getView hides
 * every optional view before choosing what to show. Tapping the invite button starts a background
 * thread that swaps the button for a progress bar, calls WithingsAPI.sendInvitation with the
 * contact's id and the WhileWairport app, then marks the contact invited or restores the button.
 * Every view change from that thread is posted through the Activity passed to the constructor. Any
 * exception while binding is logged, and the row is returned as far as it got.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.model.Match;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.List;

public class PhoneCAdapter extends ArrayAdapter<UserAgenda> {
    
    private final String TAG = "ContactAdapter";
    
    private final LayoutInflater mInflater;
    
    private final Context mCtx;
    
    private final Activity mAgenda;
    
    private final WhileWairport wwApp;
    
    public PhoneCAdapter(Context context, int textViewResourceId,
	    List<UserAgenda> items, Activity phoneContacts, WhileWairport wwApp) {
	super(context, textViewResourceId, items);
	mInflater = LayoutInflater.from(context);
	mCtx = context;
	this.mAgenda = phoneContacts;
	this.wwApp = wwApp;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	
	final UserAgenda ua = getItem(position);
	WWLog.i(TAG, "getView of " + ua.getUsername());
	
	ViewHolder holder = null;
	
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.row_contacts_phone, parent, false);
	    convertView.setPadding(10, 10, 0, 10);
	    holder = new ViewHolder();
	    holder.name = (TextView) convertView.findViewById(R.id.nameUser);
	    holder.info = (TextView) convertView.findViewById(R.id.info);
	    holder.tvInvited = (TextView) convertView.findViewById(R.id.tv_invited);
	    holder.btInvitation = (Button) convertView.findViewById(R.id.bt2invite);
	    holder.pbar = (ProgressBar) convertView.findViewById(R.id.progress);
	    
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	
	try {
	    
	    // Resets the optional views and the info text, so nothing from the row's previous contact
	    // survives.
	    holder.tvInvited.setVisibility(View.GONE);
	    holder.btInvitation.setVisibility(View.GONE);
	    holder.pbar.setVisibility(View.GONE);
	    holder.info.setText("");
	    
	    // The invite UI appears only for non-users whose invited flag is present; "true" shows the
	    // label, "false" shows the button, and any other value shows neither. The flags are
	    // strings compared by equals.
	    if ( ua.getInvited() !=null && ua.getUserOfWW().equals("false") ) {

		if (ua.getInvited().equals("true")) {
		    addTextViewInvited(holder);
		    WWLog.i(TAG,"USER NAME: "+ua.getUsername()+ " INVITED: true");	
		}
		else if (ua.getInvited().equals("false")) {
		    	WWLog.i(TAG,"USER NAME: "+ua.getUsername()+ " INVITED: false");		    	    
		    	addButton2Invite(holder, ua);
		}				
	    }
	
	    String name = ua.getUsername();
	    holder.name.setText(name);
	    holder.name.setTextColor(Color.BLACK);
	    String info = "";
	    // For WW users, the first match's period string must name a PERIOD_MATCH_TYPE constant;
	    // for example, "TODAY" maps to contacts_match_today. Any other name makes valueOf throw,
	    // the catch below logs it, and the info text stays empty.
	    if ( ua.getUserOfWW().equals("true") ) {
		
		WWLog.i(TAG, "user of WW: "+ua.getUsername() );
		List<Match> matchList = ua.getMatchs();
		if (matchList != null && matchList.get(0) != null) {
		    info = matchList.get(0).getPeriod();
		    switch (Common.PERIOD_MATCH_TYPE.valueOf(info)) {
		    case PAST:
			info = getContext().getString(R.string.contacts_match_past);
			break;
		    case TODAY:
			info = getContext().getString(R.string.contacts_match_today);
			break;
		    case TOMORROW:
			info = getContext().getString(R.string.contacts_match_tomorrow);
			break;
		    case NEXTWEEK:
			info = getContext().getString(R.string.contacts_match_netxweek);
			break;
		    case LATER:
			info = getContext().getString(R.string.contacts_match_later);
			break;
		    default:
			// nothing to do
		    }
		}
	    }else if( ua.getUserOfWW().equals("false") && ua.getInvited().equals("false") ) {
		info = getContext().getString(R.string.contacts_user_not_ww);
	    }
	    holder.info.setText(info);
	    
	} catch (Exception e) {
	    WWLog.i( TAG, e.toString() );
	}
	
	return convertView;
    }
    
    /**
     * The listener is set again on every bind, so it captures the holder and contact of the
     * current binding.
     */
    private void addButton2Invite(final ViewHolder holder, final UserAgenda ua) {
	holder.btInvitation.setVisibility(View.VISIBLE);
	holder.btInvitation.setText(mCtx.getResources()
		.getString(R.string.contacts_bt_invite));
	holder.btInvitation.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		(new Thread() {
		    public void run() {
			try {
			    
			    mAgenda.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    holder.btInvitation.setVisibility(View.GONE);
				    holder.pbar.setVisibility(View.VISIBLE);
				}
			    });
			    
			    boolean invitedOK = WithingsAPI
				    .getInstance().sendInvitation(
					    ua.getId2invite(), wwApp);
			    if (invitedOK) {
				// Updating the model means later binds of this contact show the invited label
				// instead of the button.
				ua.setInvited("true");
				mAgenda.runOnUiThread(new Runnable() {
				    
				    @Override
				    public void run() {
					
					holder.tvInvited.setText(mCtx
						.getResources()
						.getString(
							R.string.contacts_tv_invited));
					holder.tvInvited
						.setVisibility(View.VISIBLE);
					holder.btInvitation
						.setVisibility(View.GONE);
					holder.info.setText("");
					holder.pbar.setVisibility(View.GONE);
				    }
				});
			    }else {
				// A refused invitation and a NetworkConnetionException both end the same way: the
				// button comes back and the progress bar is hidden.
				mAgenda.runOnUiThread(new Runnable() {
				    
				    @Override
				    public void run() {
					holder.btInvitation.setVisibility(View.VISIBLE);
					holder.pbar.setVisibility(View.GONE);
				    }
				});
			    }
			} catch (NetworkConnetionException e) {
			    WWLog.i(TAG, e.toString());
			    mAgenda.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
				    holder.btInvitation.setVisibility(View.VISIBLE);
				    holder.pbar.setVisibility(View.GONE);
				}
			    });
			}
		    }
		}).start();
	    }
	});
    }
    
    /**
     * Shows the invited label; the button and progress bar were already hidden by getView.
     */
    private void addTextViewInvited(ViewHolder holder) {
	holder.tvInvited.setText(mCtx.getResources().getString(
		R.string.contacts_tv_invited));
	holder.tvInvited.setVisibility(View.VISIBLE);
    }
    
    private static class ViewHolder {
	TextView name;
	TextView info;
	TextView tvInvited;
	Button btInvitation;
	ProgressBar pbar;
    }
}
