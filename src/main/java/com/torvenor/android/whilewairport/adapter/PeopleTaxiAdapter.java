/*
 * Builds airport list rows for Taxi entries, each showing the user's name, a time text, an
 * indicator icon and a photo, and makes each row open CheckinDetails when tapped. getView parses
 * the user's arrival time and optional leaving time with Common.DF and passes them to
 * WWTimeUtils.getTimeDiff together with a per-row map. After the call, "colorTime" and "stance"
 * are read back from that map, so whatever getTimeDiff writes there drives the time styling and
 * the stance text. A TaxiListener captures the strings computed for the row and an airport label
 * built from the Airport given to the constructor. A parse failure is logged, and the rest of the
 * row setup, including the click listener, is skipped.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.CheckinDetails;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PeopleTaxiAdapter extends ArrayAdapter<Taxi> {

	private static String TAG = "PeopleTaxiAdapter";

	private final LayoutInflater mInflater;

	private final Context mCtx;

	private final Airport mAirport;

	public PeopleTaxiAdapter(Context context, int textViewResourceId,
			List<Taxi> objects, Airport airport) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mCtx = context;
		mAirport = airport;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_airport_people_taxi, parent, false);
			holder = new ViewHolder();
			holder.tvNameUser = (TextView) convertView.findViewById(R.id.nameUser);
			holder.tvDueTime = (TextView) convertView.findViewById(R.id.dueTime);
			holder.imgChecking = (ImageView) convertView.findViewById(R.id.photoUser);
			holder.imgCheckingDetail = (ImageView) convertView.findViewById(R.id.imgStepTaxi);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		
		// A new map for every row, so values written during one row's time calculation never carry
		// over to the next; "colorTime" starts at Common.COLOR_USERS[0].
		HashMap<String,String> userparam = new HashMap<String, String>();
		userparam.put("colorTime", Common.COLOR_USERS[0]);
		
		
		Taxi item = getItem(position);
		User user = item.getUser();
		
		try {
			Date arrivalDate = Common.DF.parse(user.getArrival());
			Date  leavingDate = null;
			// An empty leaving string means there is no leaving time, so leavingDate stays null
			// when passed to getTimeDiff.
			if (!(user.getLeaving().equals(""))){
				leavingDate = Common.DF.parse(user.getLeaving());
			}
			
			WWLog.i(TAG, item.getUser().getName() + ": " + "arrival:" + user.getArrival() + "," + "leaving:" + user.getLeaving());
			String strDiff = WWTimeUtils.getInstance().getTimeDiff(mCtx, userparam, arrivalDate, leavingDate, user.getUsername());
			
			WWLog.i("torvenor", strDiff);
			
			String nameUser = user.getName();
			
			holder.tvNameUser.setText(nameUser);
			holder.tvNameUser.setTextColor(Color.BLACK);
			holder.tvNameUser.setTextSize(18);
			holder.tvNameUser.setTypeface(Typeface.create("arial", Typeface.BOLD));
			
			String direction = item.getDirection();			
			
			// The drawable is cleared first because a recycled row may still hold the previous
			// row's icon; the taxi icon is shown only when a direction is present and is not the
			// literal text "null".
			holder.imgCheckingDetail.setImageDrawable(null);
			if (direction != null && !direction.equals("null")) {
				holder.imgCheckingDetail.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.taxi));
				holder.imgCheckingDetail.setVisibility(View.VISIBLE);
			}
			
			String typeCheckin = "";
			
			// A type of 4SQ_CHECKIN replaces the taxi icon with the foursq one, and any other
			// non-null type is only recorded for the click. A null type hides the indicator even
			// when a direction set the taxi icon above.
			if (user.getType() != null) {
				if (user.getType().equals("4SQ_CHECKIN")){
					
					typeCheckin = "4SQ_CHECKIN";
					holder.imgCheckingDetail.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.foursq));
					holder.imgCheckingDetail.setVisibility(View.VISIBLE);
					
				} else {
					typeCheckin = user.getType();
				}
				
			}else {
				holder.imgCheckingDetail.setVisibility(View.GONE);
			}
			
			holder.tvDueTime.setText(strDiff);
			// Three styles apply in order: if getTimeDiff switched colorTime to COLOR_USERS[1],
			// blue, bold and 14.5; otherwise, for a coincidence user, dark green and 14; otherwise
			// gray and 14.
			if (userparam.get("colorTime").equals(Common.COLOR_USERS[1])) {
				float textSize = 14.5f;
				holder.tvDueTime.setTextColor(mCtx.getResources().getColorStateList(R.color.blue));
				holder.tvDueTime.setTextSize(textSize);
				holder.tvDueTime.setTypeface(Typeface.create("", Typeface.BOLD));
			} else if (item.getUser().isConcidence() ){
				holder.tvDueTime.setTextColor(mCtx.getResources().getColor(R.color.darkergreen));
				holder.tvDueTime.setTextSize(14);
			} else {
				holder.tvDueTime.setTextColor(Color.GRAY);
				holder.tvDueTime.setTextSize(14);
			}
			
			holder.imgChecking.setMaxHeight(55);
			holder.imgChecking.setMaxWidth(55);
			if (item.getImage() == null) {
				ImageManager imgManager = new ImageManager(true);
				imgManager.fetchDrawableOnThread(item.getUser().getImageURL(), holder.imgChecking, item, mCtx.getResources().getDisplayMetrics());
			}else {
				holder.imgChecking.setImageBitmap(item.getImage());
			}
			
			String itWillBeFor = mCtx.getString(R.string.time_itwillbefor);
			
			String stanceText = "";
			
			// A stance left in the map by getTimeDiff becomes " " + itWillBeFor + " " + stance;
			// with no stance, the text stays empty.
			if (userparam.get("stance") != null ) {
				stanceText = " "+ itWillBeFor + " " + userparam.get("stance");
			}
			
			
			// For example, an airport named N with IATA code C gives the label "N (C)".
			final String airport =  mAirport.getName() + " (" + mAirport.getIata() + ")";
			
			// A new listener is set on every bind, so a recycled row opens the details of the item
			// it now shows.
			convertView.setOnClickListener (new TaxiListener(item, strDiff, stanceText, airport, typeCheckin));
			
		} catch (ParseException e) {
			WWLog.e("torvenor", "Error en Adapter aeropuerto: "  + e.toString());
		}
		
		return convertView;
	}
	
	/**
	 * Captures the values computed when the row was bound, so the details screen shows the same
	 * time text the row displayed.
	 */
	private class TaxiListener implements View.OnClickListener {
		
		Taxi taxi;
		String timeDiff;
		String airport;
		String stance;
		String typeCheckin;
		
		public TaxiListener(Taxi item, String timeDiff, String stance, String airport, String typeCheckin ) {
			taxi = item;
			this.timeDiff = timeDiff;
			this.airport = airport;
			this.stance = stance;
			this.typeCheckin  = typeCheckin;
		}
		
		@Override
		public void onClick(View v) {
			// The user and the taxi are passed as Serializable extras, the strings under fixed
			// keys, and from_airport as a separate boolean extra; these key names are what
			// CheckinDetails has to read.
			Intent intent = new Intent(mCtx, CheckinDetails.class);						
			Bundle bundleIt = new Bundle();
			bundleIt.putSerializable("user", taxi.getUser());
			bundleIt.putSerializable("taxi", taxi);
			bundleIt.putString("timeDiff", timeDiff);
			bundleIt.putString("airport", airport);
			bundleIt.putString("stance", stance);
			bundleIt.putString("type_checkin", typeCheckin);
			intent.putExtras(bundleIt);
			intent.putExtra("from_airport", true);

			mCtx.startActivity(intent);
			
		}		

	}
	
	private static class ViewHolder {
		TextView tvNameUser;
		TextView tvDueTime;
		ImageView imgChecking;
		ImageView imgCheckingDetail;
	}

}
