package com.torvenor.android.whilewairport.premium;

import android.content.Context;

/**
 * Hands the answers of the store to the registered {@link PurchaseObserver}
 * and records the purchases in the {@link PurchaseDatabase}.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	public static synchronized void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode responseCode) {
		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * The store reports the state of a purchase: a purchased item is recorded
	 * in the database, then the observer is told.
	 */
	public static synchronized void purchaseResponse(Context context, final Consts.PurchaseState purchaseState,
			final String productId, final long purchaseTime, final String developerPayload) {
		if (purchaseState == Consts.PurchaseState.PURCHASED) {
			PurchaseDatabase db = new PurchaseDatabase(context);
			db.insertPurchasedItem(productId);
			db.close();
		}

		final PurchaseObserver observer = sPurchaseObserver;
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
