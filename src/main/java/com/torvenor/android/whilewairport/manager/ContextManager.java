package com.torvenor.android.whilewairport.manager;

import android.content.Context;

import com.torvenor.android.whilewairport.utils.WWDisplayUtils;

public class ContextManager {

	private static ContextManager INSTANCE = null;

	private ContextManager() {
	}

	public synchronized static ContextManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new ContextManager();
		}
		return INSTANCE;
	}

	public void showAlert(String msg, Context ctx) {
		WWDisplayUtils.showAlert(msg, ctx);
	}
}
