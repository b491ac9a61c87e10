/*
 * Lists Comment objects in row_airport_comments rows with author, relative post time, a text
 * preview and the author's photo. Comments longer than 80 characters are cut to 80 plus "...".
 * Only those rows become clickable, opening CommentDetails with the full Comment and the time text
 * already computed for the row. A photo already held by the Comment is shown directly; otherwise
 * ImageManager fetches it from the Comment's URL. Because rows are recycled through a ViewHolder,
 * each bind resets the click state, arrow visibility and image.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.CommentDetails;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {
	
	private boolean mMaxLength = false;
	private final LayoutInflater mInflater;
	private final Context mCtx;
	private static String TAG = "CommentAdapter";
	private boolean isUserLogged;
	private Activity mActivity;
	
	public CommentAdapter(Context context, int textViewResourceId, List<Comment> objects, boolean isUserLogged, Activity activity) {
		super(context, textViewResourceId, objects);
		
		mInflater = LayoutInflater.from(context);
		mCtx = context;
		this.isUserLogged = isUserLogged;
		mActivity = activity;
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.row_airport_comments, parent, false);
			holder = new ViewHolder();
			holder.tvComment = (TextView) convertView.findViewById(R.id.content);
			holder.tvUserC = (TextView) convertView.findViewById(R.id.userContent);
			holder.tvDateC = (TextView) convertView.findViewById(R.id.dateContent);
			holder.imgView = (ImageView) convertView.findViewById(R.id.photoUser);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Comment item = getItem(position);
		try {
			item.getDatePost();
			// The post date is parsed with Common.DF, and WWTimeUtils receives the username along
			// with the date. A ParseException skips everything below, so a recycled row keeps its
			// earlier content.
			final String strDiff = WWTimeUtils.getInstance().getTime(mCtx, Common.DF.parse(item.getDatePost()), item.getUsername());
			final String comment = item.getComment();
			final String nameUser = item.getName();
		
			holder.tvComment.setTextColor(Color.BLACK);
			// Truncation is applied to the raw text first, and Html.fromHtml then renders the
			// shortened string.
			holder.tvComment.setText(Html.fromHtml(getFormatComment(comment)));
			
			// Uses the same 80-character limit as getFormatComment, so the arrow and click handler
			// appear exactly when the preview is cut. The else branch clears the listener and
			// clickability a recycled row may still have.
			if(comment.length()>80) {
				convertView.setClickable(true);
				convertView.setOnClickListener(
						new CommentListener(item, strDiff)
				);
				convertView.findViewById(R.id.arrow).setVisibility(View.VISIBLE);
			} else {
				convertView.setClickable(false);
				convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			}
			holder.tvUserC.setText(nameUser);
			holder.tvUserC.setTextColor(Color.BLACK);
			holder.tvUserC.setTypeface(Typeface.create("arial", Typeface.BOLD));
			holder.tvDateC.setText(strDiff);
			holder.tvDateC.setTextColor(Color.GRAY);
			
			holder.imgView.setTag(null); // no earlier fetch for this recycled row sets its image
			// With no bitmap on the Comment and a non-empty URL, ImageManager loads the image on
			// another thread into this ImageView. Otherwise a held bitmap is shown, or resource id
			// 0 clears the view so a recycled row shows no earlier photo.
			if(item.getImage()==null && item.getImageURL()!=null && !item.getImageURL().equals("")) {
				ImageManager imgManager = new ImageManager(true);
				imgManager.fetchDrawableOnThread(item.getImageURL(), holder.imgView, item, mCtx.getResources().getDisplayMetrics());
			}else {
				if(item.getImage()!=null) {
					holder.imgView.setImageBitmap(item.getImage());
				} else {
					holder.imgView.setImageResource(0);
				}
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	/**
	 * Returns the comment unchanged up to 80 characters, otherwise its first 80 characters
	 * followed by "..."; a 100-character comment becomes 83 characters. A null comment throws on
	 * length().
	 */
	private String getFormatComment(String comment) {
		int lengthComment = comment.length();
		String formatComment;
		
		if(lengthComment<=80) {
			formatComment = comment;
		} else {
			String subComment = comment.substring(0, 80);
			formatComment = subComment + "...";
		}
		return formatComment;
	}
	
	private static class ViewHolder {
		TextView tvComment;
		TextView tvUserC;
		TextView tvDateC;
		ImageView imgView;
	}

	/**
	 * An inner class, so onClick can use the adapter's mCtx. Each clickable row gets its own
	 * instance holding that row's Comment and time text.
	 */
	class CommentListener implements OnClickListener {
        Comment comment;
        String timeDiff;
        
        public CommentListener(Comment comment, String timeDiff) {
			this.comment=comment;
			this.timeDiff=timeDiff;
		}

		@Override
		public void onClick(View v) {
			// The Comment is passed as a Serializable under the key "comment" and the time text
			// under "timeDiff"; CommentDetails must read the same keys.
			Intent intent = new Intent(mCtx , CommentDetails.class);
            Bundle bundleIt=new Bundle();
	        bundleIt.putSerializable("comment", comment);
	        bundleIt.putString("timeDiff", timeDiff);
	        
	        intent.putExtras(bundleIt);
	        
	        mCtx.startActivity(intent);
        }

    }

}
