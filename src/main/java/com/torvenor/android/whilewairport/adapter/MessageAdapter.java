/*
 * Turns a list of MessageW items into comment rows, reusing each inflated row through a ViewHolder
 * stored in the row's tag. For each position, getView parses the message date with
 * Common.DF_MESSAGES and gives it to WWTimeUtils, together with the sender's username, to get the
 * date text. It then fills the comment, user and date views. The sender photo comes from the
 * item's bitmap when one is set; otherwise an ImageManager is asked to fetch it from the sender's
 * image URL. A date that fails to parse is logged, and the row is returned without any of its
 * views being set.
 */
package com.torvenor.android.whilewairport.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;
import java.util.List;

public class MessageAdapter extends ArrayAdapter<MessageW> {
	
	private final LayoutInflater mInflater;
	
	/**
	 * Holds the four child views that are looked up once per inflated row, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {
		TextView tvComment;
		TextView tvUserC;
		TextView tvDateC;
		ImageView imgView;
	}
	
	private final Context mCtx;
	
	/**
	 * Static, yet assigned in every constructor, so the most recently built adapter sets the tag
	 * for all instances.
	 */
	private static  String TAG;

	public MessageAdapter(Context context, int textViewResourceId,
			List<MessageW> objects) {
		super(context, textViewResourceId, objects);
		mInflater = LayoutInflater.from(context);
		mCtx = context;
		TAG = "torvenor-" + getClass().getSimpleName();
	}

	
	/**
	 * Builds a comment row; the arrow column of the shared layout is hidden.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		

		// The padding and the hidden arrow are applied only when a row is first inflated, because
		// a recycled row already carries them.
		if (convertView == null) {
			
			convertView = mInflater.inflate(R.layout.row_airport_comments, parent, false);
			convertView.setPadding(5, 10, 0, 10);
			View arrow = convertView.findViewById(R.id.arrow);
			arrow.setVisibility(View.GONE);
			holder = new ViewHolder();
			holder.tvComment = (TextView) convertView.findViewById(R.id.content);   
			holder.tvUserC = (TextView) convertView.findViewById(R.id.userContent);
			holder.tvDateC = (TextView) convertView.findViewById(R.id.dateContent);
			holder.imgView = (ImageView) convertView.findViewById(R.id.photoUser);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MessageW item = getItem(position);
		
		try {
			// The date is parsed before any setter runs, so a ParseException skips the whole
			// fill-in below.
			String date = WWTimeUtils.getInstance().getTime(mCtx, Common.DF_MESSAGES.parse(item.getDate()), item.getSender().getUsername());
			String comment = item.getContent();
			String nameUser = item.getSender().getUsername();
			
			/*
			 * Comment 
			 */
			holder.tvComment.setTextColor(Color.BLACK);
			holder.tvComment.setTextSize(17);
			holder.tvComment.setText(comment);
			
			/*
			 * User
			 */
			holder.tvUserC.setText(nameUser);
			holder.tvUserC.setTextColor(Color.BLACK);
			holder.tvUserC.setTextSize(15);
			holder.tvUserC.setTypeface(Typeface.create("arial", Typeface.BOLD));

			/*
			 * Date of comment
			 */
			holder.tvDateC.setText(date);
			holder.tvDateC.setTextColor(Color.GRAY);
			holder.tvDateC.setTextSize(14);
			
			/*
			 * Photo user
			 */
			holder.imgView.setMaxHeight(55);
			holder.imgView.setMaxWidth(55);
			// Without a cached bitmap, the view and the item are passed to ImageManager along with
			// the URL and display metrics; with one, the bitmap is shown directly.
			if (item.getImage() == null) {
				ImageManager imgManager = new ImageManager(true);
				imgManager.fetchDrawableOnThread(item.getSender().getImageURL(), holder.imgView, item, mCtx.getResources().getDisplayMetrics());
			}else {
				holder.imgView.setImageBitmap(item.getImage());
			}
			
		} catch (ParseException e) {
			WWLog.i(TAG, e.toString());
		}
		
		return convertView;
	}

}
