// Stand-in for the Google Mobile Ads listener (ad service): the stand-in ads only ever report a failure.
package com.google.android.gms.ads;

public abstract class AdListener {

	public void onAdLoaded() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
