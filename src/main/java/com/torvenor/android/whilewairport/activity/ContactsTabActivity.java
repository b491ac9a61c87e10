/*
 * Hosts two tabs, social-network contacts and the phone agenda. Each tab runs its own activity
 * inside the TabHost, under an inflated indicator that shows an icon and a label.
 */
package com.torvenor.android.whilewairport.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ContactsTabActivity extends TabActivity{
	
	/**
	 * Static and public, so it is overwritten each time this activity is created.
	 */
	public static TabHost mTabHost;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabwidget_contacts);
        mTabHost = getTabHost();
		addTabs();
		// Selecting tab 1 and then tab 0 makes the host start the agenda tab's activity before
		// settling on the social tab.
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);
        
    }
    private void addTabs(){
    	
    	
    	setupTab("Social",new Intent(this,SocialContacts.class), R.string.contacts_tab_socialnets, R.drawable.selector_tab_people);
    	setupTab("Agenda", new Intent(this,PhoneContacts.class), R.string.contacts_tab_phone_agenda, R.drawable.selector_tab_phone);
    	
    	
    }
    
    private void setupTab(String tag, Intent intent, int text, int icon) {
        // Each tab gets a freshly inflated indicator, since one view can sit in only one parent.
        View tabview = createTabView(mTabHost.getContext(), text, icon);
        
        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
        mTabHost.addTab(setContent);
        	
    }    
    private View createTabView(final Context context, final int text, final int icon) {
    	 View view = LayoutInflater.from(context).inflate(R.layout.tabs_home_bg, null);
         ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
         iv.setBackgroundResource(icon);
         TextView tv = (TextView) view.findViewById(R.id.tabsText);
         tv.setText(text);
         return view;
    }
}
