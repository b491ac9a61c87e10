/*
 * Shows an airport's arrivals and departures board inside a parent activity, gated by the
 * "ispremium" default preference. Each resume shows either a promo with a buy button or, for
 * premium users, a freshly built header and a background task that fetches both arrival and
 * departure lists and wraps each in its own adapter. The two header image buttons swap which
 * adapter the list shows and relabel the destination/origin column. The check-in button lives in
 * the parent's layout and is wired here, opening the check-in screen only for a logged-in user.
 */
package com.torvenor.android.whilewairport.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.activity.CheckinActivity;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.adapter.BoardFlightAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.BoardFlight;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.Utils;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.ArrayList;
import java.util.Locale;

public class AirportDetailsTimeBoard extends ListActivity {
	private static final String TAG = "AirportDetailsTimeBoard";
	private LinearLayout progressBarLayout;
	/**
	 * Arrivals adapter; this and the departures adapter below stay null until networkTask
	 * succeeds, which is why the toggle handlers check for null.
	 */
	private BoardFlightAdapter mBoardFightsA;
	private BoardFlightAdapter mBoardFightsD;
	private ImageView mBtDepartures;
	private ImageView mBtArrivals;

	// Identifiers for our dialogs
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	/**
	 * Identifiers mapped to their dialogs in onCreateDialog.
	 */
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	private Airport mAirport;
	private Button mBuyButton;
	private Context mCtx;
	private WhileWairport wwApp;

	/**
	 * Header cells, reassigned every time getHeader builds a new row; tvDestiny is the one the
	 * departures/arrivals toggle relabels.
	 */
	private TextView tvHour;
	private TextView tvFlight;
	private TextView tvDestiny;
	private TextView tvRoom;
	private TextView tvObss;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_board_times);

		wwApp = (WhileWairport) getApplicationContext();
		mCtx = this;

		// The launching intent must carry a serializable Airport under "airport"; it is read by
		// the check-in click and by the network fetch.
		mAirport = (Airport) getIntent().getExtras().getSerializable("airport");
		// The check-in button belongs to the parent's layout, so it is only wired when this
		// activity is hosted inside one.
		if (getParent() != null) {
			getParent().findViewById(R.id.bt_docheckin).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (wwApp.isUserLogged()) {
								Intent intent = new Intent(mCtx,
										CheckinActivity.class);

								Bundle bundleIt = new Bundle();
								bundleIt.putString("idAirpuerto",
										mAirport.getId());
								bundleIt.putString("title", mAirport.getIata());

								intent.putExtras(bundleIt);
								startActivityForResult(intent, 25);
							} else {
								// Without a logged-in user the login dialog is shown instead of
								// starting check-in.
								Dialog d = Utils
										.getLoginDialog(AirportDetailsTimeBoard.this);
								d.show();
							}
						}

					});
		}

		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume, so returning from PremiumAccountActivity after a purchase (which
		// commits "ispremium" as true) switches straight to the premium layout.
		final boolean ispremium = PreferenceManager
				.getDefaultSharedPreferences(this).getBoolean(
						"ispremium", false);

		if (!ispremium) {
			setPromoLayout();
		} else {
			setPremiumLayout();
		}
	}

	private void setPromoLayout() {
		// The promo replaces the list, progress bar and empty-list text.
		progressBarLayout.setVisibility(View.GONE);
		getListView().setVisibility(View.GONE);
		findViewById(R.id.promopremium).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.no_flights_scheduled))
				.setVisibility(View.GONE);

		mBuyButton = (Button) findViewById(R.id.buy_button);
		mBuyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AirportDetailsTimeBoard.this,
						PremiumAccountActivity.class);
				startActivity(intent);
			}
		});

		setButtonsHeader();
		LinearLayout layoutTimes = (LinearLayout) findViewById(R.id.header);
		// Clearing first keeps repeated resumes from stacking one header row on top of another.
		layoutTimes.removeAllViews();
		layoutTimes.addView(getHeader(), 0);
	}

	private void setPremiumLayout() {
		progressBarLayout.setVisibility(View.VISIBLE);
		getListView().setVisibility(View.VISIBLE);
		findViewById(R.id.promopremium).setVisibility(View.GONE);
		findViewById(R.id.no_flights_scheduled).setVisibility(View.VISIBLE);
		// When the adapter has zero rows the list shows the no-flights text in its place.
		getListView().setEmptyView(findViewById(R.id.no_flights_scheduled));
		// Requires a parent containing ad_banner; premium users get the banner hidden.
		getParent().findViewById(R.id.ad_banner).setVisibility(View.GONE);

		setButtonsHeader();
		LinearLayout layoutTimes = (LinearLayout) findViewById(R.id.header);
		layoutTimes.removeAllViews();
		layoutTimes.addView(getHeader(), 0);
		// A new fetch starts on every premium resume, refreshing both lists.
		GetTimes gtTask = new GetTimes();
		gtTask.execute();
	}

	/**
	 * Resets both buttons to "departures selected", matching onPostExecute, which shows the
	 * departures adapter after a successful fetch.
	 */
	public void setButtonsHeader() {
		mBtDepartures = (ImageView) findViewById(R.id.table_board_bt_departures);
		mBtArrivals = (ImageView) findViewById(R.id.table_board_bt_arrivals);
		mBtDepartures.setImageResource(R.drawable.depart_selec);
		mBtArrivals.setImageResource(R.drawable.arrivals_no_selec);

		mBtDepartures.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtDepartures.setImageResource(R.drawable.depart_selec);
				// tvDestiny is null until getHeader has run at least once.
				if (tvDestiny != null)
					tvDestiny.setText(getString(R.string.table_board_title_dest));
				mBtArrivals.setImageResource(R.drawable.arrivals_no_selec);
				// Before a fetch completes the adapter is null, so a tap only changes the button
				// images.
				if (mBoardFightsD != null)
					setListAdapter(mBoardFightsD);
			}
		});

		mBtArrivals.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBtDepartures.setImageResource(R.drawable.depart_no_selec);
				mBtArrivals.setImageResource(R.drawable.arrivals_selec);
				if (tvDestiny != null)
					tvDestiny.setText(getString(R.string.table_board_title_orig));
				if (mBoardFightsA != null)
					setListAdapter(mBoardFightsA);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			dialog = null;
		}

		return dialog;
	}

	private Dialog createDialog(int titleId, int messageId) {
		// The help URL resource may contain locale placeholders that are filled in before parsing.
		String helpUrl = replaceLanguageAndRegion(getString(R.string.help_url));
		WWLog.i(TAG, helpUrl);
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.learn_more,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});
		return builder.create();
	}

	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			// Example: a default locale with language "en" and country "US" turns "%lang%" into
			// "en" and "%region%" into "us".
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}

	private LinearLayout getHeader() {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout) vi.inflate(R.layout.row_board_panel,
				null);
		row.setBackgroundColor(getResources().getColor(R.color.yellow));

		// Column widths as percentages of screen width, in the order hour, flight, destination,
		// room, status; on a 480 px wide screen the hour column gets 480 * 15 / 100 = 72 px.
		int[] weights = { 15, 20, 19, 21, 35 };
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

		makeTableRowWithText(tvHour, weights[0]);
		makeTableRowWithText(tvFlight, weights[1]);
		makeTableRowWithText(tvDestiny, weights[2]);
		makeTableRowWithText(tvRoom, weights[3]);
		makeTableRowWithText(tvObss, weights[4]);

		row.setGravity(Gravity.CENTER);

		return row;
	}

	public TextView makeTableRowWithText(TextView tv,
			int widthInPercentOfScreenWidth) {
		int screenWidth = mCtx.getResources().getDisplayMetrics().widthPixels;
		// Multiplying before dividing keeps integer math from truncating to zero; 480 * 19 / 100
		// gives 91, the fraction dropped.
		tv.setWidth(screenWidth * widthInPercentOfScreenWidth / 100);
		tv.setTextSize(13);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		return tv;
	}

	/**
	 * Fetches the board off the main thread and applies the result on the main thread, where list
	 * and dialog calls must happen.
	 */
	private class GetTimes extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			return networkTask();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			progressBarLayout.setVisibility(View.GONE);
			// Status from networkTask: 0 shows departures by default, 2 reports a JSON format
			// error, 3 any other failure; any other value only hides the progress bar.
			switch (result) {
			case 0:
				setListAdapter(mBoardFightsD);
				break;
			case 2:
				showAlert(
						getResources().getString(
								R.string.common_error_json_format), mCtx);
				break;
			case 3:
				showAlert(
						getResources().getString(
								R.string.common_error_unexpected), mCtx);
				break;
			}
		}

		public void showAlert(String msg, Context ctx) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton(ctx.getString(R.string.common_bt_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// The dialog cannot be cancelled, so this button is its only
									// way out; it only records RESULT_OK for this activity.
									setResult(Activity.RESULT_OK);
								}
							});
			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Runs on the background thread and fetches arrivals, then departures. Both adapters are
	 * assigned only after both calls return, so a failure in either leaves the previous adapters
	 * in place. The status is 2 when the exception message equals
	 * NetworkConnetionException.JSON_ERROR and 3 for any other exception.
	 */
	private int networkTask() {
		int status = 0;
		try {
			ArrayList<BoardFlight> boardFlightsArrivals = WithingsAPI
					.getInstance().getBoardTimes(mAirport, "arrivals",
							wwApp);
			ArrayList<BoardFlight> boardFlightsDepartures = WithingsAPI
					.getInstance().getBoardTimes(mAirport, "departures",
							wwApp);

			// Adapters are built here but attached to the list only in onPostExecute on the main
			// thread.
			mBoardFightsA = new BoardFlightAdapter(this,
					R.layout.row_board_panel, boardFlightsArrivals);
			mBoardFightsD = new BoardFlightAdapter(this,
					R.layout.row_board_panel, boardFlightsDepartures);
		} catch (Exception e) {
			e.printStackTrace();
			if (NetworkConnetionException.JSON_ERROR.equals(e.getMessage()))
				status = 2;
			else
				status = 3;
		}
		return status;
	}
}
