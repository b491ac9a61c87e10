// Stand-in for AdWhirl (com.adwhirl): an empty ad layout, no network.
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	public AdWhirlLayout(Activity activity, String sdkKey) {
		super(activity);
	}

	public void setAdWhirlInterface(AdWhirlInterface i) {
	}
}
