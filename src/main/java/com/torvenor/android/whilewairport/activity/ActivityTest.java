/*
 * Shows a flight board for one fixed airport in a list screen, with a tappable pair of image
 * buttons that switch the list between departures and arrivals. onCreate sets the initial button
 * images, wires the buttons, inserts a hand-built bold header row and starts GetTimes. GetTimes
 * calls networkTask on a worker thread, which fetches both boards and stores an adapter for each
 * in fields. onPostExecute then turns the returned code into either showing departures or an alert
 * whose OK button finishes the activity. The button listeners read those adapter fields, which are
 * only assigned once networkTask has run.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.BoardFlightAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.BoardFlight;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

import java.util.ArrayList;

public class ActivityTest extends ListActivity {
	private WhileWairport wwApp;
	private Airport mAirport;

	private Context mCtx;
	private TextView recyclableTextView;

	private BoardFlightAdapter mBoardFightsA;
	private BoardFlightAdapter mBoardFightsD;
	private ImageView mBtDepartures;
	private ImageView mBtArrivals;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;
		mAirport=new Airport();
		// The airport code is fixed here, and networkTask sends mAirport in both board requests.
		mAirport.setIata("ALC");
		// The cast only succeeds when the manifest's application class is WhileWairport; otherwise
		// it throws ClassCastException.
		wwApp = (WhileWairport) getApplicationContext();
		setContentView(R.layout.listview_board_times);


		mBtDepartures=(ImageView) findViewById(R.id.table_board_bt_departures);
		mBtArrivals=(ImageView) findViewById(R.id.table_board_bt_arrivals);


		// Departures start out selected, which matches case 0 of onPostExecute, where the
		// departures adapter is the one shown.
		mBtDepartures.setBackgroundDrawable(getResources().getDrawable(R.drawable.depart_selec));
		mBtArrivals.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrivals_no_selec));

		mBtDepartures.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				mBtDepartures.setBackgroundDrawable(getResources().getDrawable(R.drawable.depart_selec));
				mBtArrivals.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrivals_no_selec));
				// Shows whatever departures adapter networkTask has stored; until the task
				// finishes, the field is still null.
				setListAdapter(mBoardFightsD);							
			}
		});
		mBtArrivals.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mBtDepartures.setBackgroundDrawable(getResources().getDrawable(R.drawable.depart_no_selec));
				mBtArrivals.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrivals_selec));	
				setListAdapter(mBoardFightsA);

			}
		});

		// doInBackground ignores the string argument, so the empty string only satisfies execute's
		// signature.
		GetTimes gtTask = new GetTimes(this);
		gtTask.execute("");

		//Creamos la cabecera de la tabla a mano
		LinearLayout mLinearlayout=(LinearLayout) findViewById(R.id.list_times_board);
		// Index 1 puts the header after the layout's first child. LinearLayout throws if the
		// layout does not already hold at least one child.
		mLinearlayout.addView(getHeader(),1);
	}


	/**
	 * Metodo que crea la cabecera de la tabla con sus campos
	 * @return LinearLayout que contiene la cabecera de la tabla
	 */
	private LinearLayout getHeader(){
		// Inflating with a null parent means the layout parameters on the row's XML root are not
		// applied.
		LinearLayout row  = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_board_panel, null);
		row.setBackgroundColor(getResources().getColor(R.color.yellow));
		// Ponemos el tamano  como Porcentaje (del tamano total) que ocupa cada campo 
		int[] columnWidths = {15, 20, 19, 21,35};  

		//Creamos la celda
		TextView tvHour=(TextView) row.findViewById(R.id.board_hour);
		TextView tvFlight=(TextView) row.findViewById(R.id.board_flight);
		TextView tvDestiny=(TextView) row.findViewById(R.id.board_destiny);
		TextView tvRoom=(TextView) row.findViewById(R.id.board_room);
		TextView tvObss=(TextView) row.findViewById(R.id.board_obss);


		//Rellenamos la celda 
		tvHour.setText("HORA");
		tvHour.setPadding(5, 0, 0, 0);
		tvFlight.setText("VUELO");
		tvFlight.setPadding(5, 0, 0, 0);
		tvDestiny.setText("DESTINO");
		tvRoom.setText("SALA");
		tvRoom.setPadding(5, 0, 0, 0);
		tvObss.setText("OBBS.");
		tvObss.setPadding(10, 0, 0, 0);

		// le damos el tamano segun el % asignado al campo a esa celda 
		makeTableRowWithText(tvHour, columnWidths[0]); 
		// Each width is a share of the full screen width; for example, on a 480 px screen the
		// flight column gets 20 * 480 / 100 = 96 px.
		makeTableRowWithText(tvFlight, columnWidths[1]);
		makeTableRowWithText(tvDestiny, columnWidths[2]);
		makeTableRowWithText(tvRoom, columnWidths[3]);
		makeTableRowWithText(tvObss, columnWidths[4]);

		//Centramos el contenido de la celda
		row.setGravity(Gravity.CENTER);

		//Devolvemos la celda 
		return row;

	}

	/**
	 * Metodo que crea la celda con el tamaño corresspondiente
	 * @param tv  textview con el texto puesta con el tamaño normal  
	 * @param widthInPercentOfScreenWidth porcentaje del tamaño asignado para el campo
	 * @return celda terminada
	 * 
	 */
	public TextView makeTableRowWithText(TextView tv, int widthInPercentOfScreenWidth) {
		// Obtenemos el tamaño exacto
		final int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
		//Aplicamos el tamaño porcentual
		tv.setWidth(widthInPercentOfScreenWidth * screenWidth / 100);
		// A bare float passed to setTextSize is read as scaled pixels (sp), so this is 13 sp.
		tv.setTextSize(13);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		
		// The same view that was passed in is returned; getHeader ignores the return value.
		return tv;

	}
	/**
	 * Task for network 
	 * @return result code of the download
	 */
	private int networkTask() {
		// Result codes: 0 means departures has rows, 1 means departures is empty, 2 means an
		// exception whose message is JSON_ERROR, and 3, this starting value, means any other
		// exception.
		int result=3;
		try{
			// The two requests run one after the other; if the arrivals call throws, departures is
			// never fetched and neither adapter field is reassigned.
			ArrayList<BoardFlight> mBoardTimesA= WithingsAPI.getInstance().getBoardTimes(mAirport,"arrivals",wwApp);
			ArrayList<BoardFlight> mBoardTimesD= WithingsAPI.getInstance().getBoardTimes(mAirport,"departures",wwApp);
			mBoardFightsA = new BoardFlightAdapter(this,R.layout.row_board_panel,mBoardTimesA);
			mBoardFightsD = new BoardFlightAdapter(this,R.layout.row_board_panel,mBoardTimesD);
			// Only the departures count picks the code, so an empty arrivals board still yields 0.
			if(mBoardFightsD.getCount() != 0){
				result=0;
			}
			else{
				result=1;
			}

		} catch(Exception e){
			// equals is called on the constant, so an exception with a null message simply keeps
			// result at 3.
			if(NetworkConnetionException.JSON_ERROR.equals(e.getMessage())){
				result=2;
			}

		}
		return result;

	}
	/**
	 * This class does the network communication
	 *
	 */
	private class GetTimes extends AsyncTask<String, Void,Integer> {
		/**
		 * The dialog is built with the activity as its context when GetTimes is constructed,
		 * before onPreExecute shows it.
		 */
		private final ProgressDialog dialog = new ProgressDialog(ActivityTest.this);
		public GetTimes(ListActivity activity) {

		}
		@Override
		protected void onPreExecute() {
			dialog.setMessage(getResources().getString(R.string.common_getting_data));	
			dialog.show();
		}

		@Override
		protected Integer doInBackground(String... strings) {
			return networkTask();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			dialog.dismiss();
			// networkTask only ever returns 0 to 3, so the default branch is never taken.
			switch (result) {
			
			case 0:
				setListAdapter(mBoardFightsD);
				break;
			case 1:
				showAlert(getResources().getString(R.string.common_error_adapter), mCtx);
				break;
			case 2:
				showAlert(getResources().getString(R.string.common_error_json_format), mCtx);
				break;
			case 3:
				showAlert(getResources().getString(R.string.common_error_unexpected), mCtx);
				break;
			default:
				break;
			}
		}

		public void showAlert(String msg, Context ctx) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(msg).setCancelable(false)
			.setPositiveButton(ctx.getString(R.string.common_bt_ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {             
					// Every alert, including the error ones, ends the activity with RESULT_OK once
					// OK is pressed.
					setResult(RESULT_OK);
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
