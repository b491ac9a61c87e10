/*
 * Shows one message thread as a list and lets the user send a reply to it. onStart takes the
 * thread from the intent extras under "thread", and setMessages shows it first. setMessages then
 * fetches the replies from WithingsAPI on a worker thread, appends them and posts a new
 * MessageAdapter to the UI thread. mLastMessage holds the newest message and decides who a reply
 * goes to. onClick builds the reply and runs SendMessage, which posts it, maps the server answer
 * to a result code and, on success, calls setMessages again for the sent message.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.adapter.MessageAdapter;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.text.MessageFormat;
import java.util.ArrayList;

public class MessageThreadDetails extends BaseListActivity implements View.OnClickListener {
	/**
	 * Set in onCreate from the runtime class name, so it is null before then.
	 */
	private static String TAG;
	private MessageW mThread;
    private ArrayList<MessageW> mMessages;
    private MessageAdapter mMessagesA;
    private WhileWairport mMyApp;
    private Context mCtx;
    private Button mBtSent;
    private EditText mEtReply;
    /**
     * Newest message known in the thread: the opening message until replies load, then the last
     * reply. onClick sends to its sender, and sendMsg passes it as the message being replied to.
     */
    private MessageW mLastMessage;
    private SendMessage mSendMessage;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.listview_thread_messages);
        final TextView tvTitle = ((TextView) findViewById(R.id.header_title_screen));
        tvTitle.setText(getResources().getString(R.string.messages_detail_title));
        mMyApp = (WhileWairport) getApplicationContext();
        mCtx = this;
        TAG = "torvenor-"+getClass().getSimpleName();
        mBtSent = (Button)findViewById(R.id.bt_sent_msg);
        mBtSent.setOnClickListener(this);
        mEtReply = (EditText)findViewById(R.id.et_sent_msg);
        // Always-scroll transcript mode keeps the list at its end as rows are added.
        getListView().setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        
	}
	
	@Override
    protected void onStart() {
            super.onStart();
            final Bundle bundle = getIntent().getExtras();
            // Reads the extras on each start, so returning to the screen reloads the thread. The
            // intent must carry a serialized MessageW under "thread".
            mThread = (MessageW)bundle.getSerializable("thread");
            setMessages(mThread);
	}
	
	private void setMessages(final MessageW t){
        // A fresh list starts with the given message alone, so each call replaces what was shown
        // rather than adding to it.
        mMessages = new ArrayList<MessageW>();
        mMessages.add(t);
        mLastMessage = t;
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Network call made off the UI thread. On NetworkConnetionException it is only
                    // logged and the list on screen is left as before.
                    MessageW thread = WithingsAPI.getInstance().getThread(t.getIdMessage(), mMyApp);
                    final ArrayList<MessageW> replies = new ArrayList<MessageW>();
                    if(thread.getReplys()!=null){
                    	for(MessageW m:thread.getReplys()){
                            replies.add(m);
                    	}
                    }
                    if(replies!=null && replies.size()>0){
                    	for(MessageW m:replies){
                            mMessages.add(m);
                    	}
                    	// Points the reply target at the last reply; with replies A and B, the
                    	// next reply goes to B's sender.
                    	mLastMessage = replies.get(replies.size()-1);
                    }            
                	mMessagesA = new MessageAdapter(MessageThreadDetails.this,R.layout.row_messages, mMessages);
                	if (mMessagesA != null) {
                        // The adapter is set on the UI thread, where list views must be changed.
                        // Selecting count - 1 shows the newest message.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                setListAdapter(mMessagesA);
                                getListView().setSelection(mMessagesA.getCount() - 1);
                            }
                        });
                	}
                } catch (NetworkConnetionException e) {
                    WWLog.i(TAG, e.toString());
                }
            }
        }).start();

        
	}
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

    }


    @Override
	public void onClick(View v) {
    	String message = mEtReply.getText().toString();
    	// An empty reply is refused with an alert and nothing is sent.
    	if(message.equals("")){
    		WWDisplayUtils.showAlert(getString(R.string.messages_error_empty),mCtx);
    	}else{
        	MessageW msg = new MessageW();
        	// The receiver is the sender of the newest message, so a reply goes back to whoever
        	// wrote last.
        	msg.setReceiver(mLastMessage.getSender());
    		msg.setSender(mMyApp.getUserLogin());
    		// The subject comes from a format string filled with the logged-in user's name as its
    		// first argument.
    		MessageFormat mask = new MessageFormat(mCtx.getResources().getString(R.string.checkindetail_msg_subject));			
    		Object[] items = { mMyApp.getUserLogin().getUsername() };
    		msg.setSubject(mask.format(items));
    		msg.setContent(message);
    		msg.setDate(Common.DF.format(System.currentTimeMillis()));
    		mSendMessage = new SendMessage(this,msg);
    		mSendMessage.execute("");
    	}
	}
	
	@Override
	public void finish() {
	        super.finish();

	}	
	
	/**
	 * Sends one reply in the background while a progress dialog is shown, then reports the outcome
	 * by result code in onPostExecute.
	 */
	private class SendMessage extends AsyncTask<String, Void, Integer> {
        /**
         * Message fetched back after a successful send; onPostExecute reloads the list from it.
         */
        private MessageW messageSent;
        private final MessageW msgOut;
		private final Context ctx;
		private final ProgressDialog dialog; 
		
		public SendMessage(Activity activity, MessageW msg) {
			msgOut = msg;
			ctx = activity;
			dialog = new ProgressDialog(ctx);
		}
		
		protected void onPreExecute(){
			dialog.setMessage(getResources().getString(R.string.common_loader_sending));
			dialog.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			// Passes the newest message as the one being replied to.
			return sendMsg(msgOut,mLastMessage);
		}

		private int sendMsg(MessageW msgOut,MessageW msgLast) {
			String response;
	        try {
	        	response = WithingsAPI.getInstance().sendMessage(msgOut,msgLast,"message_id",mMyApp);
	        	// A response starting with "OK" carries the new message id after those two
	        	// letters, so "OK123" gives "123". That id is used to fetch the sent message.
	        	if(response.startsWith("OK")){
	        		final String idOut = response.substring(2);
	        		messageSent = WithingsAPI.getInstance().getThread(idOut,mMyApp);
	        	}
			} catch (NetworkConnetionException e) {
				// A not-logged-in error starts a new login, and the failure is still reported as
				// code 1.
				if(e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)){
					mMyApp.relogin((Activity)ctx);
				}
				return 1;				
			}

			// Codes: 0 sent, 1 network error, 2 to 6 for the known error strings returned by the
			// server, and 7 for any other answer.
			if(response.startsWith("OK")){
				return 0;
			}else if(response.equals("message")){
				return 2;
			}else if(response.equals("to_id")){
				return 3;
			}else if(response.equals("message_id")){
				return 4;
			}else if(response.equals("SUBJECT_ERROR")){
				return 5;
			}else if(response.equals("TIME_DELAY")){
				return 6;
			}
			return 7;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			WWLog.i("torvenor","Resultado"+result);
			// The progress dialog is closed in every case, before the result alert is shown.
			dialog.dismiss();
	    	switch(result){
	    	case 0:
	    		// Reloads from the sent message so the list shows it and its thread, and it
	    		// becomes the new reply target.
	    		setMessages(messageSent);
	    		mEtReply.setText("");
	    		showAlert(getResources().getString(R.string.messages_sent_ok), ctx);
	      		InputMethodManager imm = (InputMethodManager)getSystemService(
	    			      INPUT_METHOD_SERVICE);
	    		// Closes the soft keyboard after a successful send.
	    		imm.hideSoftInputFromWindow(mEtReply.getWindowToken(), 0);

	    		break;
	    	case 1:
	    		showAlert(getResources().getString(R.string.common_error_connection), ctx);
	    		break;
	    	case 2:
	    		showAlert(getResources().getString(R.string.messages_error_format), ctx);
	    		break;
	    	case 3:
	    		showAlert(getResources().getString(R.string.messages_error_receiver), ctx);
	    		break;
	    	case 4:
	    		showAlert(getResources().getString(R.string.messages_error_id), ctx);
	    		break;	    		
	    	case 5:
	    		showAlert(getResources().getString(R.string.messages_error_subject), ctx);
	    		break;	    		
	    	case 6:
	    		showAlert(getResources().getString(R.string.common_error_timeout), ctx);
	    		break;	
	    	case 7:
	    		showAlert(getResources().getString(R.string.common_error_unexpected), ctx);
	    		break;
	    	default:
	    		break;
	    	}
		}

		/**
		 * Modal alert that cannot be cancelled, so it closes only through its OK button, whose
		 * listener adds nothing beyond the default dismiss.
		 */
		public void showAlert(String msg, Context ctx) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		    builder.setMessage(msg).setCancelable(false).setPositiveButton(ctx.getString(R.string.common_bt_ok),
		      new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        }
		      });
		    AlertDialog alert = builder.create();
		    alert.show();
		}
		
		
	}	



}
