/*
 * Collects the product ids of all purchased items from the local purchase database into a set.
 */
package com.torvenor.android.whilewairport.premium;

import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

public class PremiumManager {
	private PurchaseDatabase mPurchaseDatabase;

	public Set<String> getOwnedItems(Context ctx) {
		// A fresh database handle is opened on each call; the finally block closes it and the
		// cursor even if reading throws.
		mPurchaseDatabase = new PurchaseDatabase(ctx);
		Set<String> ownedItems = new HashSet<String>();
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();

		try {
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
			mPurchaseDatabase.close();
		}
		return ownedItems;
	}
}
