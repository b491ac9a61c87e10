/*
 * Binds a list of Airline objects to rows inflated from row_airport_prox, showing each airline's
 * name and how long until its next arrival. getView reuses recycled rows through a ViewHolder kept
 * in the row's tag, then fills the two text views. Any exception while reading the item or parsing
 * its date blanks only the period text.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.util.List;

public class AirlineProxAdapter extends ArrayAdapter<Airline> {

	private final LayoutInflater mInflater;
	private final Context mCtx;
	
	public AirlineProxAdapter(Context context, int textViewResourceId, List<Airline> objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		this.mCtx = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_airport_prox, parent, false);
			holder = new ViewHolder();
			holder.tvNameAirline = (TextView) convertView.findViewById(R.id.name_next);
			holder.tvPeriod = (TextView) convertView.findViewById(R.id.period_next);
			// Stores the holder in the tag so recycled rows skip findViewById; the else branch
			// relies on every row from this adapter carrying one.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Airline item = getItem(position);
		
		try {
			final String nameAirline = item.getName();

			holder.tvNameAirline.setText(nameAirline);
			
			String futureDate = item.getNext_utc_arrival_date();
			// The arrival string is parsed with the shared Common.DF format, and WWTimeUtils turns
			// the resulting Date into display text; a parse failure jumps to the catch after the
			// name has already been set.
			holder.tvPeriod.setText(WWTimeUtils.getInstance().getTimeProx(mCtx, Common.DF.parse(futureDate)));
			
		} catch(Exception ex) {
			// Only the period is cleared; if getName itself threw, a recycled row keeps the name
			// it showed before.
			holder.tvPeriod.setText("");
		}
		return convertView;
	}
	
	private static class ViewHolder {
		TextView tvNameAirline;
		TextView tvPeriod;
	}
}
