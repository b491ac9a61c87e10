/*
 * Shows Flight objects in row_myflight rows: an HTML-formatted name, a scale label, the outbound
 * date and, for return flights, the return date. The adapter keeps its own list reference and
 * overrides getCount and getItem to read from it. As a result, setFlightList changes what the list
 * shows without going through ArrayAdapter's own storage. Rows are recycled through a ViewHolder.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.Flight;

import java.util.List;

public class FlightAdapter extends ArrayAdapter<Flight> {

	private final LayoutInflater mInflater;
    /**
     * getCount and getItem read this instead of ArrayAdapter's list. It starts as the same list
     * given to super, but setFlightList replaces only this reference.
     */
    private List<Flight> mFlightList;
    private final Context mCtx;
    
	public FlightAdapter(Context context, int textViewResourceId, List<Flight> objects) {
		super(context, textViewResourceId, objects);
		this.mFlightList = objects;
		mInflater = LayoutInflater.from(context);
		mCtx = context;
	}
	
	@Override
    public int getCount() {
		// A null list counts as empty.
		return (mFlightList != null) ? mFlightList.size() : 0;
    }
    
	 @Override
     public Flight getItem(int position) {
		 // A position at or past the end returns null, which getView then skips; a negative
		 // position still reaches List.get and throws.
		 return (position < getCount()) ? mFlightList.get(position) : null;
     }
    
   
    /**
     * Swaps the list that getCount and getItem read. This method does not call
     * notifyDataSetChanged, so the list view shows the new data only after the caller does.
     */
    public void setFlightList(List<Flight> flightList) {
        this.mFlightList = flightList;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_myflight, parent, false);
			holder = new ViewHolder();
			holder.tvNameFlight = (TextView) convertView.findViewById(R.id.nameFlight);
			holder.tvScales = (TextView) convertView.findViewById(R.id.scales);
			holder.tvTrip2go = (TextView) convertView.findViewById(R.id.tripgo);
			holder.tvTrip2Return = (TextView) convertView.findViewById(R.id.tripreturn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Flight item = getItem(position);
		
		// A null item leaves the recycled row's previous texts in place.
		if(item!= null) {
			String nameFlight = item.getName();
           
			if(item.isReturnFlight()) {
				// For return flights, the HTML right-arrow entity is replaced with the two-way
				// arrow entity before Html.fromHtml renders the name.
				nameFlight = nameFlight.replace("&rarr;", "&harr;");
			}
			
			final String startDate = item.getStartDate();
		    final String endDate = item.getEndDate();
		    
		    holder.tvNameFlight.setText(Html.fromHtml(nameFlight));
		    holder.tvNameFlight.setTextColor(Color.BLACK);
		    holder.tvNameFlight.setTextSize(20);
		    holder.tvNameFlight.setTypeface(Typeface.create("arial", Typeface.BOLD));
		    
		    // Only whether a scale exists matters: any non-null value shows the fixed
		    // myflights_scale string.
		    holder.tvScales.setText(item.getScale()!= null ? mCtx.getString(R.string.myflights_scale) : "");
		    
			// Each prefix string is joined directly to its date text. The return line is cleared
			// for one-way flights so a recycled row shows no old date.
			holder.tvTrip2go.setText(mCtx.getResources().getString(R.string.myflights_go) + startDate);
			if(item.isReturnFlight()) {
				holder.tvTrip2Return.setText(mCtx.getResources().getString(R.string.myflights_back) + endDate);
			} else {
				holder.tvTrip2Return.setText("");
			}
		}
		return convertView;
	}
	
	private static class ViewHolder {
		TextView tvNameFlight;
		TextView tvScales;
		TextView tvTrip2go;
		TextView tvTrip2Return;
	}
	
}
