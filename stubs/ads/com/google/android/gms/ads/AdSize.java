/*
 * Stand-in for Google's ad library (com.google.android.gms.ads): the banner size.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/**
	 * Carries no size here; the library's BANNER is 320 by 50.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
