/*
 * Displays Group entries in row_group rows as a label and a count. The label is chosen by matching
 * the group's type string against fixed keys for comment categories, tweet sources and time
 * ranges. The count text ends with a unit word set through setmTypeItems, which all rows share and
 * which is read each time a row is bound. The raw type is also stored as the tag of the label
 * view.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.Group;

import java.util.List;

public class GroupAdapter extends ArrayAdapter<Group>{

	private final LayoutInflater mInflater;
	/**
	 * Unit word placed after each count: 5 with "comments" gives "(5 comments)". Until
	 * setmTypeItems is called it is null, and string concatenation then shows "(5 null)".
	 */
	private String mTypeItems;
	
	/**
	 * The value is read only when rows are bound, so rows already on screen change only after they
	 * are rebound.
	 */
	public synchronized void setmTypeItems(String type) {
		mTypeItems = type;
	}
	
	public GroupAdapter(Context context, int textViewResourceId, List<Group> objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_group, parent, false);
			holder = new ViewHolder();
			holder.tvType = (TextView) convertView.findViewById(R.id.group_type);
			holder.tvNum = (TextView) convertView.findViewById(R.id.group_num);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.tvType = (TextView) convertView.findViewById(R.id.group_type);
		holder.tvNum = (TextView) convertView.findViewById(R.id.group_num);
		
		final Group item = getItem(position);
		final int numItems = item.getNum();
		
		// The tag holds the raw type, not the translated label.
		holder.tvType.setTag(item.getType());
		
		final String type =  item.getType();
		String typeF = "";
		
		// Branches are tested in order and the first match wins, so exact matches come before the
		// contains checks. An empty type maps to comments_others, and a type matching no branch
		// gets an empty label.
		if(type.equals("ALL")) {
			typeF = getContext().getString(R.string.comments_general);
		} else if(type.equals("GIFTSHOP")) {
			typeF = getContext().getString(R.string.comments_shops);
		} else if(type.equals("TRANSPORT")) {
			typeF = getContext().getString(R.string.comments_transports);
		} else if(type.equals("RESTAURANT")) {
			typeF = getContext().getString(R.string.comments_restaurants);
		} else if(type.equals("AIRLINE")) {
			typeF = getContext().getString(R.string.comments_airlines);
		} else if(type.equals("")) {
			typeF = getContext().getString(R.string.comments_others);
		}else if(type.contains("twitters_for_hashtag")) {
			// The hashtag label is "#" plus everything from the first "WW" onward:
			// "twitters_for_hashtag_WWMAD" gives "#WWMAD". Without "WW", indexOf returns -1 and
			// substring throws.
			final int index = type.indexOf("WW");
			final String hashName = type.substring(index);
			typeF = "#"+hashName;
		}else if(type.contains("twitters_near_airport")) {
			typeF = getContext().getString(R.string.tweets_near);
		}else if(type.contains("twitters_on_airport")) {
			typeF = getContext().getString(R.string.tweets_airport);
		}else if(type.contains("twitters_on_airline")) {
			typeF = getContext().getString(R.string.tweets_airline);
		}else if(type.equals("twitters_mix")) {
			typeF = getContext().getString(R.string.tweets_all);
		}else if(type.equals("today")) {
			typeF = getContext().getString(R.string.people_today);
		}else if(type.equals("tomorrow")) {
			typeF = getContext().getString(R.string.people_tmz);
		}else if(type.equals("nextweek")) {
			typeF = getContext().getString(R.string.people_next_week);
		}else if(type.equals("later")) {
			typeF = getContext().getString(R.string.people_more);
		}else if(type.equals("coincidence")) {
			typeF = getContext().getString(R.string.people_matchwizu);
		}
		
		holder.tvType.setText(typeF);
		holder.tvNum.setText("("+String.valueOf(numItems)+" "+mTypeItems + ")");
		
		return convertView;
	}
	
	private static class ViewHolder {
		TextView tvType;
		TextView tvNum;
	}
}
