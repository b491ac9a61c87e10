// Stand-in for the old AdMob SDK (com.google.ads): an ad request, never sent.
package com.google.ads;

public class AdRequest {

	public enum ErrorCode {
	}

	public void addTestDevice(String deviceId) {
	}
}
