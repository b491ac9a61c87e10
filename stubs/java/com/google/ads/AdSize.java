// Stand-in for the old AdMob SDK (com.google.ads): banner sizes.
package com.google.ads;

public enum AdSize {
	BANNER
}
