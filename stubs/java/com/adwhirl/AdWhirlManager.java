// Stand-in for AdWhirl (com.adwhirl): ad configuration, none is fetched.
package com.adwhirl;

public class AdWhirlManager {

	public static void setConfigExpireTimeout(long timeout) {
	}
}
