// Stand-in for Janrain Engage (com.janrain.android.engage): a plain sign-in dialog instead of the Engage service.
package com.janrain.android.engage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.janrain.android.engage.types.JRDictionary;

public class JREngage {
	public static boolean sLoggingEnabled;

	private final Activity mActivity;
	private final JREngageDelegate mDelegate;

	private JREngage(Activity activity, JREngageDelegate delegate) {
		mActivity = activity;
		mDelegate = delegate;
	}

	public static JREngage initInstance(Activity activity, String appId, String tokenUrl, JREngageDelegate delegate) {
		return new JREngage(activity, delegate);
	}

	/**
	 * Asks for a provider, the user name there and an e-mail (optional), and hands the delegate
	 * an auth_info {"profile": {providerName, identifier, preferredUsername, email}} built from them.
	 */
	public void showAuthenticationDialog() {
		LinearLayout form = new LinearLayout(mActivity);
		form.setOrientation(LinearLayout.VERTICAL);
		final EditText provider = field(form, "Provider (google, facebook, ...)", InputType.TYPE_CLASS_TEXT);
		final EditText name = field(form, "User name", InputType.TYPE_CLASS_TEXT);
		final EditText email = field(form, "E-mail (optional)",
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

		new AlertDialog.Builder(mActivity)
		.setTitle("Sign in with")
		.setView(form)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String p = provider.getText().toString().trim();
				String n = name.getText().toString().trim();
				String e = email.getText().toString().trim();
				JRDictionary profile = new JRDictionary();
				profile.put("providerName", p);
				profile.put("identifier", p + ":" + n);
				profile.put("preferredUsername", n);
				if (e.length() > 0) profile.put("email", e);
				JRDictionary authInfo = new JRDictionary();
				authInfo.put("profile", profile);
				mDelegate.jrAuthenticationDidSucceedForUser(authInfo, p);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mDelegate.jrAuthenticationDidNotComplete();
			}
		})
		.show();
	}

	private EditText field(LinearLayout form, String hint, int inputType) {
		EditText e = new EditText(mActivity);
		e.setHint(hint);
		e.setInputType(inputType);
		e.setSingleLine();
		form.addView(e);
		return e;
	}
}
