/*
 * Shows one comment passed in the intent: the author's picture, name, time text and comment. It
 * also shows an "about" line that names the airport or airline the comment refers to.
 */
package com.torvenor.android.whilewairport.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.manager.DrawingManager;
import com.torvenor.android.whilewairport.model.Comment;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.io.IOException;
import java.net.MalformedURLException;

public class CommentDetails extends BaseActivity{
	
	private static String TAG = "CommentDetails";
	
	private Comment mComment;
	private String mTimeDiff;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_detail);

		Bundle b = getIntent().getExtras();
        mComment = (Comment)b.getSerializable("comment");
        mTimeDiff = getIntent().getExtras().getString("timeDiff");
        try{
        	// The picture is loaded inside onCreate, before any text is set. A bad URL or read
        	// error is logged and leaves the ImageView as inflated.
        	Drawable image = DrawingManager.getInstance().ImageOperations(mComment.getImageURL());
            ImageView imgView = (ImageView)findViewById(R.id.imageUser);
            imgView.setImageDrawable(image);
        }catch(MalformedURLException e){
        	WWLog.e(TAG, e.toString());
        }catch(IOException e){
        	WWLog.e(TAG, e.toString());
        }
        
        TextView tvName = (TextView)findViewById(R.id.textName);
        tvName.setText(mComment.getName());
        TextView tvTime = (TextView)findViewById(R.id.textTime);
        tvTime.setText(mTimeDiff);
        TextView tvCommentAbout = (TextView)findViewById(R.id.commentabout);
        
        // A NullPointerException here, such as from a missing airport, is swallowed, so the about
        // line is simply left unset.
        try {
        	if(!mComment.getAirport().equals(""))
        		tvCommentAbout.setText(getResources().getString(R.string.comments_detail_tv_about)+mComment.getAirport().getCity()+" ("+mComment.getAirport().getIata()+")");
        }catch(NullPointerException e){       	
        }
        // This runs after the airport block, so when a comment has both, the airline text replaces
        // the airport text.
        try{
        	if(!mComment.getAirline().equals(""))
        		tvCommentAbout.setText(getResources().getString(R.string.comments_detail_tv_about)+mComment.getAirline().getName());
        }catch(NullPointerException e){
        	
        }
        
        TextView comment = (TextView)findViewById(R.id.comment);
        comment.setText(mComment.getComment());
	}
	
	
}
