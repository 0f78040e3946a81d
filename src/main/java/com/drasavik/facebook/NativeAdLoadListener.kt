package com.drasavik.facebook

import com.google.android.gms.ads.AdListener

/**
 * Only logs load results; a failure triggers no retry.
 */
class NativeAdLoadListener : AdListener() {
    override fun onAdFailedToLoad(i: Int) {
        super.onAdFailedToLoad(i)
        q.a.a.b("NativeAd failed: $i")
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        q.a.a.b("NativeAd onAdLoaded")
    }
}
