/*
 * Shows tweets in recycled rows held by a ViewHolder, each with author, relative time and avatar.
 * getView first parses each tweet date with the pattern "EEE MMM dd HH:mm:ss Z yyyy". If that
 * fails, it rebuilds a "yyyy-MM-dd HH:mm:ss" string from fixed character positions and parses that
 * instead. It then fills the text and loads the avatar, either from the item's bitmap or through
 * ImageManager.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.manager.ImageAvatarManager;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Tweet;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TweetAdapter extends ArrayAdapter<Tweet> {
	private final LayoutInflater mInflater;
	private final Context mCtx;
	private final Activity act;
	private final ImageAvatarManager imageManager;

	private static class ViewHolder {
		TextView comment;
		TextView user;
		TextView date;
		ImageView img, imgDefault;
	}

	/**
	 * Adapter for Twitts List.
	 * 
	 * @param context
	 * @param textViewResourceId
	 * @param objects (contains the data to be displayed)
	 */
	public TweetAdapter(Context context, int textViewResourceId,
			List<Tweet> objects, Activity act) {
		super(context, textViewResourceId, objects);
		this.mInflater = LayoutInflater.from(context);
		this.mCtx = context;
		this.imageManager = new ImageAvatarManager(mCtx
				.getApplicationContext());
		this.act = act;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A row is inflated only when none is recycled. Its arrow is hidden, and the child views
		// are cached in the holder.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_airport_comments,
					parent, false);
			convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
			holder = new ViewHolder();
			holder.comment = (TextView) convertView.findViewById(R.id.content);
			holder.user = (TextView) convertView.findViewById(R.id.userContent);
			holder.date = (TextView) convertView.findViewById(R.id.dateContent);
			holder.img = (ImageView) convertView.findViewById(R.id.photoUser);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		try {
			Tweet item = getItem(position);
			String strDiff;
			try {
				// The English locale lets the day and month names parse whatever the device
				// language is.
				SimpleDateFormat sdf = new SimpleDateFormat(
						"EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
				strDiff = WWTimeUtils.getInstance().getTime(
						mCtx,
						sdf.parse(item.getDate()),
						item.getAuthor());
			} catch (ParseException e) {
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// Fallback: characters 0–9 are taken as the date and 11–18 as the time, so
				// whatever sits at index 10 is replaced by a space before parsing. A second
				// ParseException reaches the outer catch, which prints it and returns the row
				// without updating its text.
				String d1 = item.getDate().substring(0, 10);
				String d2 = item.getDate().substring(11, 19);
				String dcomplete = d1 + " " + d2;
				strDiff = WWTimeUtils.getInstance().getTime(mCtx,
						df.parse(dcomplete), item.getAuthor());
			}
			holder.comment.setTextColor(Color.BLACK);
			holder.comment.setText(Html.fromHtml(item.getTweetText()));

			holder.user.setText(item.getAuthor());
			holder.user.setTextColor(Color.BLACK);
			holder.user.setTypeface(Typeface.create("arial", Typeface.BOLD));
			holder.date.setText(strDiff);
			holder.date.setTextColor(Color.GRAY);

			holder.img.setTag(null); // no earlier fetch for this recycled row sets its image
			// Three cases: with no bitmap but a non-empty URL, a background fetch into the image
			// view starts; a bitmap is shown directly; with neither, resource 0 clears the image
			// so a recycled row shows no stale avatar.
			if (item.getImage() == null
					&& (item.getImageURL() != null && !item.getImageURL()
							.equals(""))) {
				ImageManager imgManager = new ImageManager(true);
				imgManager.fetchDrawableOnThread(item.getImageURL(),
						holder.img, item, mCtx.getResources()
								.getDisplayMetrics());
			} else if (item.getImage() != null)
				holder.img.setImageBitmap(item.getImage());
			else
				holder.img.setImageResource(0);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return convertView;
	}
}
