/*
 * Renders BoardFlight entries from row_board_panel as a five-column table of hour, flight,
 * destination, gate and status. Each column width is a fixed percentage of the screen width. Row
 * padding, gravity and background are applied once when a row is inflated. Texts and colours are
 * rewritten on every bind because rows are recycled through a ViewHolder. Status text and delay
 * sign pick the colours.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.model.BoardFlight;

import java.util.ArrayList;

public class BoardFlightAdapter extends ArrayAdapter<BoardFlight> {

	private final LayoutInflater mInflater;
	private final Context mCtx;
	
    @Override 
    public boolean areAllItemsEnabled() 
    { 
        return true; 
    } 

    @Override 
    public boolean isEnabled(int position) 
    { 
        // Every position is reported as disabled, so the list ignores taps on board rows.
        return false; 
    }
	
	public BoardFlightAdapter(Context context, int textViewResourceId, ArrayList<BoardFlight> objects) {
		super(context, textViewResourceId, objects);

		mInflater = LayoutInflater.from(context);
		mCtx = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		
		
        if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_board_panel, parent, false);
			
			// This styling is applied only at inflation, and recycled rows already carry it. The
			// cast on the next line requires the layout's root to be a LinearLayout.
			convertView.setPadding(0, 5, 0, 5);
			((LinearLayout)convertView).setGravity(Gravity.LEFT);
			
			convertView.setBackgroundColor(mCtx.getResources().getColor(R.color.greyboard_table));
			
			holder = new ViewHolder();
			
			holder.tvHour = (TextView) convertView.findViewById(R.id.board_hour);
			holder.tvFlight = (TextView) convertView.findViewById(R.id.board_flight);
			holder.tvDestiny = (TextView) convertView.findViewById(R.id.board_destiny);
			holder.tvRoom = (TextView) convertView.findViewById(R.id.board_room);
			holder.tvObss = (TextView) convertView.findViewById(R.id.board_obss);
			
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final BoardFlight item = getItem(position);
		
		// Column widths in percent of screen width, in the order hour, flight, destination, gate,
		// status; their total is 110.
		int[] wid = {15,20,19,21,35};
		
		holder.tvHour.setText(item.getHour());
		int color;
		// Only the sign of the delay matters: positive turns the hour red, negative green, and
		// zero white.
		int delay = item.getDelay();
		if(delay>0) {
			color = mCtx.getResources().getColor(R.color.red);
		}else if(delay<0) {
			color = mCtx.getResources().getColor(R.color.green);
		}else {
			color = mCtx.getResources().getColor(R.color.white);
		}
		holder.tvHour.setTextColor(color);
		holder.tvHour.setPadding(5, 0, 0, 0);
		
		holder.tvFlight.setText(item.getFlight());
		holder.tvFlight.setTextColor(mCtx.getResources().getColor(R.color.white));
		
		holder.tvDestiny.setText(item.getDestiny());
		holder.tvDestiny.setPadding(10,0,0,0);
		holder.tvDestiny.setTextColor(mCtx.getResources().getColor(R.color.yellow));
		
		holder.tvRoom.setText(item.getGate());
		holder.tvRoom.setTextColor(mCtx.getResources().getColor(R.color.white));
		
		holder.tvObss.setText(item.getObss());

		// White is the default, so any status other than ACTIVE or DELAYED stays white. getObss is
		// dereferenced in each test, so a null status throws.
		int colorObbs = mCtx.getResources().getColor(R.color.white);
		
		if(item.getObss().equals("SCHEDULED") || item.getObss().equals("LANDED")) {
			colorObbs = mCtx.getResources().getColor(R.color.white);
		}else if(item.getObss().equals("ACTIVE")) {
			colorObbs = mCtx.getResources().getColor(R.color.green);
		}else if(item.getObss().equals("DELAYED")) {
			colorObbs = mCtx.getResources().getColor(R.color.red);
		}

		holder.tvObss.setTextColor(colorObbs);
	       
		//Size each column as a percentage of the screen width
		makeTableRowWithText(holder.tvHour,wid[0]);
		makeTableRowWithText(holder.tvFlight,wid[1]);
		makeTableRowWithText(holder.tvDestiny,wid[2]);
		makeTableRowWithText(holder.tvRoom,wid[3]);
		makeTableRowWithText(holder.tvObss,wid[4]);
		
		return convertView;
		
	
	}
	/**
	 * Sets the text size to 13 and the width to the given percentage of the display width, using
	 * integer arithmetic. On a 1080-pixel screen at 19 percent, 19*1080/100 = 205 pixels, because
	 * 205.2 is truncated. Returns the same TextView it was given.
	 */
	public TextView makeTableRowWithText(TextView tv,int widthInPercentOfScreenWidth) {
	    	
	    //Get the screen width
		int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
		tv.setTextSize(13);
		tv.setWidth(widthInPercentOfScreenWidth*screenWidth/100);
	    return tv;
	    }
	
	private static class ViewHolder {
		TextView tvHour;
		TextView tvFlight;
		TextView tvDestiny;
		TextView tvRoom;
		TextView tvObss;
	}
}
