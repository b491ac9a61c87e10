/*
 * Shows social-network contacts (UserAgenda) with a name, a small network icon and a status line,
 * reusing rows through a ViewHolder in the row tag. The icon comes from the contact's first
 * network and is fetched by ImageManager at a size of 20, with no item attached. The status line
 * is the localized period of a WW user's first match, or the not-a-user text for everyone else.
 * Unlike the phone-contact adapter, getView has no catch, so any exception raised while binding
 * leaves getView.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Match;
import com.torvenor.android.whilewairport.model.Network;
import com.torvenor.android.whilewairport.model.UserAgenda;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;
import java.util.List;

public class SocialCAdapter extends ArrayAdapter<UserAgenda> {
    
    private final String TAG = "ContactAdapter";
    
    private final LayoutInflater mInflater;
    
    private final Context mCtx;
    
    private final Activity mAgenda;
    
    public SocialCAdapter(Context context, int textViewResourceId,
	    List<UserAgenda> items, Activity phoneContacts) {
	super(context, textViewResourceId, items);
	mInflater = LayoutInflater.from(context);
	mCtx = context;
	this.mAgenda = phoneContacts;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	
	UserAgenda ua = getItem(position);
	WWLog.i(TAG, "getView of " + ua.getUsername());
	
	ViewHolder holder = null;
	
	if (convertView == null) {
	    convertView = mInflater.inflate(R.layout.row_contacts_social, parent,
		    false);
	    convertView.setPadding(10, 10, 0, 10);
	    holder = new ViewHolder();
	    holder.name = (TextView) convertView.findViewById(R.id.nameUser);
	    holder.info = (TextView) convertView.findViewById(R.id.info);
	    holder.img = (ImageView) convertView.findViewById(R.id.img_social_net);
	    
	    convertView.setTag(holder);
	} else {
	    holder = (ViewHolder) convertView.getTag();
	}
	
	String name = ua.getUsername();
	holder.name.setText(name);
	holder.name.setTextColor(Color.BLACK);
	
	// The image is capped at 20 by 20, matching the 20.0f size passed to the fetch below.
	holder.img.setMaxHeight(20);
	holder.img.setMaxWidth(20);
	// The networks are copied into an ArrayList only to take the element that comes first in
	// iteration order; an empty set gives no icon fetch.
	Network net = ua.getNets().isEmpty() ? null : new ArrayList<Network>(ua.getNets()).get(0);
	if (net != null) {
	    String urlImage = net.getImage();
	    ImageManager imgManager = new ImageManager(true);
	    imgManager.fetchDrawableOnThread(urlImage, holder.img, null, mCtx.getResources().getDisplayMetrics(), 20.0f);
	}
	
	String info = "";
	if (ua.getUserOfWW().equals("true")) {
	    List<Match> matchList = ua.getMatchs();
	    // The empty check makes a user with no matches keep an empty info line. A period that does
	    // not name a PERIOD_MATCH_TYPE constant makes valueOf throw out of getView.
	    if (matchList != null && !matchList.isEmpty() && matchList.get(0) != null) {
		info = matchList.get(0).getPeriod();
		switch (Common.PERIOD_MATCH_TYPE.valueOf(info)) {
		case PAST:
		    info = getContext().getString(R.string.contacts_match_past);
		    break;
		case TODAY:
		    info = getContext()
			    .getString(R.string.contacts_match_today);
		    break;
		case TOMORROW:
		    info = getContext().getString(
			    R.string.contacts_match_tomorrow);
		    break;
		case NEXTWEEK:
		    info = getContext().getString(
			    R.string.contacts_match_netxweek);
		    break;
		case LATER:
		    info = getContext().getString(R.string.contacts_match_later);
		    break;
		default:
		    // nothing to do
		}
	    }
	} else {
	    // Every value other than "true" counts as a non-user, including any unexpected string.
	    info = getContext().getString(R.string.contacts_user_not_ww);
	}
	holder.info.setText(info);
	
	return convertView;
    }
    
    private static class ViewHolder {
	TextView name;
	TextView info;
	ImageView img;

    }
}
