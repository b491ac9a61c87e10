// Stand-in for the Android Market in-app billing service (the store). There is
// no store here: it answers unpaid. Billing is reported as supported, a purchase
// request is answered "user canceled" and records nothing, a restore of
// transactions restores nothing. Only a direct call to
// ResponseHandler.purchaseResponse(...) (e.g. from a test) records a purchase.
package com.torvenor.android.whilewairport.premium;

import android.content.Context;

public class BillingService {

	/** A purchase request sent to the store. */
	public static class RequestPurchase {
	}

	/** A request to restore the purchases already made. */
	public static class RestoreTransactions {
	}

	public void setContext(Context context) {
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true);
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		ResponseHandler.responseCodeReceived(new RequestPurchase(),
				Consts.ResponseCode.RESULT_USER_CANCELED);
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
