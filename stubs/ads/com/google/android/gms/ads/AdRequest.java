/*
 * Stand-in for Google's ad library (com.google.android.gms.ads): an ad request, which the
 * stand-ins never send.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
