/*
 * Lets the signed-in user post a check-in for an airport, either now or at a chosen date and time,
 * with an optional message, a taxi address located on the map, and a choice of the user's
 * networks. onCreate wires views and listeners and adds one checked box per network. A geocoder
 * lookup on the taxi field fills mAddress and mAddressesGeo, which the selection dialog reads to
 * center the map and store mGeopoint. The date-time dialog writes mDateStr and mSetDate, and the
 * radio listeners reset them. A check-in button runs DoChekin, which gathers these fields, calls
 * the API in the background, turns the reply into a result code and shows an alert that closes the
 * activity once confirmed.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.model.Network;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWDisplayUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

public class CheckinActivity extends BaseMapActivity {

	private EditText mContentMessage, mTaxiDirection;
	private Button mBtdoCheck;
	private LinearLayout lyProgram_box;
	private RadioButton mRbCheckNow, mRbCheckProg;
	private RadioGroup mRgroup;
	private MapController mMapControler;
	private MapView mapView;
	private WhileWairport mMyApp;
	/**
	 * Taxi location picked in the address dialog, in microdegrees; it stays null until an address
	 * is chosen, and then the check-in sends no coordinates.
	 */
	private GeoPoint mGeopoint;
	private Geocoder mGeoCoder;
	/**
	 * Geocoder results from the last lookup; the dialog's item index addresses this list, so it
	 * must stay aligned with mAddress.
	 */
	private List<Address> mAddressesGeo;
	private AlertDialog.Builder mBuilder;
	private Dialog mDialog;
	private static final int DIALOG_ADDRESS_SELECTION = 0;
	
	/**
	 * Display labels for mAddressesGeo, in the same order and of the same length; null when the
	 * lookup found nothing or threw.
	 */
	CharSequence[] mAddress;
	
	private com.torvenor.android.whilewairport.utils.DateTimePicker mDateTimePicker;
    private TextView mTvDatePicker;
    
    private int mYear,mMonth,mDay,mHour;
    /**
     * True once a date was confirmed in the picker; cleared when the "now" button changes, and
     * read by the cancel button to decide whether to fall back to "now".
     */
    private boolean mSetDate;
    /**
     * Scheduled time as "year-month-day hour:minute:00"; it is sent only while the scheduled radio
     * button is checked.
     */
    private String mIdAirport, mDateStr;
    static final int DATE_DIALOG_ID = 0;
    static final int TIME_DIALOG_ID = 1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checking);
		
        Bundle extras = getIntent().getExtras();  
        // The launching intent must carry extras holding the airport id under the key
        // "idAirpuerto" and a screen title.
        mIdAirport = extras.getString("idAirpuerto");
        String title = extras.getString("title");
		
        mContentMessage = (EditText)findViewById(R.id.msg_cheking);
        mBtdoCheck = (Button)findViewById(R.id.btChecking);
        mRbCheckNow = (RadioButton)findViewById(R.id.cb21_checkin);
        mRbCheckProg = (RadioButton)findViewById(R.id.cb22_checkin);
        mRgroup =(RadioGroup)findViewById(R.id.rg1);
        lyProgram_box = (LinearLayout)findViewById(R.id.program_checkin);
        mTvDatePicker = (TextView) findViewById(R.id.dateTime);        
        
        TextView t = (TextView)findViewById(R.id.header_title_screen);
        t.setText(title);
        // Both this view and mBtdoCheck share checkinButtonListener, so either one starts a
        // check-in; the field is initialized when the activity is constructed, before onCreate
        // runs.
        findViewById(R.id.bt_docheckin).setOnClickListener(checkinButtonListener);
        
        // get and set taxi directions
        mGeoCoder = new Geocoder(this);
        mTaxiDirection = (EditText) findViewById(R.id.autocomplete_taxi_adds);
        mTaxiDirection.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mTaxiDirection.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Scrolls down by 1000 pixels on any focus change, gained or lost, to bring the
				// taxi field and the map below it into view.
				ScrollView sv = (ScrollView) findViewById(R.id.ScrollView01);
				sv.scrollBy(0, 1000);
			}
		});           
        
        
        // The scheduling box starts hidden and "now" is the default; the box becomes visible only
        // in setDateTime.
        lyProgram_box.setVisibility(android.view.View.GONE);
        mRbCheckNow.setChecked(true);
		mMyApp = (WhileWairport) getApplicationContext();
		
		mapView = (MapView) findViewById(R.id.mapView);
		mMapControler = mapView.getController();
		
		mBtdoCheck.setOnClickListener(checkinButtonListener);
		mRbCheckNow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Runs whenever this button's checked state changes, in either direction,
				// discarding any chosen date and hiding the schedule box.
				mSetDate = false;
				mRgroup.clearCheck();
				lyProgram_box.setVisibility(android.view.View.GONE);
			}
		});
		mRbCheckProg.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				mRgroup.clearCheck();
				// Tested after clearCheck, so the picker opens only if the scheduled button is
				// still checked at this point.
				if(mRbCheckProg.isChecked()) showDateTimeDialog();
			}
		});
		
		findViewById(R.id.calendar).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) { showDateTimeDialog();  }
		});
		
		
		mTaxiDirection.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// Only the keyboard's search action, enabled by setImeOptions above, triggers a
				// lookup; returning false leaves the default handling in place.
				if(actionId == EditorInfo.IME_ACTION_SEARCH){
					String add = mTaxiDirection.getText().toString();
					mAddress = getLocations(add);
					if(mAddress != null){
						// removeDialog makes onCreateDialog run again so the list is rebuilt from
						// the new mAddress; showDialog alone would reuse the cached dialog with
						// its old items.
						removeDialog(CheckinActivity.DIALOG_ADDRESS_SELECTION);
						showDialog(CheckinActivity.DIALOG_ADDRESS_SELECTION);
						MapView mapView = (MapView) findViewById(R.id.mapView);
						mapView.setVisibility(android.view.View.VISIBLE);
					}
				}
				return false;
			}
		});
		
		// Tapping the field repeats the same lookup as the search action, using whatever text the
		// field currently holds.
		mTaxiDirection.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				String add = mTaxiDirection.getText().toString();
				mAddress = getLocations(add);
				if(mAddress != null){
					removeDialog(CheckinActivity.DIALOG_ADDRESS_SELECTION);
					showDialog(CheckinActivity.DIALOG_ADDRESS_SELECTION);
					MapView mapView = (MapView) findViewById(R.id.mapView);
					mapView.setVisibility(android.view.View.VISIBLE);
				}
			}
		});
		
		// get and set user networks
		User u = mMyApp.getUserLogin();
		// Network check boxes are built only for a logged-in user with at least one network;
		// otherwise the details section keeps its layout visibility.
		if(u != null){
			Set<Network> listNets = u.getNets();
			if(listNets != null && listNets.size()>0){
				
				findViewById(R.id.checkin_details).setVisibility(android.view.View.VISIBLE);
				LinearLayout linear_checkbox_group = (LinearLayout)findViewById(R.id.box_publish);
				for(Network n : listNets){
					
					CheckBox cb = new CheckBox(this);
					// Keeps the first character as is and lower-cases the rest, e.g. "ABCD"
					// becomes "Abcd".
					String net = n.getName().substring(0, 1) + n.getName().substring(1).toLowerCase();
		        	cb.setText(net);
	            	cb.setTextColor(getResources().getColor(R.color.black));
	            	// The view id holds the network id parsed as an integer, which getNetworks
	            	// reads back; a non-numeric id makes Integer.valueOf throw
	            	// NumberFormatException.
	            	cb.setId(Integer.valueOf(n.getId()));
	            	cb.setChecked(true);
					linear_checkbox_group.addView(cb);
				}
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the address selection returns null.
		mDialog = null;
		switch (id) {
		case DIALOG_ADDRESS_SELECTION:
			
			mBuilder = new AlertDialog.Builder(this);
			mBuilder.setTitle(getResources().getString(R.string.checkin_pick_address));
            mBuilder.setItems(mAddress, new DialogInterface.OnClickListener() {
                
            	public void onClick(DialogInterface dialog, int item) {
            		mapView.setSatellite(false);
            		mapView.invalidate();
            		// Converts degrees to the integer microdegrees GeoPoint expects, e.g. latitude
            		// 40.4168 becomes 40416800.
            		mGeopoint = new GeoPoint((int)(mAddressesGeo.get(item).getLatitude() * 1E6),(int)(mAddressesGeo.get(item).getLongitude() * 1E6));
            		mMapControler.animateTo(mGeopoint);
            		mMapControler.setZoom(17);
            		mapView.displayZoomControls(true);
            		MapOverlay mapOverlay = new MapOverlay(mGeopoint);
            		List<Overlay> listOfOverlays = mapView.getOverlays();
            		// Clearing first keeps exactly one taxi marker on the map per selection.
            		listOfOverlays.clear();
            		listOfOverlays.add(mapOverlay);
                }
            });
			
			mDialog = mBuilder.create();
			break;

		default:
			break;
		}
		return mDialog;
	}
	
	OnClickListener checkinButtonListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// A new task is created per click because an AsyncTask can be executed only once;
			// doInBackground ignores the empty string argument.
			DoChekin mCheckinTask = new DoChekin(CheckinActivity.this);
			mCheckinTask.execute("");
		}
	};
	
	private CharSequence[] getLocations(String add){
		
		CharSequence[] cs = null;
		try{
			// The lookup is synchronous and returns at most 10 matches; its result replaces
			// mAddressesGeo even when it is empty.
			mAddressesGeo= mGeoCoder.getFromLocationName(add, 10);
			int numadd = mAddressesGeo.size();
			if(numadd > 0){
				cs = new CharSequence[numadd];
				for(int i=0;i<numadd;i++){
					String addLine0 = "";
					String addLine1 = "";
					String addLine2 = "";
					if(mAddressesGeo.get(i).getAddressLine(0)!=null)addLine0= mAddressesGeo.get(i).getAddressLine(0);
					
					if(mAddressesGeo.get(i).getAddressLine(1)!=null)
						addLine1= ", "+mAddressesGeo.get(i).getAddressLine(1);
					if(addLine1.equals("")){
						if(mAddressesGeo.get(i).getCountryName()!=null)addLine1= ", "+mAddressesGeo.get(i).getCountryName();
					}			
					if(mAddressesGeo.get(i).getAddressLine(2)!=null)addLine2= ", "+mAddressesGeo.get(i).getAddressLine(2);
					
					cs[i]=addLine0+addLine1+addLine2;
				}
			}else{
				AlertDialog.Builder adb=new AlertDialog.Builder(CheckinActivity.this);
				adb.setTitle("Google Map");
				adb.setMessage(getResources().getString(R.string.checkin_address_not_found));
				adb.setPositiveButton("Close", null);
				adb.show();
			}
		}catch(Exception e){
			// Any exception shows a connection error and leaves cs null, so both callers skip the
			// selection dialog.
			e.printStackTrace();
			WWDisplayUtils.showAlert(getResources().getString(R.string.common_error_connection), CheckinActivity.this);
		}
		return cs;
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	/**
	 * Draws the taxi bitmap at one fixed GeoPoint.
	 */
	class MapOverlay extends Overlay {
		GeoPoint p;

		public MapOverlay(GeoPoint gp) {
			super();
			p = gp;
		}

		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
				long when) {
			super.draw(canvas, mapView, shadow);

			Point screenPts = new Point();
			// The point is projected to screen pixels on every draw, so the marker follows panning
			// and zooming.
			mapView.getProjection().toPixels(p, screenPts);

			Bitmap bmp = BitmapFactory.decodeResource(getResources(),
					R.drawable.taxi_map);
			// The bitmap's left edge starts at the point and its top is raised 32 pixels, so the
			// image sits above the location.
			canvas.drawBitmap(bmp, screenPts.x, screenPts.y - 32, null);
			return true;
		}
	}
	
	/////////////// date time dialog //////////////
	
	private void setDateTime(Dialog dateTimeDialog) {
        
        // Marks a date as chosen, so cancelling a later picker keeps scheduled mode.
        mSetDate = true;
        
        // Generate a datetime string based on the chosen date, month, and time        
        int min = mDateTimePicker.get(Calendar.MINUTE);
        String cad = String.valueOf(min);
        String strMin = cad;
		// Only the minutes are zero-padded; month, day and hour are not, e.g. month 3, day 5, 9:07
		// gives "Y-3-5 9:07:00".
		if(min < 10) strMin = "0" + cad;
		
		mYear = mDateTimePicker.get(Calendar.YEAR) ;
    	// Calendar months are zero-based, hence the +1.
    	mMonth = mDateTimePicker.get(Calendar.MONTH) + 1 ;
    	mDay = mDateTimePicker.get(Calendar.DAY_OF_MONTH) ;
    	mHour = mDateTimePicker.get(Calendar.HOUR_OF_DAY) ;   
		mDateStr = mYear + "-" + mMonth + "-" + mDay + " " + mHour + ":" + strMin + ":" + "00";
        
		mTvDatePicker.setText(mDateStr);
		dateTimeDialog.dismiss();
		
		lyProgram_box.setVisibility(android.view.View.VISIBLE);
    }
	
	private void showDateTimeDialog() {

		final Dialog dateTimeDialog = new Dialog(CheckinActivity.this);
        // Each call inflates a fresh dialog and replaces mDateTimePicker, which setDateTime reads,
        // so only the latest dialog's picker is used.
        final RelativeLayout mDateTimeDialogView = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.date_time_dialog,null);
        mDateTimePicker = (com.torvenor.android.whilewairport.utils.DateTimePicker) mDateTimeDialogView.findViewById(R.id.DateTimePicker);
        
        final Button SetDateTime = (Button) mDateTimeDialogView.findViewById(R.id.SetDateTime);
        SetDateTime.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				mDateTimePicker.clearFocus();
                setDateTime(dateTimeDialog);
			}
		});
        
        final Button CancelDialog = (Button) mDateTimeDialogView.findViewById(R.id.CancelDialog);
        CancelDialog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 dateTimeDialog.cancel();
				 // If no date was ever confirmed, cancelling returns to "now" mode.
				 if(!mSetDate){
		        	 mRgroup.clearCheck();
		        	 mRbCheckNow.setChecked(true);
		         }
			}
		});
        
        mDateTimePicker.setIs24HourView(true);
        dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dateTimeDialog.setContentView(mDateTimeDialogView);
        dateTimeDialog.show();

    }
	
	
	 private class DoChekin extends AsyncTask<String, Void, Integer>{
	        
			/**
			 * Spinner shown from onPreExecute until onPostExecute dismisses it.
			 */
			private final ProgressDialog dialog;
	    	private final Context ctx;
	    	
	    	public DoChekin(Activity activity){
	    		this.ctx = activity;
	    		dialog = new ProgressDialog(this.ctx);
	    	}
	    	
	        @Override
	        protected void onPreExecute() {
	        	dialog.setMessage(getResources().getString(R.string.common_loader_sending));
	    		dialog.show();
	        }

	        @Override
	        protected Integer doInBackground(String... params) {
	        	// doCheck returns 0 on success, 1 on a network failure and 2 to 6 for server error
	        	// replies; any non-zero code adds a one-second pause before the result is
	        	// returned.
	        	int r = doCheck();
	        	if(r != 0) {
	        		try { Thread.sleep(1000); } catch (InterruptedException e) {}
	        	}
	        	return r;
	        }
	        
	        private int doCheck(){
	        	String msg = mContentMessage.getText().toString();
	        	// Holds the address text, latitude and longitude; the last two stay null when no
	        	// point was picked.
	        	String taxiDir[] = new String[3];
	        	taxiDir[0] = mTaxiDirection.getText().toString();
	        	float lat_aux = 0, lon_aux = 0;
	        	if(mGeopoint != null){
	        		// Divides microdegrees back into degrees, e.g. 40416800 gives 40.4168, held as
	        		// a float.
	        		lat_aux = (float)(mGeopoint.getLatitudeE6() / 1E6);
	        		lon_aux = (float)(mGeopoint.getLongitudeE6() / 1E6);
	        		taxiDir[1] = String.valueOf(lat_aux);
	        		taxiDir[2] = String.valueOf(lon_aux);
	        	}
	        	
	        	String date = "";
	        	// The date stays empty for an immediate check-in.
	        	if(mRbCheckProg.isChecked()) date = mDateStr;
	        	String nets = getNetworks();
	        	String response;
				try {
					response = WithingsAPI.getInstance().doCheckin(mIdAirport, msg, date, nets,taxiDir, mMyApp);
				} catch (NetworkConnetionException e) {
					// A not-logged-in failure also triggers a relogin; every network failure
					// returns 1.
					if(e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) mMyApp.relogin(CheckinActivity.this);
					return 1;
				}
	    	    
	        	// Maps the server's reply to codes 2 to 6; any other reply, including unknown
	        	// text, counts as success (0).
	        	return ( response.equals("message")) ?  2  :
					   ( response.equals("to_id")) ? 3 :
					   ( response.equals("message_id")) ? 4 :
					   (response.equals("SUBJECT_ERROR")) ? 5 : 
					   (response.equals("TIME_DELAY")) ? 6 : 0;
	        	
			}
	        
	        private String getNetworks() {
	    		StringBuilder sb = new StringBuilder();
	    		ViewGroup vg  = (ViewGroup)findViewById(R.id.box_publish);
	    		for(int i=0;i<vg.getChildCount();i++){ 
	    			if(vg.getChildAt(i) instanceof CheckBox){
	    				CheckBox cb = (CheckBox)vg.getChildAt(i);
	    				// Builds comma-separated ids with a trailing comma, e.g. "3,7,"; the
	    				// result is empty if nothing is checked.
	    				if(cb.isChecked())sb.append(cb.getId()).append(",");
	    			}
	    		}
	    		return sb.toString();
			}
			@Override
	        protected void onPostExecute(final Integer result) {
				super.onPostExecute(result);
				 dialog.dismiss();
				 // Codes 0 to 6 each get a message; the alert's OK button closes the activity.
				 switch (result) {		
				 case 0:
					 showAlert(getResources().getString(R.string.checkin_checking_ok), ctx);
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
			}
	        }
	        
	        public void showAlert(String msg, Context ctx){
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setMessage(msg)
				       .setCancelable(false)
				       .setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        	   // RESULT_OK is set for every outcome, success or error, before the
				        	   // activity finishes.
				        	   CheckinActivity.this.setResult(Activity.RESULT_OK);
				        	   CheckinActivity.this.finish();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
			 }
	    }
}
