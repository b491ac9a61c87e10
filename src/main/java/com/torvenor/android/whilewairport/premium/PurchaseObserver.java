package com.torvenor.android.whilewairport.premium;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the answers of the store, on the thread of the given handler
 * (the UI thread of the activity that registers it in {@link ResponseHandler}).
 */
public abstract class PurchaseObserver {

	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable r) {
		mHandler.post(r);
	}
}
