// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x is not served here, and ad
// services are not rebuilt): every request is filled with one plain test ad through the main looper.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {}
    public void onAdFailedToLoad(int errorCode) {}
    public void onAdLeftApplication() {}
    public void onAdOpened() {}
    public void onAdLoaded() {}
    public void onAdClicked() {}
    public void onAdImpression() {}
}
