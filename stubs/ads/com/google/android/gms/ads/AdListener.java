/*
 * Stand-in for Google's ad library (com.google.android.gms.ads): the ad callbacks, which the
 * stand-ins never call, since no ad ever loads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}
}
