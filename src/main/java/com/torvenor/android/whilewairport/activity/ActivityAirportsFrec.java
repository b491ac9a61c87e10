/*
 * Lists the user's frequent airports inside the third tab of ActivityAirports. AndroidAnnotations
 * generates ActivityAirportsFrec_, which is the class the parent launches, and it injects the
 * ViewStub fields before the @AfterViews methods run. When the user is logged in, GetAirportsFrec
 * loads the list on a background thread. It then sets the adapter and adds the count to the tab
 * label, or switches to a "no items" hint if the list is empty. Tapping a row opens
 * ActivityAirportDetails with that airport already attached.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.adapter.AirportAdapter;
import com.torvenor.android.whilewairport.model.Airport;
import com.torvenor.android.whilewairport.premium.ActivityLogin;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.ActivitiyID;
import com.torvenor.android.whilewairport.utils.WWLog;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;

@EActivity(R.layout.listview_hint)
public class ActivityAirportsFrec extends ListActivity {

    @ViewById(R.id.loading_empty)
    ViewStub loadingView;
    @ViewById(R.id.no_items)
    ViewStub noItemsView;
    @ViewById(R.id.user_not_logged)
    ViewStub userNotLogged;
    /**
     * Static and assigned in each onCreate, so it reflects the most recently created instance.
     */
    private static String TAG;
    private AirportAdapter adapter;
    private WhileWairport mMyApp;
    private GetAirportsFrec mGetAirportsFrec;

    // Manejador de eventos llamado desde Tabwidget
    Handler tabHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ActivityAirports.MSG_REFRESH_LIST)
                updateAirportsFrec();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mMyApp = (WhileWairport) getApplicationContext();
        TAG = "torvenor-" + getClass().getSimpleName();
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // -1 means the activity was started without a tab index, so it registers nothing with a
        // parent.
        int indexTab = getIntent().getIntExtra("child_index", -1);
        if (indexTab != -1)
            ((ActivityAirports) getParent()).registerChildListener(tabHandler,
                    indexTab);
    }

    @AfterViews
    void setEmptyView() {
        // A logged-in user sees the loading stub until data arrives. Otherwise the empty view is
        // the login prompt.
        if (mMyApp.isUserLogged())
            getListView().setEmptyView(loadingView);
        else
            getListView().setEmptyView(userNotLogged);
    }

    /**
     * Runs once after view injection for the first load, and again on each refresh message. When
     * logged out it does nothing, so the login prompt stays.
     */
    @AfterViews
    void updateAirportsFrec() {
        if (mMyApp.isUserLogged()) {
            mGetAirportsFrec = new GetAirportsFrec();
            mGetAirportsFrec.execute();
        }
    }

    protected void onStop() {

        super.onStop();
        // Cancelling here stops a late result from touching the list after the activity has
        // stopped.
        if (mGetAirportsFrec != null)
            mGetAirportsFrec.cancel(true);

    };

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Airport a = (Airport) getListView().getItemAtPosition(position);
        Bundle bundleIt = new Bundle();
        bundleIt.putString("idAirport", a.getId());
        // Passing the whole airport lets ActivityAirportDetails skip its network fetch and build
        // its tabs immediately.
        bundleIt.putSerializable("airport", a);
        Intent intent = new Intent(this, ActivityAirportDetails.class);
        intent.putExtras(bundleIt);
        startActivityForResult(intent, ActivitiyID.DETAIL_AIRPORT);
    }

    public void launchLogin(View view) {
        Intent intent = new Intent(this, ActivityLogin.class);
        // CLEAR_TASK works together with NEW_TASK to clear the task, so the login screen starts as
        // the task's only activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    /**
     * The boolean is sent as the string "true" or "false". Returns true only when the adapter was
     * built. On a network error the adapter is set back to null, and a NOT_LOGGED message also
     * triggers a relogin.
     */
    private boolean getData(boolean isFrec) {
        boolean isValid = false;
        try {
            adapter = new AirportAdapter(
                    this,
                    R.layout.row_airport_frec,
                    WithingsAPI.getInstance().getFrecAirports(String.valueOf(isFrec), mMyApp),
                    2);
            isValid = true;
        } catch (NetworkConnetionException e) {
            if (e.getMessage().equals(NetworkConnetionException.NOT_LOGGED)) {
                mMyApp.relogin(this);
            }
            WWLog.i("torvenor", e.getMessage());
            adapter = null;

        } catch (Exception e2) {
        }
        return isValid;
    }

    private class GetAirportsFrec extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            boolean frec = true;
            // The result is written to the adapter field on this background thread. onPostExecute
            // reads it on the UI thread instead of taking a return value.
            getData(frec);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // A null adapter (failed fetch) and an empty one both take the "no items" branch.
            if (adapter != null && adapter.getCount() > 0) {

                setListAdapter(adapter);

                // The tab at index 2 is this list's own tab. Its indicator's second child is used
                // as the label, so with 5 airports the label becomes the frequent-airports string
                // followed by " (5)".
                ViewGroup vgroup = (ViewGroup) ((TabActivity) getParent())
                        .getTabHost().getTabWidget().getChildTabViewAt(2);
                TextView tv = (TextView) vgroup.getChildAt(1);
                tv.setText(getResources().getString(
                        R.string.airports_frec_airports)
                        + " (" + adapter.getCount() + ")");

                adapter.notifyDataSetChanged();
            } else {
                // The hint view replaces the loading stub as the empty view, and the loading stub
                // is hidden explicitly so the two are not shown together.
                getListView().setEmptyView(noItemsView);
                loadingView.setVisibility(View.GONE);
                TextView tvHintMessage = (TextView) findViewById(R.id.hint_message);
                tvHintMessage
                        .setText(getString(R.string.airports_no_frec_airports));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
