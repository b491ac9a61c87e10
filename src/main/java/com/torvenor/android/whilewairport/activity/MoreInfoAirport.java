/*
 * Shows details for one airport: the address, phone, web link and a table of service icons.
 * onCreate reads a serialized Airport from the intent and starts GetInfoTask. In the background
 * that task replaces mAirport with the fuller record from WithingsAPI and, when the record has no
 * address, reverse-geocodes its coordinates into mAddresses. onPostExecute then either builds the
 * screen with setUI or shows a dialog that closes the activity. mAirport and mAddresses are shared
 * between the worker thread and the UI thread, and setUI relies on the task having filled them
 * first.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.manager.ImageManager;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.WWLog;

import java.util.List;

public class MoreInfoAirport extends BaseActivity {

	private static final String TAG = "MoreInfoAirport";

	private Airport mAirport;
	private GetInfoTask infoTask;
	private WhileWairport wwApp;
	private List<Address> mAddresses;

	/** LAYOUT ITEMS ***/
	private LinearLayout progressBarLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast requires the manifest to declare WhileWairport as the application class; it is
		// later passed to WithingsAPI and used for relogin.
		wwApp = (WhileWairport) getApplicationContext();
		setContentView(R.layout.more_info_airport);
		// The activity requires an "airport" extra. Without it getExtras() or the cast fails
		// before any layout is shown.
		mAirport = (Airport) getIntent().getExtras().getSerializable("airport");
		progressBarLayout = (LinearLayout) findViewById(R.id.progress_bar_layout);

		infoTask = new GetInfoTask();
		infoTask.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (infoTask != null) {
			// Cancels a task that is still running. onPostExecute sets infoTask to null, so a
			// finished task is not cancelled twice.
			infoTask.cancel(true);
		}
	}

	private void setUI() {

		((TextView) findViewById(R.id.more_info_airport)).setText(mAirport.getCity() + " - "
				+ mAirport.getName());

		TextView mTvPhone = (TextView) findViewById(R.id.moreinfo_phone);
		TextView mTvMap = (TextView) findViewById(R.id.moreinfo_dir);
		TextView mTvLink = (TextView) findViewById(R.id.moreinfo_link);
		ImageButton mPhoneBt = (ImageButton) findViewById(R.id.moreinfo_phone_bt);
		ImageButton mMapBt = (ImageButton) findViewById(R.id.moreinfo_map_bt);

		// An address from the server wins over geocoding. mAddresses is only filled when this
		// branch is false.
		if (mAirport.getAddress() != null && !mAirport.getAddress().equals("")) {
			mTvMap.setText(mAirport.getAddress());
			mMapBt.setOnClickListener(new onMapListener());

		} else {

			// If geocoding failed, mAddresses is null or empty and get(0) throws. The catch then
			// hides the map row and its button.
			try {
				List<Address> add = mAddresses;

				String addLine0, addLine1, addLine2, address;

				if (add.get(0).getAddressLine(0) != null) {
					addLine0 = add.get(0).getAddressLine(0);

				} else {
					addLine0 = "";
				}

				if (add.get(0).getAddressLine(1) != null) {
					addLine1 = ", " + add.get(0).getAddressLine(1);

				} else {
					addLine1 = "";
				}

				if (addLine1.equals("")) {
					if (add.get(0).getCountryName() != null) {
						addLine1 = ", " + add.get(0).getCountryName();

					} else {
						addLine1 = "";
					}
				}

				if (add.get(0).getAddressLine(2) != null) {
					addLine2 = ", " + add.get(0).getAddressLine(2);

				} else {
					addLine2 = "";
				}

				address = addLine0 + addLine1 + addLine2;

				((TextView) findViewById(R.id.moreinfo_dir)).setText(address);

				mMapBt.setOnClickListener(new onMapListener());
			} catch (Exception e1) {
				WWLog.e(TAG, e1.toString());
				mMapBt.setVisibility(View.GONE);
				mTvMap.setVisibility(View.GONE);
			}
		}

		if (mAirport.getPhone() != null && !mAirport.getPhone().equals("")) {
			mTvPhone.setText(mAirport.getPhone());
			mPhoneBt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A stored literal "null" string keeps the row visible but makes the button do
					// nothing. ACTION_CALL dials straight away instead of opening the dialer.
					if (!mAirport.getPhone().equals("null")) {
						startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
								+ mAirport.getPhone())));
					}

				}
			});

		} else {
			mPhoneBt.setVisibility(View.GONE);
			mTvPhone.setVisibility(View.GONE);
		}

		if (mAirport.getLink() != null && !mAirport.getLink().equals("")) {
			mTvLink.setText(mAirport.getLink());
			mTvLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String url = mAirport.getLink();
					Intent browserIntent;

					try {

						if (!url.startsWith("http://") && !url.startsWith("https://")) {
							url = "http://" + url;
						}

						browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);

					} catch (ActivityNotFoundException e) {
						WWLog.i(TAG, e.toString());
					}
				}
			});
		} else {
			mTvLink.setVisibility(View.GONE);
		}

		int numServices = mAirport.getServices().size();
		if (numServices > 0) {
			// Six icons go in each table row.
			addItems2Table(6, numServices);
		} else {
			findViewById(R.id.line_divider).setVisibility(View.GONE);

		}

	}

	/**
	 * Fills the services table row by row, with maxItemsRow icons per row. Each icon loads its
	 * image asynchronously through its own ImageManager. With 14 services and 6 per row, the rows
	 * hold 6, 6 and 2 icons.
	 */
	private void addItems2Table(int maxItemsRow, int numServices) {
		int numItems = 0;

		TableLayout lay = (TableLayout) findViewById(R.id.table_services);
		TableRow.LayoutParams rowParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		TableRow.LayoutParams imgParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		TableRow tr = new TableRow(this);
		tr.setLayoutParams(rowParams);
		imgParams.setMargins(5, 5, 5, 5);

		for (int i = 0; i < numServices; i++) {

			ImageView img = new ImageView(this);
			img.setLayoutParams(imgParams);

			ImageManager imgManager = new ImageManager(true);
			imgManager.fetchDrawableOnThread(mAirport.getServices().get(i).getImage_url(), img,
					null, this.getResources().getDisplayMetrics(), 40.0f);

			// A full row is only flushed when the next icon arrives. As a result, the last row is
			// never added inside the loop.
			if (numItems != 0) {
				if (numItems == maxItemsRow) {
					// the row is full, so add it to the table and start a new one
					lay.addView(tr);
					tr = new TableRow(this);
					numItems = 0;
				}
			}

			// add the item to the row
			tr.addView(img);
			numItems++;
		}

		// numItems never exceeds maxItemsRow here, so the last row, full or partial, is always
		// added.
		if (numItems <= maxItemsRow) {// ultima fila incompleta
			lay.addView(tr);
		}

	}

	/**
	 * Opens GoogleMapActivity with the airport's latitude and longitude as the string extras "lat"
	 * and "lng", using request code 1.
	 */
	class onMapListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Bundle b1 = new Bundle();
			Intent i1 = new Intent(v.getContext(), GoogleMapActivity.class);
			String lat = mAirport.getLatitude();
			String lng = mAirport.getLongitude();

			b1.putString("lat", lat);
			b1.putString("lng", lng);

			i1.putExtras(b1);
			startActivityForResult(i1, 1);

		}

	}

	private class GetInfoTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {

			try {
				// Overwrites mAirport with the detailed record. The id of the airport passed in
				// through the intent is used for the request.
				mAirport = WithingsAPI.getInstance().getAirportDetails(mAirport.getId(), wwApp);

			} catch (NetworkConnetionException e) {
				e.printStackTrace();
				// Setting mAirport to null tells onPostExecute to show the no-info dialog instead
				// of the UI.
				mAirport = null;
				if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
					wwApp.relogin(MoreInfoAirport.this);
				}
			}

			// Geocoding runs here because Geocoder does network I/O. Bad coordinates throw
			// NumberFormatException, which is logged and leaves mAddresses unset.
			if (mAirport != null && (mAirport.getAddress() == null || mAirport.getAddress().equals(""))) {
				try {
					Geocoder geoc = new Geocoder(MoreInfoAirport.this);
					Double dLat = Double.parseDouble(mAirport.getLatitude());
					Double dLon = Double.parseDouble(mAirport.getLongitude());

					mAddresses = geoc.getFromLocation(dLat, dLon, 1);
				} catch (Exception e1) {
					WWLog.e(TAG, e1.toString());
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			if (progressBarLayout != null) {
				progressBarLayout.setVisibility(View.GONE);
			}

			/** chequeamos la salida del getAirport anterior **/
			if ((mAirport != null)
					&& !(mAirport.getPhone().equals("") && mAirport.getLink().equals("")
							&& mAirport.getAddress().equals("") && mAirport.getServices().size() == 0)) {
				setUI();
			} else {
				showDialog();

			}

			infoTask = null;

		}

		private void showDialog() {
			// Skips the dialog if the activity is already closing, since showing one on a
			// finishing activity can fail.
			if (!isFinishing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MoreInfoAirport.this);
				builder.setMessage(getString(R.string.airportdetails_no_more_info))
						.setCancelable(true)
						.setPositiveButton(getResources().getString(android.R.string.ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int id) {
										MoreInfoAirport.this.finish();
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								MoreInfoAirport.this.finish();
								
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
}
