/*
 * Shows one checked-in user's details, an optional taxi-sharing box with a map that can be
 * toggled, and a form to send that user a message. onCreate reads the intent: when "from_airport"
 * is set, it builds the arrival text and the taxi from extras; otherwise it starts GetInfoTask,
 * which loads the user's info and avatar off the UI thread and then calls setUserInfo again. setUI
 * then uses the check-in type to decide whether the message form is shown. Its send button builds
 * a MessageW and runs SendMessage, which posts the message through WithingsAPI and turns the reply
 * into a numeric code that onPostExecute shows as an alert.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.MessageW;
import com.torvenor.android.whilewairport.model.Taxi;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.List;

public class CheckinDetails extends BaseMapActivity{
	
	private static String TAG = "CheckinDetails";
	private User mUser;
	private Taxi mTaxi;
	/**
	 * Sentence shown in textTime. It stays null in the contact path, so that view keeps its layout
	 * text.
	 */
	private String mTimeDiff;
	/**
	 * Check-in type from the intent. It is null in the contact path, which makes setUI show the
	 * message form.
	 */
	private String mTypeChekin; 
	
	/**
	 * Whether the taxi map is currently shown. Each press of the map button flips it.
	 */
	private boolean mShowMap = false;
	
	private EditText mEtMessage;
	private WhileWairport mMyApp;
	private Context mCtx;
	private SendMessage mSendMessage;
	/**
	 * Spinner over the avatar. It is visible only in the contact path, until GetInfoTask has an
	 * image.
	 */
	private View progressBarAvatar;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMyApp = (WhileWairport)getApplicationContext();
		mCtx = this;
		setContentView(R.layout.checking_detail);
		progressBarAvatar = findViewById(R.id.progress_bar_avatar);
		Bundle b = getIntent().getExtras();
		mUser = (User)b.getSerializable("user");
		// True means every detail arrives in the extras. False means only the user is passed and
		// the rest must be fetched.
		boolean fromPeopleTaxi = getIntent().getBooleanExtra("from_airport",false);
		if (fromPeopleTaxi) {

			((TextView)findViewById(R.id.header_title_screen)).setText(getResources().getString(R.string.checkindetail_title));
			progressBarAvatar.setVisibility(View.GONE);
			mTaxi = (Taxi)getIntent().getExtras().getSerializable("taxi");
			String time = getIntent().getExtras().getString("timeDiff");
			String airport = getIntent().getExtras().getString("airport");
			String stance = getIntent().getExtras().getString("stance");
			
			mTypeChekin = getIntent().getExtras().getString("type_checkin");
	        time = time.toLowerCase();
	        // Both sides are lowercased so the match ignores case. If the time text contains the
	        // "within" phrase, the sentence says the user will arrive at the airport, with stance
	        // appended only when it is non-empty. Otherwise it says the user has already arrived.
	        if(time.contains(getString(R.string.time_within).toLowerCase())){
	        	mTimeDiff = getResources().getString(R.string.time_willarrive)+time.toLowerCase()+" "+getString(R.string.time_to)+" "+airport+" ";
	        	if(!stance.equals(""))
	        		mTimeDiff = mTimeDiff +stance;
	        }else{
	        	mTimeDiff = getString(R.string.time_arrived_to)+airport+" "+time;
	        }				

		} else {
			
			((TextView)findViewById(R.id.header_title_screen)).setText(getResources().getString(R.string.checkindetail_title_contact));
			progressBarAvatar.setVisibility(View.VISIBLE);
			GetInfoTask infoTask = new GetInfoTask();
			
			try{
				infoTask.execute(mUser);
			}catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	    // Runs after both branches because it needs mTypeChekin. setUserInfo shows whatever mUser
	    // holds now; in the contact path it runs a second time from GetInfoTask.onPostExecute.
	    setUI(mTypeChekin);
	    setUserInfo();

	    if(mTimeDiff!=null) {
	    	TextView tvTime = (TextView) findViewById(R.id.textTime);
	    	tvTime.setText(mTimeDiff);
	    }
	    

	    // The taxi box is shown only when a taxi was passed and its direction is not the literal
	    // text "null". Otherwise the whole box is hidden.
	    if((mTaxi != null)&&(!mTaxi.getDirection().equals("null"))){
	    	TextView tvTaxi = (TextView) findViewById(R.id.taxiText);
	    	tvTaxi.setText(getString(R.string.checkindetail_want2sharetaxi2)+" "+mTaxi.getDirection());

	    	((Button)findViewById(R.id.btview_map)).setOnClickListener(new View.OnClickListener() {
	    		// These views are looked up once, when the listener is created, and then reused on
	    		// every click.
	    		Button b = (Button)findViewById(R.id.btview_map);
	    	    MapView mapView = (MapView)findViewById(R.id.map_checking_detail);
	    		@Override
				public void onClick(View v) {
	    			if (!mShowMap) {
	    				try {
	    					// The flag and the button text change before the coordinates are
	    					// parsed. If parsing fails, the exception is only logged, and the map
	    					// stays visible without being centred on the taxi.
	    					mShowMap = true;
	    					b.setText(getString(R.string.checkindetail_bt_hidemap));
	    					mapView.setVisibility(View.VISIBLE);
	    			    	mapView.setSatellite(false);
	    				    mapView.invalidate();
	    					// GeoPoint takes integer microdegrees. For example, latitude "40.4168"
	    					// becomes 40416800.0, and intValue gives 40416800.
	    					Double dLat = Double.parseDouble(mTaxi.getLatitude()) *  1E6;
	    					Double dLon = Double.parseDouble(mTaxi.getLongitude()) * 1E6;
	    					GeoPoint geopoint = new GeoPoint(dLat.intValue(), dLon.intValue());
	    					MapController mc = mapView.getController();
	    					mc.animateTo(geopoint);
	    					mc.setZoom(17); 
	    					mapView.displayZoomControls(true);
							MapOverlay mapOverlay = new MapOverlay(geopoint);
					        List<Overlay> listOfOverlays = mapView.getOverlays();
					        // The overlay list is cleared first so that showing the map again does
					        // not stack a second marker.
					        listOfOverlays.clear();
					        listOfOverlays.add(mapOverlay);        
	    				} catch(NumberFormatException nfe) {
	    					WWLog.i(TAG,  nfe.toString());
	    				}
	    			} else {
	    				if (mShowMap) {
	    					mShowMap = false;
	    					b.setText(getString(R.string.checkindetail_bt_showmap));
	    					mapView.setVisibility(View.GONE);
	    				}
	    			}
				}
			});
	    	
	    } else {
	    		    	findViewById(R.id.boxtaxi).setVisibility(View.GONE);
	    }

	}

    private void setUI(String type) {
            TextView tvWriteWho = (TextView) findViewById(R.id.write_who);
            mEtMessage = (EditText) findViewById(R.id.message_content);
            Button btSendMsg = (Button) findViewById(R.id.btsend_message);
            
            // A foursquare check-in gets no text field or send button. Only the centred notice is
            // shown.
            if(type != null && type.equals("4SQ_CHECKIN")){ /** foursquare user: don't show field to write message, only show warning message**/
            	tvWriteWho.setText(R.string.checkindetail_foursquare_user);            	
            	LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            	lyp.gravity = Gravity.CENTER;
            	tvWriteWho.setLayoutParams(lyp);
            	tvWriteWho.setGravity(Gravity.CENTER_HORIZONTAL);
            	mEtMessage.setVisibility(View.GONE);
            	btSendMsg.setVisibility(View.GONE);
            	
            }else{
	            tvWriteWho.setText(getString(R.string.checkindetail_send_msg2)+" "+mUser.getName());	            
	            
	            mEtMessage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
					}
				});

	            btSendMsg.setOnClickListener(new View.OnClickListener() {

	            @Override
					public void onClick(View v) {
	            	String message = mEtMessage.getText().toString();
	            	// Only an exactly empty text is rejected; text made only of spaces is still
	            	// sent.
	            	if(message.equals("")){
	            		showAlert(getString(R.string.messages_error_empty),mCtx);
	            	}else{
		            	MessageW msg = new MessageW();
		            	msg.setReceiver(mUser);
		            	msg.setSender(mMyApp.getUserLogin());
		            	// The subject comes from a format resource, with the sender's username
		            	// passed as argument 0.
		            	MessageFormat mask = new MessageFormat(mCtx.getResources().getString(R.string.checkindetail_msg_subject));
		            	Object[] items = {mMyApp.getUserLogin().getUsername()};
						msg.setSubject(mask.format(items));
						msg.setContent(message);
						// A new task is created on every click because an AsyncTask instance can
						// be executed only once.
						mSendMessage = new SendMessage(CheckinDetails.this, msg);
						mSendMessage.execute("");
		            }
				}
			});
            
            }
    }
    
    private void setUserInfo(){
    	if(mUser.getImageURL()!=null){
			ImageView imgView = (ImageView)findViewById(R.id.imageUser);
			ImageManager imgManager = new ImageManager(true);
			// ImageManager is handed the URL and view to load the picture. The next line
			// immediately shows whatever bitmap is already stored on mUser.
			imgManager.fetchDrawableOnThread(mUser.getImageURL(), imgView, mUser,mCtx.getResources().getDisplayMetrics());
			imgView.setImageBitmap(mUser.getImage());
		}
		TextView tvName = (TextView)findViewById(R.id.textName);
		tvName.setText(mUser.getName());
    }
    
    /**
     * Shows a dialog that cannot be cancelled. Its OK button has an empty handler, so pressing it
     * only closes the dialog.
     */
    public void showAlert(String msg,Context ctx){

    	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

    	builder.setMessage(msg).setCancelable(false).setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {

    		}
    	});

    	AlertDialog alert = builder.create();   
    	alert.show();    	  
    }

    /**
     * Sends one message and reports the outcome as an Integer code. 0 is success, 1 is a network
     * failure, and 2 to 6 are server-side rejections.
     */
    private class SendMessage extends AsyncTask <String, Void, Integer> {

		private final ProgressDialog dialog;
		private final MessageW message;
		private final Context ctx;
		public SendMessage(Activity activity,MessageW msg) {
			message = msg;
			ctx = activity;
			dialog = new ProgressDialog(ctx);
		}

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Enviando...");
			dialog.show();
		}

		/** The system calls this to perform work in a worker thread and
		 * delivers it the parameters given to AsyncTask.execute() */
		protected Integer doInBackground(String... params) {

			return sendMsg(message);
		}
		private int sendMsg(MessageW message){

			String response;

			try {
				response = WithingsAPI.getInstance().sendMessage(message,"to_id",mMyApp);
			}catch(NetworkConnetionException e){
				// When the session has expired, a relogin is started. The send itself still counts
				// as failed with code 1.
				if(e.getMessage().equals(NetworkConnetionException.NOT_LOGGED))
					mMyApp.relogin(CheckinDetails.this);
				return 1;
			}

			// Matches the server reply to a code: "message" gives 2, "to_id" 3, "message_id" 4,
			// "SUBJECT_ERROR" 5, "TIME_DELAY" 6, and any other reply 0. For example, "TIME_DELAY"
			// becomes 6, which shows the wait-before-resending alert.
			return (response.equals("message"))?2:
				(response.equals("to_id"))?3:
					(response.equals("message_id")?4:
						(response.equals("SUBJECT_ERROR")?5:
							(response.equals("TIME_DELAY")?6:0)));		
		}

		/** The system calls this to perform work in the UI thread and delivers
		 * the result from doInBackground() */
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			WWLog.i("torvenor", "Resultado" + result);

			// The text field is cleared only on success, so the typed text stays for a retry after
			// a failure.
			if (result == 0) mEtMessage.setText("");
			// The progress dialog is closed before the result alert is shown.
			dialog.dismiss();

			switch(result){
			case 0:
				showAlert("Su mensaje ha sido enviado correctamente",ctx);
				break;
			case 1:
				showAlert("Error enviando mensaje, revise conexi√≥n",ctx);
				break;
			case 2:
				showAlert("Error enviando mensaje, formato incorrecto",ctx);
				break;

			case 3:
				showAlert("Error enviando mensaje, error de ID destinatario",ctx);
				break;

			case 4:
				showAlert("Error enviando mensaje, error en ID de Mensaje",ctx);
				break;

			case 5:
				showAlert("Error enviando mensaje, error en asunto",ctx);
				break;

			case 6:
				showAlert("Error enviando mensaje, debe de esperar unos segundos para volver a enviar...",ctx);
				break;

			}
		}
	}
	
	/**
	 * Fetches the user's info and avatar in the background. Any exception is printed, and
	 * onPostExecute still runs with whatever mUser holds.
	 */
	private class GetInfoTask extends AsyncTask<User, Void, Void> {
	
		@Override
		protected Void doInBackground(User... params) {
			User user = params[0];
			Bitmap image = null;
			try {
				WithingsAPI.getInstance().getUserInfo(user,mMyApp);

				if (user != null) {
					mUser = user;
					
					image = ImageManager.fetch(mUser.getImageURL());
					if (image != null) {
						DisplayMetrics dm = mCtx.getResources().getDisplayMetrics();
						// Converts 55 density-independent pixels to real pixels, rounding to
						// nearest. At density 1.5 this is 82.5 + 0.5 = 83; at density 2.0 it is
						// 110.5, which truncates to 110.
						int pixels = (int) (55 * dm.density + 0.5f);
					
						image = ImageManager.resize(image,pixels,pixels);
						mUser.setImage(image);
					}

				}
			} catch (NetworkConnetionException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The spinner hides only when an avatar was loaded. If the fetch failed, it stays
			// visible.
			if (mUser.getImage() != null) {
				progressBarAvatar.setVisibility(View.GONE);
			}
			setUserInfo();
		}
	
	
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Draws the taxi marker at one fixed point on the map.
	 */
	class MapOverlay extends com.google.android.maps.Overlay {
	    GeoPoint p;
	    public MapOverlay(GeoPoint gp) {
	            p = gp;
	    }
	    @Override
	    public boolean draw(Canvas canvas, MapView mapView, 
	    boolean shadow, long when) 
	    {
	        super.draw(canvas, mapView, shadow);                   

	        //---translate the GeoPoint to screen pixels---
	        Point screenPts = new Point();
	        // The point is projected on every draw, so the marker follows panning and zooming.
	        mapView.getProjection().toPixels(p, screenPts);

	        //---add the marker---
	        Bitmap bmp = BitmapFactory.decodeResource(
	            getResources(), R.drawable.taxi_map);            
	        // The bitmap's top-left corner goes 32 pixels above the projected point, so the image
	        // sits above the taxi's position.
	        canvas.drawBitmap(bmp, screenPts.x, screenPts.y-32, null);         
	        // Returning true asks the map to draw this overlay again right away.
	        return true;
	    }
	}
}
