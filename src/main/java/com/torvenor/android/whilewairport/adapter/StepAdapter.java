/*
 * Builds each flight-step row as a vertical stack of sub-rows: a departure or final-arrival
 * summary, the airport, an optional coincidences row and, for departures, the airline. getView
 * creates a fresh LinearLayout per position and calls the add methods in a fixed order. Each add
 * method first calls inflateViews, which points the shared scratch fields at a new
 * step_detail_row_layout; the method then fills that layout and appends it. addDetailsInfo decides
 * whether the step is a departure by probing for a next item, and its flags steer which rows and
 * backgrounds the later methods add. Clicks open the airline, coincidences or airport screens; the
 * airport screen opens after an AsyncTask fetches its details, logging in again and retrying for
 * at most three attempts.
 */
package com.torvenor.android.whilewairport.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.ActivityAirportDetails;
import com.torvenor.android.whilewairport.activity.AirlinesDetails;
import com.torvenor.android.whilewairport.activity.AirportDetailsTaxi_;
import com.torvenor.android.whilewairport.activity.R;
import com.torvenor.android.whilewairport.activity.WhileWairport;
import com.torvenor.android.whilewairport.model.Airline;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.model.Step;
import com.torvenor.android.whilewairport.sync.WithingsAPI;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class StepAdapter extends ArrayAdapter<Step> {
    private final String TAG = "torvenor-StepAdapter";
    private final Context mCtx;
    private final LayoutInflater mInflater;

    /**
     * Airport id of the last clicked airport row. AirportListener writes it, and
     * GetAirportDetailsTask reads it both in the background call and when building the extras.
     */
    private String mIdAirport;
    private WhileWairport wwApp;
    private Activity activity;

    /**
     * Number of coinciding people for the step being built. getView sets it before any add method
     * runs, so addAirport and the coincidence check see the current step's value.
     */
    private int mCoincidences;
    /**
     * Scratch references into the most recently inflated row layout. Every add method overwrites
     * them through inflateViews, so they only ever point at the sub-row under construction.
     */
    private RelativeLayout mRly;
    private ImageView mImgDetails;
    private TextView mTvImgNumber;
    private ImageView mImgArrow;
    private TextView mTvDetailsInfo;
    /**
     * Set by addDetailsInfo for the current step and read by addAirport, addCoincidences and
     * getView. Exactly one of the two flags is true after addDetailsInfo returns.
     */
    private boolean mDepartFlight;
    private boolean mArrivalFlight;

    /**
     * Adapter for Infromation about a flight.
     *
     * @param context
     * @param textViewResourceId
     * @param objects (contains the data to be displayed)
     */
    public StepAdapter(Context context, int textViewResourceId, List<Step> objects, WhileWairport wwApp, Activity activity) {
        super(context, textViewResourceId, objects);
        this.mCtx = context;
        this.mInflater = LayoutInflater.from(context);
        this.wwApp = wwApp;
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a new container is built on every call, since each step holds
        // between two and four sub-rows plus separator lines.
        LinearLayout row = new LinearLayout(mCtx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 0, 0, 2);
        Step item = getItem(position);
        mCoincidences = item.getNum_people();
        // Order matters: addDetailsInfo sets mDepartFlight and mArrivalFlight, which addAirport
        // and addCoincidences read and which decide whether addAirline runs. Any exception, such
        // as a date that Common.DF cannot parse, is printed, and the row is returned with whatever
        // sub-rows were already added.
        try {
            addDetailsInfo(row, item);
            addAirport(row, item);
            // Trace: a departing step with 2 coincidences gets details, airport, line,
            // coincidences, line and airline; a final step with 0 coincidences gets details and
            // airport only.
            if (mCoincidences > 0)
                addCoincidences(row, item);
            if (mDepartFlight)
                addAirline(row, item);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Adds a 1px height line.
     *
     * @param row
     */
    private void addLine(LinearLayout row) {
        ImageView line = new ImageView(mCtx);
        LinearLayout.LayoutParams lyp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 1);
        line.setBackgroundColor(mCtx.getResources().getColor(R.color.black));
        line.setLayoutParams(lyp);
        row.addView(line);
    }

    /**
     * Finds the objects that will be used in the views.
     */
    private void inflateViews() {
        // Called once per sub-row so that each add method appends its own fresh view. Adding an
        // already inflated view a second time would fail, because it would already have a parent.
        // With a null parent, the layout attributes of the XML root are not applied.
        mRly = (RelativeLayout) mInflater.inflate(R.layout.step_detail_row_layout, null);
        mTvDetailsInfo = (TextView) mRly.findViewById(R.id.step_details_info);
        mImgDetails = (ImageView) mRly.findViewById(R.id.step_detail_img);
        mTvImgNumber = (TextView) mRly.findViewById(R.id.step_detail_img_num);
        mImgArrow = (ImageView) mRly.findViewById(R.id.step_detail_arrow);
    }

    /**
     * Adds the details about the (arrival/destination) and route
     *
     * @param row
     * @param item
     * @throws ParseException
     */
    private void addDetailsInfo(LinearLayout row, Step item) throws ParseException {
        inflateViews();

        // Both times are parsed with Common.DF and reduced to hours and minutes. A parse failure
        // propagates as ParseException to getView.
        SimpleDateFormat sdfh = new SimpleDateFormat("HH:mm");
        String leaving = item.getUTC_leaving_date();
        String leavingH = sdfh.format(Common.DF.parse(leaving));
        String arrival = item.getUTC_arrival_date();
        String arrivalH = sdfh.format(Common.DF.parse(arrival));

        try {
            mDepartFlight = true;
            mArrivalFlight = false;
            // getPosition finds the item by equality, taking the first match. getItem on the next
            // index throws IndexOutOfBoundsException when this is the last step, and that is how
            // the final arrival is detected. Example with three steps: positions 0 and 1 show the
            // next step's IATA and their own leaving time, and position 2 shows its own IATA and
            // arrival time.
            String iata_next = getItem(getPosition(item) + 1).getAirport_IATA();
            MessageFormat mask = new MessageFormat(mCtx.getResources().getString(
                    R.string.myfdetail_departure));
            Object[] items = new Object[2];
            // Argument 0 of the departure pattern is the next airport's IATA; argument 1 is this
            // step's leaving hour.
            items[0] = iata_next;
            items[1] = leavingH;
            mTvDetailsInfo.setText(mask.format(items));
        } catch (IndexOutOfBoundsException e) {
            mDepartFlight = false;
            mArrivalFlight = true;
            MessageFormat mask = new MessageFormat(mCtx.getResources().getString(
                    R.string.myfdetail_arrival_final));
            Object[] items = new Object[2];
            items[0] = item.getAirport_IATA();
            items[1] = arrivalH;
            mTvDetailsInfo.setText(mask.format(items));
        }

        // The summary hides the image, count and arrow, and takes the top piece of the grouped
        // background because it is always the first sub-row of the stack.
        mImgDetails.setVisibility(View.GONE);
        mTvImgNumber.setVisibility(View.GONE);
        mImgArrow.setVisibility(View.GONE);
        mRly.setBackgroundResource(R.layout.selectorgreyrow_up);
        mRly.setPadding(0, 10, 0, 0);

        row.addView(mRly);
    }

    /**
     * Adds the airport's info. This airport will perform as an button to display the airport's details.
     *
     * @param row
     * @param item
     */
    private void addAirport(LinearLayout row, Step item) {
        inflateViews();

        String airport = item.getAirport_city() + "(" + item.getAirport_IATA() + ")";
        String aiportCom = item.getNum_airport_comments();
        mTvDetailsInfo.setTypeface(null, Typeface.BOLD);
        mTvDetailsInfo.setText(airport);
        mImgDetails.setImageDrawable(mCtx.getResources().getDrawable(R.drawable.comments));
        mTvImgNumber.setText(aiportCom);
        // Clicking the airport records its id and starts GetAirportDetailsTask through
        // AirportListener.
        mRly.setOnClickListener(new AirportListener(item));
        // The airport is the last sub-row only for a final arrival with no coincidences, so only
        // then does it get the bottom background. In every other case it is a middle row followed
        // by a separator line.
        if (mCoincidences == 0 && mArrivalFlight) {
            mRly.setBackgroundResource(R.layout.selectorgreyrow_down);
            row.addView(mRly);
        } else {
            mRly.setBackgroundResource(R.layout.selectorgreyrow_middle);
            row.addView(mRly);
            addLine(row);
        }
    }

    /**
     * Adds the coincidences taxis info. These coincidences will perform as an button o display the airport's details.
     *
     * @param row
     * @param item
     */
    private void addCoincidences(LinearLayout row, Step item) {
        inflateViews();

        int numTaxi = item.getNum_shared_taxis();
        mTvDetailsInfo.setText(mCoincidences + " " + mCtx.getString(R.string.myfdetail_coinciding_with_you));
        Drawable taxiImg = mCtx.getResources().getDrawable(R.drawable.taxi);
        // For a final arrival, the coincidences row closes the stack: it shows the taxi icon with
        // the shared-taxi count and takes the bottom background. For a departure, the airline row
        // still follows, so this becomes a middle row with its icon, count and arrow hidden,
        // followed by a separator.
        if (mArrivalFlight) {
            mImgDetails.setImageDrawable(taxiImg);
            mTvImgNumber.setText(String.valueOf(numTaxi));
            mRly.setBackgroundResource(R.layout.selectorgreyrow_down);
            row.addView(mRly);
        } else if (mDepartFlight) {
            mRly.setBackgroundResource(R.layout.selectorgreyrow_middle);
            mImgDetails.setVisibility(View.GONE);
            mTvImgNumber.setVisibility(View.GONE);
            mImgArrow.setVisibility(View.GONE);
            row.addView(mRly);
            addLine(row);
        }
        // Set after either branch, so the coincidences row always opens the taxi screen with
        // coincidences shown.
        mRly.setOnClickListener(new ContactsListener(item));
    }

    /**
     * Adds the Airline's info. This airline will perform as an button o display the airline's details.
     *
     * @param row
     * @param item
     */
    private void addAirline(LinearLayout row, Step item) {
        inflateViews();

        String name = item.getAirline_name();
        // The name is compared with the literal text "null". In that case a placeholder label is
        // shown, the icon, count and arrow are hidden, and no click listener is set, so the row
        // does nothing when tapped.
        if (name.equals("null")) {
            name = mCtx.getString(R.string.myfdetail_no_airline);
            mImgDetails.setVisibility(View.GONE);
            mTvImgNumber.setVisibility(View.GONE);
            mImgArrow.setVisibility(View.GONE);
        } else {
            mRly.setOnClickListener(new AirlineListener(item));
        }
        String numCom = item.getNum_airline_comments();
        mTvDetailsInfo.setText(name);
        mTvImgNumber.setText(numCom);

        // The airline row always closes a departure stack, so it always takes the bottom
        // background.
        mRly.setBackgroundResource(R.layout.selectorgreyrow_down);
        row.addView(mRly);
    }

    /**
     * Captures its row's step. On click it stores the airport id in mIdAirport and starts a fresh
     * GetAirportDetailsTask at attempt 0.
     */
    class AirportListener implements View.OnClickListener {
        Step item;

        public AirportListener(Step item) {
            this.item = item;
        }

        public void onClick(View v) {
            mIdAirport = item.getAirport_id();
            int step = item.getId();
            GetAirportDetailsTask task = new GetAirportDetailsTask(mCtx, activity, step, 0);
            task.execute();
        }
    }

    /**
     * Fetches airport details off the UI thread behind a progress dialog. The outcome is mapped to
     * one of three result codes, which onPostExecute handles.
     */
    private class GetAirportDetailsTask extends AsyncTask<Void, Void, Integer> {
        private static final int UNKNOWN_ERROR = 1;
        private static final int RELOGIN = 2;
        private static final int SUCCESS = 0;
        /**
         * Attempts count from 0; a task created with attemps equal to NUM_ATTEMPS or higher skips
         * the network call.
         */
        private static final int NUM_ATTEMPS = 3;
        private Context context;
        private Activity activity;
        private ProgressDialog pDialog;
        private Airport airport;
        private int step;
        private int attemps;

        public GetAirportDetailsTask(Context context, Activity activity, int step, int attemps) {
            this.context = context;
            this.step = step;
            this.activity = activity;
            this.attemps = attemps;
        }

        @Override
        protected void onPreExecute() {
            pDialog = new ProgressDialog(context);
            pDialog.setMessage(context.getResources().getString(R.string.common_getting_data));
            pDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Trace: tasks at attempts 0, 1 and 2 call getAirportDetails. A relogin after attempt
            // 2 creates a task at attempt 3, which returns UNKNOWN_ERROR at once and shows the
            // error alert, so one click makes at most three calls.
            if (attemps < NUM_ATTEMPS) {
                try {
                    airport = WithingsAPI.getInstance().getAirportDetails(mIdAirport, wwApp);
                    return SUCCESS;
                } catch (NetworkConnetionException e) {
                    e.printStackTrace();
                    // Only a NetworkConnetionException whose message equals NOT_LOGGED asks for a
                    // relogin. Any other such exception falls through to UNKNOWN_ERROR.
                    if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
                        return RELOGIN;
                    }
                }
            }
            return UNKNOWN_ERROR;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The dialog is dismissed before branching, so a retry task shows its own dialog.
            pDialog.dismiss();
            switch (result) {
                case SUCCESS:
                    // airport is assigned in doInBackground only on the SUCCESS path, which is the
                    // only branch that reads it.
                    Bundle bundleIt = new Bundle();
                    bundleIt.putSerializable("airport", airport);
                    bundleIt.putString("idAirport", mIdAirport);
                    bundleIt.putInt("idStep", step);
                    Intent intent = new Intent(context, ActivityAirportDetails.class);
                    intent.putExtras(bundleIt);
                    context.startActivity(intent);
                    break;
                case UNKNOWN_ERROR:
                    showAlert(context.getResources().getString(R.string.common_error_unexpected),
                            context);
                    break;
                case RELOGIN:
                    // A new task is created because an AsyncTask instance can be executed only
                    // once; it carries attemps + 1 so the retry limit applies. When relogin
                    // returns false, nothing further is shown.
                    if (wwApp.relogin(activity)) {
                        GetAirportDetailsTask task2 = new GetAirportDetailsTask(
                                context, activity, step, attemps + 1);
                        task2.execute();
                    }
                    break;
            }
            super.onPostExecute(result);
        }

        /**
         * Builds a non-cancelable alert whose OK handler is empty, so pressing OK only closes the
         * dialog.
         */
        private void showAlert(String msg, Context ctx) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ctx);
            builder.setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(
                            ctx.getString(R.string.common_bt_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Copies the step's airline id, IATA, name and ICAO into an Airline and opens AirlinesDetails
     * with it under "airline". addAirline attaches this listener only when the name is not "null".
     */
    class AirlineListener implements View.OnClickListener {
        Step item;

        public AirlineListener(Step item) {
            this.item = item;
        }

        public void onClick(View v) {
            Intent intent = new Intent(mCtx, AirlinesDetails.class);
            Airline a = new Airline();
            a.setId(item.getAirline_id());
            a.setIata(item.getAirline_IATA());
            a.setName(item.getAirline_name());
            a.setIcao(item.getAirline_ICAO());
            Bundle bundleIt = new Bundle();
            bundleIt.putSerializable("airline", a);
            intent.putExtras(bundleIt);
            mCtx.startActivity(intent);
        }
    }

    /**
     * Opens AirportDetailsTaxi_ with an Airport that carries only the id and IATA, plus the step
     * id and showCoincidences set to true. addCoincidences attaches it in both of its branches.
     */
    class ContactsListener implements View.OnClickListener {
        Step step;

        public ContactsListener(Step step) {
            this.step = step;
        }

        public void onClick(View v) {
            Intent intent = new Intent(mCtx, AirportDetailsTaxi_.class);

            Bundle bundleAirport = new Bundle();
            Airport a = new Airport();
            a.setId(step.getAirport_id());
            a.setIata(step.getAirport_IATA());
            bundleAirport.putSerializable("airport", a);
            bundleAirport.putInt("idStep", step.getId());
            bundleAirport.putBoolean("showCoincidences", true);

            intent.putExtras(bundleAirport);
            mCtx.startActivity(intent);
        }
    }
}
