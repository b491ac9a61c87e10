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

public class ActivityAirlines extends BaseTabActivity {

    private TabHost mTabHost;
    // Mensaje para refrescar la lista de la tab hija
    public static final int MSG_REFRESH_LIST = 1;

    // Almacena manejadores de eventos de las tabs hijas
    private Handler[] childListeners = new Handler[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabwidget_airports);

        TextView tvTitle = (TextView) findViewById(R.id.header_title_screen);
        tvTitle.setText(R.string.home_tab_airlines);
        // Configura botón de refrescar
        ((ImageView) findViewById(R.id.ic_button))
                .setBackgroundResource(R.drawable.ic_tab_refresh_selected);
        findViewById(R.id.button_option).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Envía mensaje al Tab apropiado para indicar actualización
                // (la tab de frecuentes no registra manejador)
                Handler listener = childListeners[mTabHost.getCurrentTab()];
                if (listener != null)
                    listener.sendEmptyMessage(MSG_REFRESH_LIST);
            }
        });

        mTabHost = getTabHost();
        addTabs();

        // Inicializar tabs
        mTabHost.setCurrentTab(2);
        mTabHost.setCurrentTab(1);
        mTabHost.setCurrentTab(0);

        LinearLayout bannerLayout = (LinearLayout) this
                .findViewById(R.id.ad_banner);
        WhileWairport application = (WhileWairport) this.getApplicationContext();
        if (!application.isPremium(this.getApplicationContext()))
            AdvertManager.getInstance().loadAdvert(bannerLayout, this);
    }

    private void addTabs() {
        setupTab(
                "Search",
                new Intent(this, AirlinesAll.class).putExtra("child_index", 0),
                R.string.airline_search,
                R.drawable.selector_airitems_search);
        setupTab(
                "Next",
                new Intent(this, AirlinesNext_.class).putExtra("child_index", 1),
                R.string.airline_next,
                R.drawable.selector_airports_prox);
        setupTab(
                "Frec",
                new Intent(this, AirlinesFrec.class).putExtra("child_index", 2),
                R.string.airports_frec_airports,
                R.drawable.selector_airports_frec);
    }

    private void setupTab(final String tag, final Intent intent,
            final int rstring, final int ricon) {
        View tabview = createTabView(mTabHost.getContext(), rstring, ricon);
        TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview)
                .setContent(intent);
        mTabHost.addTab(setContent);
    }

    private View createTabView(final Context context, int text, int icon) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.tabs_general_bg, null);
        ImageView iv = (ImageView) view.findViewById(R.id.tabsIcon);
        iv.setBackgroundResource(icon);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    public void registerChildListener(Handler listener, int childIndex) {
        childListeners[childIndex] = listener;
    }
}
