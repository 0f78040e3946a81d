/*
 * Logs native ad load failures with their error code, and successful loads, through Timber only.
 */
package com.drasavik.facebook

import com.google.android.gms.ads.AdListener
import timber.log.Timber

class NativeAdLoadListener : AdListener() {
    override fun onAdFailedToLoad(i: Int) {
        super.onAdFailedToLoad(i)
        Timber.d("NativeAd failed: $i")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        Timber.d("NativeAd onAdLoaded")
    }
}
