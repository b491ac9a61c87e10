/*
 * Hosts the home screen as a TabActivity with five tabs, each running its own activity: start, my
 * flights, airports, airlines and messages. The messages tab opens the messages list when a user
 * is logged in, otherwise a not-logged screen titled with the messages label. onCreate builds the
 * tabs, shows a push_msg extra in an alert if present, selects the tab given by tab2Set (default
 * 0) and finds the ad container; onResume loads an advert into it for non-premium users.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.whilewairport.manager.AdvertManager;

public class ActivityHome extends TabActivity {

    public static final String TAG = "ActivityHome";
    /**
     * Static, so it holds the TabHost of the most recently created home activity.
     */
    public static TabHost mTabHost;
    public int mSelectedTab;
    private WhileWairport mWhilewairport;
    private LinearLayout mLayoutAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabwidget_home);
        mWhilewairport  = (WhileWairport)getApplicationContext();
        // Find the TabHost reference.
        mTabHost = getTabHost();

        // Add tabs.
        addTabs();

        // Indices follow addTabs order: 0 start, 1 my flights, 2 airports, 3 airlines, 4 messages;
        // for example tab2Set=4 opens messages.
        mSelectedTab = getIntent().getIntExtra("tab2Set", 0);
        
        String push_msg = getIntent().getStringExtra("push_msg");
        if (push_msg != null) {
            showAlertDialog(getString(R.string.notification_title), push_msg);
        }

        // Move to tab passed.
        mTabHost.setCurrentTab(mSelectedTab);
        // Assigned in onCreate, which runs before onResume reads it.
        mLayoutAd = (LinearLayout) findViewById(R.id.ad_banner);
    }

    @Override
    protected void onResume() {
        // Premium status is checked on every resume, so non-premium users get a fresh advert load
        // each time the screen returns.
        if (!mWhilewairport.isPremium(getApplicationContext())) {
        	AdvertManager.getInstance().loadAdvert(mLayoutAd, this);            
        }        
        super.onResume();
    }

    /**
     * The call order fixes the tab indices that tab2Set and ActivityIni's setCurrentTab(1) and
     * setCurrentTab(4) rely on.
     */
    private void addTabs() {
        setupTab("Ini", new Intent(this, ActivityIni_.class), R.string.home_tab_init, R.drawable.selectorhome);
        setupTab("MyFlights", new Intent(this, ActivityMyFlights_.class), R.string.home_tab_myflights,
                R.drawable.selector_tab_manshape);
        setupTab("Airports", new Intent(this, ActivityAirports.class), R.string.home_tab_airports,
                R.drawable.selectorairports);
        setupTab("Airlines", new Intent(this, ActivityAirlines.class), R.string.home_tab_airlines,
                R.drawable.selectorairlines);

        // Login state is read once when the tabs are built; both branches use tag "Messages" so
        // index 4 is the messages slot either way.
        if (mWhilewairport.isUserLogged()) {
            setupTab("Messages", new Intent(this, ActivityMyMessages.class), R.string.home_tab_messages,
                    R.drawable.selectormessages);
        }else{
            setupTab("Messages", UserNotLoggedActivity_.intent(this).title(getString(R.string.home_tab_messages)).get(), R.string.home_tab_messages,
        R.drawable.selectormessages);
        }
    }

    /**
     * Builds a custom indicator view and adds a tab whose content is the given activity intent.
     */
    private void setupTab(final String tag, final Intent intent, int title, int icon) {
        View tabview = createTabView(mTabHost.getContext(),title, icon);
        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(setContent);
    }

    /**
     * Inflates the tab indicator with no parent, sets the icon as the image's background and the
     * label from the string resource.
     */
    private static View createTabView(final Context context, int textResourceTab, int imageResourceTab) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_home_bg, null);
        ImageView imageHomeTab = (ImageView) view.findViewById(R.id.tabsIcon);
        imageHomeTab.setBackgroundResource(imageResourceTab);
        TextView textHomeTab = (TextView) view.findViewById(R.id.tabsText);
        textHomeTab.setText(textResourceTab);
        return view;
    }

    private void showAlertDialog(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // The OK handler does nothing; the dialog button only dismisses the alert.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        
                    }

                }).show();    }

}
