// Stand-in for the old AdMob SDK (com.google.ads): an ad, as passed to AdListener.
package com.google.ads;

public interface Ad {
}
