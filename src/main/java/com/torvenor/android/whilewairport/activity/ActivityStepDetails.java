/*
 * Lists the steps of a trip that arrive as the serializable "step" extra, with a footer button
 * that opens ContactsTabActivity. It also titles the parent activity with the first and last
 * airport codes. fillData builds the adapter only for a non-empty list; otherwise neither the
 * footer nor an adapter is set.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.torvenor.android.whilewairport.adapter.StepAdapter;
import com.torvenor.android.whilewairport.model.Step;

import java.util.ArrayList;

public class ActivityStepDetails extends ListActivity {

    private WhileWairport mMyApp;
    private Context mCtx;
    private Activity mActivity;
    private ArrayList<Step> steps;
    private StepAdapter myStepsA;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listview_normal_scroll);

        mActivity = this;
        mCtx = this;
        mMyApp = (WhileWairport) getApplicationContext();

        // Hidden at once because the data comes from the intent, so there is nothing to wait for.
        findViewById(R.id.progress_bar_layout).setVisibility(View.GONE);

        if (fillData()) {
            Button b = (Button) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.bt_yellow, null);

            // The float overload of setTextSize uses scaled pixels, so this is 18sp.
            b.setTextSize(18);
            b.setText(R.string.myfdetail_bt_search_connections);
            b.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent i = new Intent(mCtx, ContactsTabActivity.class);
                    startActivity(i);

                }
            });

            // The footer is added before setListAdapter, which older ListView versions require for
            // header and footer views.
            getListView().addFooterView(b);
            setListAdapter(myStepsA);
        }



    }

    @Override
    protected void onResume() {
        super.onResume();
        if (steps!=null && steps.size()>0) {
            // The title is set on the parent, so this screen expects to be hosted inside another
            // activity. For example, steps BCN, MAD, JFK give "BCN - JFK".
            getParent().setTitle(
                    steps.get(0).getAirport_IATA() + " - " + steps.get(steps.size() - 1).getAirport_IATA());
        }
    }

    private boolean fillData() {
        if (getIntent().getSerializableExtra("step") != null) {
            // Unchecked cast: an extra that is not an ArrayList of Step throws ClassCastException
            // here.
            steps = (ArrayList<Step>) getIntent().getSerializableExtra("step");
            if (steps.size() > 0) {
                myStepsA = new StepAdapter(this, R.layout.step_detail_row_layout, steps, mMyApp, mActivity);
                return true;
            }
        }
        return false;
    }

    /**
     * Only delegates to the superclass, so tapping a step has no effect of its own.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
    }

}
