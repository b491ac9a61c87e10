// Stand-in for AdWhirl (com.adwhirl): ad targeting, unused without ads.
package com.adwhirl;

public class AdWhirlTargeting {

	public static void setTestMode(boolean testMode) {
	}
}
