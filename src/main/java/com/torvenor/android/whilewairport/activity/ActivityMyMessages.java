/*
 * Hosts two tabs, each running MessagesThreads as an embedded activity, one for received messages
 * and one for sent messages. A shared header sits above them, and its refresh button is forwarded
 * to whichever tab is showing. registerChildListener stores one Handler per tab index, matching
 * the child_index extra (0 or 1) put in each tab's intent. The button's listener sends
 * REFRESH_OPTION to the Handler at the current tab index. Non-premium users also get an advert
 * banner.
 */
package com.torvenor.android.whilewairport.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.torvenor.android.whilewairport.manager.AdvertManager;
import com.torvenor.android.whilewairport.utils.Constants;

public class ActivityMyMessages extends BaseTabActivity
{

	private TabHost mTabHost;
	/**
	 * One slot per tab, indexed like the tabs (0 received, 1 sent). Each slot stays null until
	 * registerChildListener fills it.
	 */
	private Handler[] childListeners = new Handler[2];

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabwidget_my_messages);
		mTabHost = getTabHost();

		addTabs();

		// Open each tab once so both child activities are created
		mTabHost.setCurrentTab(1);
		mTabHost.setCurrentTab(0);

		((TextView) findViewById(R.id.header_title_screen)).setText(R.string.home_tab_messages);

		ImageView img = (ImageView) findViewById(R.id.ic_button);
		img.setBackgroundResource(R.drawable.ic_tab_refresh_selected);

		findViewById(R.id.button_option).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The index check keeps the lookup within the two slots before the message goes to
				// the visible tab's Handler.
				if (mTabHost.getCurrentTab() < childListeners.length)
					childListeners[mTabHost.getCurrentTab()].sendEmptyMessage(Constants.REFRESH_OPTION);
			}

		});
		LinearLayout bannerLayout = (LinearLayout) findViewById(R.id.ad_banner);
		WhileWairport application = (WhileWairport) getApplicationContext();
		if (application.isPremium(getApplicationContext())==false)
		{
			AdvertManager.getInstance().loadAdvert(bannerLayout, this);
		}
	}

	private void addTabs()
	{
		// Tab for Inbox View
		setupTab("Received", new Intent(this, MessagesThreads.class).putExtra("type", "received").putExtra("child_index", 0),
				R.string.messages_tab_received, R.drawable.selector_inmessages);
		// Tab for Sent View
		setupTab("Sent", new Intent(this, MessagesThreads.class).putExtra("type", "sent").putExtra("child_index", 1), R.string.messages_tab_sent,
				R.drawable.selector_sent);
	}

	/**
	 * The tag names the tab, the indicator is the custom view, and the intent is the tab's
	 * content, so the TabHost runs it as an embedded activity.
	 */
	private void setupTab(String tag, Intent intent, int txt, int ic)
	{
		View tabview = createTabView(mTabHost.getContext(), txt, ic);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(intent);
		mTabHost.addTab(setContent);
	}

	private View createTabView(final Context context, final int text, final int icon)
	{
		// Inflated with no parent, so the returned view can be attached by the TabHost as the tab
		// indicator.
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_general_bg, null);
		ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
		iv.setBackgroundResource(icon);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	public void registerChildListener(Handler listener, int childIndex)
	{
		// childIndex must be 0 or 1, or an ArrayIndexOutOfBoundsException is thrown. A later call
		// with the same index replaces the earlier Handler.
		childListeners[childIndex] = listener;
	}

}
