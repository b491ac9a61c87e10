/*
 * Shows a list of message threads, picking for each row the preview text, date and photo of the
 * other participant, and shading unread threads differently. getView recycles rows through a
 * ViewHolder. For threads with replies it calls getThreadMesssage, which picks the reply to
 * preview and leaves its date and photo URL in mDate2Format and mPhoto for getView to read next.
 * The mType value "sent" or "received" decides which participant is named, which reply is chosen
 * and whose photo is used. Rows without a cached bitmap have their image fetched by ImageManager
 * on a thread.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.torvenor.android.whilewairport.utils.WWTimeUtils;

import java.text.ParseException;
import java.util.ArrayList;

public class ThreadAdapter extends ArrayAdapter<MessageW> {
    private final String TAG = "ThreadAdapter";
    private final Context mCtx;
    private final LayoutInflater mInflater;
    /**
     * Compared with "sent" and "received". Any other value names the sender with no prefix and
     * makes getThreadMesssage fall back to the thread's own content with the sender's photo.
     */
    private final String mType;
    /**
     * Per-row scratch values, written either in the single-message branch of getView or in
     * getThreadMesssage. getView then reads them for the date text and the image fetch, so they
     * must be set before the Common.DF parse.
     */
    private String mDate2Format;
    private String mPhoto;
    private WhileWairport mMyApp;

    private static class ViewHolder {
        TextView tvSubject, tvComment, tvUserC, tvDateC;
        ImageView imgView;

    }

    /**
     * Adapter for Message List.
     *
     * @param context
     * @param textViewResourceId
     * @param objects   (contains the data to be displayed)
     * @param type      ("sent" or "received")
     */
    public ThreadAdapter(Context context, int textViewResourceId,
                         ArrayList<MessageW> objects, String type) {
        super(context, textViewResourceId, objects);
        this.mCtx = context;
        this.mInflater = LayoutInflater.from(context);
        mType = type;
        mMyApp = (WhileWairport) context.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when none is recycled. Its arrow is hidden, and the holder caches
        // the child views so that later calls skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_thread, parent, false);
            convertView.setPadding(10, 10, 0, 10);
            convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
            holder = new ViewHolder();
            holder.tvComment = (TextView) convertView
                    .findViewById(R.id.content);
            holder.tvUserC = (TextView) convertView
                    .findViewById(R.id.userContent);
            holder.tvDateC = (TextView) convertView
                    .findViewById(R.id.dateContent);
            holder.tvSubject = (TextView) convertView
                    .findViewById(R.id.thread_subject);
            holder.imgView = (ImageView) convertView.findViewById(R.id.photoUser);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        MessageW item = getItem(position);
        try {
            String message;

            // When replies exist, the preview comes from getThreadMesssage. Otherwise the last
            // message is shown, with the receiver's photo, or the sender's photo when the receiver
            // is the app user.
            if (item.getReplys() != null) {
                message = getThreadMesssage(item);
            } else {
                message = item.getLastMessage();
                User receiver = item.getReceiver();
                User sender = item.getSender();
                User appUser = mMyApp.getUserLogin();
                // Show the photo of the other participant
                if (!receiver.getUserID().equals(appUser.getUserID()))
                    mPhoto = receiver.getImageURL();
                else mPhoto = sender.getImageURL();

                mDate2Format = item.getDate();
            }
            // The date in mDate2Format is parsed with Common.DF and turned into display text by
            // WWTimeUtils. A parse failure goes to the ParseException catch and leaves the row
            // partly filled.
            String strDiff = WWTimeUtils.getInstance().getTime(mCtx,
                    Common.DF.parse(mDate2Format), item.getSender().getUsername());
            holder.tvSubject.setText(item.getSubject());
            String name;
            if (mType.equals("sent"))
                name = item.getReceiver().getName();
            else name = item.getSender().getName();
            holder.tvComment.setTextColor(Color.BLACK);
            holder.tvComment.setText(Html.fromHtml(getFormatComment(message)));
            // Sent rows show the receiver's name after the messages_to prefix; all other rows show
            // the sender's name alone.
            holder.tvUserC.setText((mType.equals("sent") ? mCtx.getString(R.string.messages_to) : "") + name);
            holder.tvUserC.setTextColor(Color.BLACK);
            holder.tvUserC.setTextSize(15);
            holder.tvUserC.setTypeface(Typeface.create("arial", Typeface.BOLD));
            holder.tvDateC.setText(strDiff);
            holder.tvDateC.setTextColor(Color.GRAY);
            holder.tvDateC.setTextSize(14);

            holder.imgView.setMaxHeight(55);
            holder.imgView.setMaxWidth(55);

            // A bitmap already held by the item is shown directly. Otherwise mPhoto is fetched in
            // the background into imgView, with the item passed along.
            if (item.getImage() == null) {
                ImageManager imgManager = new ImageManager(true);
                imgManager.fetchDrawableOnThread(mPhoto, holder.imgView, item, mCtx.getResources().getDisplayMetrics());
            } else
                holder.imgView.setImageBitmap(item.getImage());

            //read item
            boolean read = true;
            // Read state depends on the app user's role: as sender the from flag is checked, as
            // receiver the to flag, and "0" means unread. A user who is neither counts as having
            // read the thread.
            String userAppID = mMyApp.getUserLogin().getUserID();
            if (item.getSender().getUserID().equals(userAppID)) {
                if (item.getFrom_readed().equals("0"))
                    read = false;
            } else if (item.getReceiver().getUserID().equals(userAppID)) {
                if (item.getTo_readed().equals("0"))
                    read = false;
            }
            WWLog.i(TAG, "read = " + read);
            if (!read) {
                convertView.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.selector_msg_notreaded));
                WWLog.i(TAG, "set to not read the message");
            } else {
                convertView.setBackgroundDrawable(mCtx.getResources().getDrawable(R.drawable.shapegrey_msgreaded));
            }
        } catch (ParseException e) {
            WWLog.i(TAG, "Error en Adapter message, parsing: " + e);
        } catch (Exception e) {
            WWLog.i(TAG, "Error en Adapter message, generic exception: " + e);
        }

        return convertView;
    }

    private String getThreadMesssage(MessageW threadW) {

        String message = "";

        mMyApp = (WhileWairport) mCtx.getApplicationContext();
        String idUser = mMyApp.getUserLogin().getUserID();

        // Replies are scanned from the last index down. For "sent", the first reply whose receiver
        // is not the app user wins; for "received", the first whose sender is not the app user.
        // Example with three replies: indexes 2, 1 and 0 are tested in that order, and only after
        // index 0 also fails do the thread's own content, date and photo fill in.
        for (int i = threadW.getReplys().size() - 1; i >= 0; i--) {
            ArrayList<MessageW> list = threadW.getReplys();
            MessageW msg = list.get(i);

            if (mType.equals("sent")) {
                String idReceiver = msg.getReceiver().getUserID();

                if (!idUser.equals(idReceiver)) {
                    message = msg.getContent();
                    mDate2Format = msg.getDate();
                    mPhoto = msg.getReceiver().getImageURL();
                    return message;
                }
            } else if (mType.equals("received")) {
                String idSender = msg.getSender().getUserID();
                if (!idUser.equals(idSender)) {
                    message = msg.getContent();
                    mDate2Format = msg.getDate();
                    mPhoto = msg.getSender().getImageURL();
                    return message;
                }
            }
            if (i == 0) {
                message = threadW.getContent();
                mDate2Format = threadW.getDate();

                // In the fallback, the receiver's photo is used for sent rows and the sender's
                // photo otherwise.
                mPhoto = (mType.equals("sent") ? threadW.getReceiver().getImageURL() :
                        threadW.getSender().getImageURL());
            }
        }

        // With an empty reply list the loop never runs, so "" is returned and the date and photo
        // fields keep their earlier values.
        return message;
    }

    /**
     * Shortens the comment.
     *
     * @param comment
     * @return The comment, cut to 80 characters followed by "..." if it is longer
     */
    private String getFormatComment(String comment) {
        int lengthComment = comment.length();
        String formatComment;
        // A comment of exactly 80 characters is kept whole; a 100-character comment becomes its
        // first 80 characters plus "...", 83 in all. The cut happens before Html.fromHtml in
        // getView, so markup characters count toward the limit.
        if (lengthComment <= 80)
            formatComment = comment;
        else
            formatComment = comment.substring(0, 80) + "...";
        return formatComment;
    }
}
