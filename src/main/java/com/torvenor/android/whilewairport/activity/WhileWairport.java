package com.torvenor.android.whilewairport.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvenor.android.exceptions.NetworkConnetionException;
import com.torvenor.android.whilewairport.MessageContainer;
import com.torvenor.android.whilewairport.model.User;
import com.torvenor.android.whilewairport.premium.PremiumManager;
import com.torvenor.android.whilewairport.sync.WithingsAPI;
import com.torvenor.android.whilewairport.utils.Constants;
import com.torvenor.android.whilewairport.utils.Utils;
import com.torvenor.android.whilewairport.utils.WWLog;

/**
 * The application: keeps the logged user.
 */
public class WhileWairport extends Application {

	private static final String TAG = "WhileWairport";

	// SKU of the premium account in the store
	private static final String PREMIUM_SKU = "premium";

	private volatile User mUserLogin;

	public boolean isUserLogged() {
		return mUserLogin != null;
	}

	/**
	 * The logged user. Without a logged user an empty one is returned, so the
	 * screens that read it anonymously find no data instead of nothing.
	 */
	public User getUserLogin() {
		User user = mUserLogin;
		if (user == null) {
			return new User();
		}
		return user;
	}

	public void setUserLogin(User user) {
		mUserLogin = user;
	}

	/**
	 * The user owns the premium account when the store recorded its purchase.
	 */
	public boolean isPremium(Context ctx) {
		return new PremiumManager().getOwnedItems(ctx).contains(PREMIUM_SKU);
	}

	/**
	 * Ends the session: saved credentials removed, server session closed and
	 * the cached messages cleared.
	 */
	public void logout(Context ctx) {
		Utils.getInstance().logout(ctx, this);
		setUserLogin(null);
		MessageContainer.getInstance().clearInbox();
		MessageContainer.getInstance().clearSentbox();
	}

	/**
	 * Logs in again with the saved credentials, when the server session expired.
	 * @return true if the user is logged again
	 */
	public boolean relogin(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs.getString(Constants.PREF_USER, null);
		String passMd5 = prefs.getString(Constants.PREF_PASSWORD_MD5, null);
		if (username == null || passMd5 == null) {
			return false;
		}

		User user = new User();
		user.setUsername(username);
		user.setPassword(passMd5);
		try {
			user = WithingsAPI.getInstance().loginUser(user, this);
			if (user != null) {
				setUserLogin(user);
				return true;
			}
		} catch (NetworkConnetionException e) {
			WWLog.i(TAG, "relogin: " + e.getMessage());
		}
		return false;
	}
}
