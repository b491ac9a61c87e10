/*
 * Shows an airport's departures and arrivals boards inside a parent activity, and also wires up
 * the parent's check-in button. onCreate reads the Airport extra, binds the two toggle images,
 * starts GetTimes and inserts a header row built by getHeader. GetTimes calls networkTask off the
 * UI thread, which fetches both boards and builds one adapter per board. Back on the UI thread it
 * maps the returned status either to the departures adapter or to an alert. The toggle buttons
 * then swap between the two adapters and retitle the header's destination column, so they rely on
 * both adapters and tvDestiny already being assigned.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import com.torvenor.android.whilewairport.utils.Utils;

import java.util.ArrayList;

/**
 * Shows the departures and arrivals boards of an airport.
 */
public class AirportDetailsTimeBoard extends ListActivity {

	/**
	 * Airport read from the "airport" extra; its id and IATA code go to check-in, and it is the
	 * subject of both board queries.
	 */
	private Airport mAirport;
	private WhileWairport wwApp;
	/**
	 * Arrivals adapter, built by networkTask on the background thread and installed only by the
	 * arrivals button.
	 */
	private BoardFlightAdapter mBoardFightsA;
	/**
	 * Departures adapter, installed when networkTask returns 0 and again by the departures button.
	 */
	private BoardFlightAdapter mBoardFightsD;

	/** "arrivals board" button */
	private ImageView mBtArrivals;
	/** "departure board" button */
	private ImageView mBtDepartures;
	/** context */
	private Context mCtx;

	/**
	 * Header column whose title switches between destination and origin with the selected board;
	 * it is assigned in getHeader, which runs at the end of onCreate.
	 */
	private TextView tvDestiny;
	private TextView tvFlight;
	private TextView tvHour;
	private TextView tvObss;
	private TextView tvRoom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mCtx = this;
		wwApp = (WhileWairport) getApplicationContext();
		this.mAirport = (Airport) getIntent().getExtras().getSerializable("airport");
		// The check-in button lives in the parent's layout, so this activity only works when
		// hosted by a parent. Logged-in users go to CheckinActivity with request code 25 and the
		// airport id and IATA code; everyone else gets the login dialog.
		getParent().findViewById(R.id.bt_docheckin).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (wwApp.isUserLogged()) {
					Intent intent = new Intent(mCtx, CheckinActivity.class);
					Bundle bundleIt = new Bundle();
					bundleIt.putString("idAirpuerto", mAirport.getId());
					bundleIt.putString("title", mAirport.getIata());
					intent.putExtras(bundleIt);
					startActivityForResult(intent, 25);
				} else {
					Dialog loginDialog = Utils.getLoginDialog(AirportDetailsTimeBoard.this);
					loginDialog.show();
				}
			}
		});

		// Load the listview_board_times layout
		setContentView(R.layout.listview_board_times);

		mBtDepartures = (ImageView) findViewById(R.id.table_board_bt_departures);
		mBtArrivals = (ImageView) findViewById(R.id.table_board_bt_arrivals);

		// Set departures board selected by default
		mBtDepartures.setImageResource(R.drawable.depart_selec);
		mBtArrivals.setImageResource(R.drawable.arrivals_no_selec);

		mBtDepartures.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Update images and text
				mBtDepartures.setImageResource(R.drawable.depart_selec);
				tvDestiny.setText(getString(R.string.table_board_title_dest));
				mBtArrivals.setImageResource(R.drawable.arrivals_no_selec);
				// Set the departure board adapter
				setListAdapter(mBoardFightsD);
			}
		});

		mBtArrivals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Update images and text
				mBtDepartures.setImageResource(R.drawable.depart_no_selec);
				mBtArrivals.setImageResource(R.drawable.arrivals_selec);
				tvDestiny.setText(getString(R.string.table_board_title_orig));
				// Set the arrival board adapter
				setListAdapter(mBoardFightsA);
			}
		});

		// Get Times Outside UI Thread
		GetTimes gtTask = new GetTimes(this);
		// doInBackground never reads its arguments, so the empty string only satisfies execute.
		gtTask.execute("");

		// Add HeaderList
		LinearLayout mLinearlayout = (LinearLayout) findViewById(R.id.list_times_board);
		// Index 1 inserts the header as the second child of list_times_board, so it sits in the
		// container rather than scrolling with the list rows.
		mLinearlayout.addView(getHeader(), 1);
	}

	/**
	 * Create LinearLayout with the header for the two lists Departures and
	 * Arrivals
	 * 
	 * @return Header LinearLayout
	 */
	private LinearLayout getHeader() {
		LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout) mInflater.inflate(R.layout.row_board_panel, null);

		row.setBackgroundColor(getResources().getColor(R.color.yellow));

		// width of the views
		int[] colWidth = { 15, 20, 19, 21, 35 };

		tvHour = (TextView) row.findViewById(R.id.board_hour);
		tvFlight = (TextView) row.findViewById(R.id.board_flight);
		tvDestiny = (TextView) row.findViewById(R.id.board_destiny);
		tvRoom = (TextView) row.findViewById(R.id.board_room);
		tvObss = (TextView) row.findViewById(R.id.board_obss);

		tvHour.setText(getString(R.string.table_board_title_hour));
		tvHour.setPadding(5, 0, 0, 0);
		tvFlight.setText(getString(R.string.table_board_title_flight));
		tvFlight.setPadding(5, 0, 0, 0);
		tvDestiny.setText(getString(R.string.table_board_title_dest));
		tvRoom.setText(getString(R.string.table_board_title_room));
		tvRoom.setPadding(5, 0, 0, 0);
		tvObss.setText(getString(R.string.table_board_title_stat));
		tvObss.setPadding(10, 0, 0, 0);

		makeTableRowWithText(tvHour, colWidth[0]);
		makeTableRowWithText(tvFlight, colWidth[1]);
		makeTableRowWithText(tvDestiny, colWidth[2]);
		makeTableRowWithText(tvRoom, colWidth[3]);
		makeTableRowWithText(tvObss, colWidth[4]);

		row.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		return row;
	}

	/**
	 * @param tv
	 * @param widthInPercentOfScreenWidth
	 */
	public TextView makeTableRowWithText(TextView tv, int widthInPercentOfScreenWidth) {
		int screenWidth = this.mCtx.getResources().getDisplayMetrics().widthPixels;
		// Multiplying before dividing keeps integer precision. On a 480 px screen, 15 * 480 / 100
		// = 72 px, whereas computing 15 / 100 first would give 0.
		tv.setWidth(widthInPercentOfScreenWidth * screenWidth / 100);
		tv.setTextSize(13);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		return tv;
	}

	/**
	 * Loads both boards. Returns 0 on success, 1 if both are empty, 2 on a
	 * JSON error and 3 on any other error.
	 */
	private int networkTask() {
		// Stays 0 when at least one board has rows; in that case departures are shown even if they
		// are the empty one.
		int status = 0;

		try {
			// Arrivals are fetched before departures; if either call throws, neither adapter is
			// assigned on this run.
			ArrayList<BoardFlight> boardFlightsArrivals = WithingsAPI.getInstance().getBoardTimes(mAirport,
					"arrivals", wwApp);
			ArrayList<BoardFlight> boardFlightsDepartures = WithingsAPI.getInstance().getBoardTimes(mAirport,
					"departures", wwApp);

			mBoardFightsA = new BoardFlightAdapter(this, R.layout.row_board_panel, boardFlightsArrivals);
			mBoardFightsD = new BoardFlightAdapter(this, R.layout.row_board_panel, boardFlightsDepartures);

			if (mBoardFightsA.getCount() == 0 && mBoardFightsD.getCount() == 0) {
				status = 1;
			}
		} catch (Exception e) {
			String message = e.getMessage();
			if (NetworkConnetionException.JSON_ERROR.equals(message)) {
				status = 2;
			} else {
				status = 3;
			}
		}
		return status;
	}

	/**
	 * Loads the board times in background
	 */
	private class GetTimes extends AsyncTask<String, Void, Integer> {
		/**
		 * The dialog is attached to the parent activity, like the check-in button.
		 */
		private final ProgressDialog dialog = new ProgressDialog(getParent());

		/**
		 * The argument is not stored; the task uses the enclosing activity's members directly.
		 */
		public GetTimes(ListActivity activity) {
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage(getResources().getString(R.string.common_getting_data));
			this.dialog.show();
		}

		@Override
		protected Integer doInBackground(final String... args) {
			return networkTask();
		}

		@Override
		protected void onPostExecute(final Integer status) {
			super.onPostExecute(status);

			// Dismissed for every status, before the list or any alert is shown.
			this.dialog.dismiss();
			// Codes match networkTask; any other value leaves the list empty and shows nothing.
			switch (status) {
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
			}
		}

		public void showAlert(final String msg, final Context ctx) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			// Not cancelable, so only OK closes it, and OK sets RESULT_OK on this activity.
			builder.setMessage(msg).setCancelable(false)
					.setPositiveButton(ctx.getString(R.string.common_bt_ok), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int id) {
							setResult(Activity.RESULT_OK);
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

	}
}
