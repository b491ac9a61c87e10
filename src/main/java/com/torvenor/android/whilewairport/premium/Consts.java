package com.torvenor.android.whilewairport.premium;

/**
 * Values exchanged with the store.
 */
public class Consts {

	/** State of a purchase as the store reports it. */
	public enum PurchaseState {
		PURCHASED
	}

	/** Answer of the store to a request. */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
