package com.torvenor.android.whilewairport.activity;

import android.app.ListActivity;
import android.view.View;

/**
 * Clase padre que mantiene el comportamiento general de las actividades. Añade
 * el comportamiento de volver atrás al pulsar sobre el logo de WhileWairport
 */
public class BaseListActivity extends ListActivity {
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	protected void onStart() {
		super.onStart();
		// Each subclass layout needs ww_icon_header, set before onStart; otherwise findViewById
		// returns null and this line throws.
		findViewById(R.id.ww_icon_header).setOnClickListener(backClickListener);
	}
	
	View.OnClickListener backClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Go back on click "ww" icon
			finish();
		}
	};
}
