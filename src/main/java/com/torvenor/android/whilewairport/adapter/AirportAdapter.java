/*
 * Binds Airport objects to rows inflated from row_airport, writing a city, name and IATA label
 * plus a second line whose content depends on the mode fixed at construction. Type 0 shows
 * distance, type 1 shows time until arrival and type 2 shows visit count. Recycled rows keep their
 * views in a ViewHolder held in the tag. Any exception while formatting clears the second line
 * instead of breaking the list.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.MessageFormat;
import java.util.List;

public class AirportAdapter extends ArrayAdapter<Airport> {

	private final LayoutInflater mInflater;
	private final Context mCtx;
	/**
	 * Chooses the switch branch in getView; a value other than 0, 1 or 2 sets nothing on the
	 * second line, so a recycled row keeps its earlier text there.
	 */
	private final int mType;
	
	public AirportAdapter(Context context, int textViewResourceId, List<Airport> objects, int type) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mCtx = context;
		mType = type;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_airport, parent, false);
			holder = new ViewHolder();
			holder.tvNameAirport = (TextView) convertView.findViewById(R.id.nameAirport);
			holder.tvParam = (TextView) convertView.findViewById(R.id.row_airport_param);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Airport item = getItem(position);
		
		try {
			final String nameAirport = item.getName();
			final String iataAirport = item.getIata();
			final String cityAirport = item.getCity();
			
			String descpAirport;
			
			// The check rejects the literal text "null" as well as a real null, so such a city is
			// left out. Example: city Madrid, name Barajas, IATA MAD gives "Madrid -
			// Barajas(MAD)", and with no city the label is "Barajas(MAD)".
			if(cityAirport != null && !cityAirport.equals("null")) {
				descpAirport = cityAirport + " - " + nameAirport +"("+ iataAirport +")";
			} else {
				descpAirport = nameAirport +"("+ iataAirport +")";
			}

			holder.tvNameAirport.setText(descpAirport);
			
			switch(mType) {
			case 0: // near airports: distance to here
				// intValue truncates toward zero, so a distance of 9.8 becomes 9 and falls under
				// the "here" text, while 10.0 or more uses the formatted message.
				Double D_distance = Double.valueOf(item.getDistance());
				int distance = D_distance.intValue();
				if(distance<10) {
					holder.tvParam.setText(mCtx.getResources().getString(R.string.airports_common_here));
					holder.tvParam.setTextColor(Color.BLUE);
				}else {
					// The resource string is a MessageFormat pattern. The distance is passed to it
					// as a String so no locale number grouping is applied: 1250 shows as 1250, not
					// 1,250.
					final MessageFormat mask = new MessageFormat(mCtx.getResources().getString(R.string.airports_near_distancetohere));
					Object[] items = {(String.valueOf(distance))};
                    holder.tvParam.setText(mask.format(items));
					holder.tvParam.setTextColor(Color.GRAY);
					holder.tvParam.setTextSize(14);
				}
				break;
			case 1: // upcoming airports: time until arrival
				final String futureDate = item.getArrivalFuture();
				// Parses the future arrival text with Common.DF before formatting it; a
				// ParseException reaches the catch and the line is left empty.
				holder.tvParam.setText(WWTimeUtils.getInstance().getTimeProx(mCtx, Common.DF.parse(futureDate)));
				holder.tvParam.setTextSize(14);
				holder.tvParam.setTextColor(Color.GRAY);
				break;
			case 2: // visited airports: number of visits
				final MessageFormat mask = new MessageFormat(mCtx.getResources().getString(R.string.airports_near_times_visit));
				// Unlike case 0, the visit count goes to MessageFormat unchanged, so it is
				// formatted according to the type getUses returns.
				Object[] items = {item.getUses()};
                holder.tvParam.setText(mask.format(items));
				holder.tvParam.setTextColor(Color.GRAY);
				holder.tvParam.setTextSize(14);
				break;
			}
			
			
		} catch(Exception ex) {
			// Only the text is reset here; the colour and size stay as last set on this recycled
			// view.
			holder.tvParam.setText("");
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		TextView tvNameAirport;
		TextView tvParam;
	}
}
