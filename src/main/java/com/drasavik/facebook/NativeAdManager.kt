/*
 * Requests two native ads in one AdLoader batch and hands the ads it receives alternately to
 * oddAds and evenAds. Two observers can each display a separate ad. adCount keeps rising across
 * preloads, so a repeat preload continues the alternation instead of starting over.
 */
package com.drasavik.facebook

import android.content.Context
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.drasavik.fb.hd.nologin.R
import timber.log.Timber

class NativeAdManager {

    private var adLoader: AdLoader? = null
    private var adCount: Int = 0

    /**
     * Both are filled through setValue, which LiveData permits only on the main thread.
     */
    val oddAds = MutableLiveData<UnifiedNativeAd>()
    val evenAds = MutableLiveData<UnifiedNativeAd>()

    fun preloadNativeAds(context: Context) {
        Timber.d("Native Ads is preloading...")
        val adUnitId = context.getString(R.string.native_ad_id)
        val builder = AdLoader.Builder(context, adUnitId)
        builder.forUnifiedNativeAd(object : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd) {
                Timber.d("NativeAd received")
                // First ad: count 1, 1 % 2 = 1, goes to oddAds. Second ad: count 2 goes to
                // evenAds. Third ad: count 3 goes to oddAds again.
                adCount++
                when(adCount % 2){
                    0 -> evenAds.value = nativeAd
                    1 -> oddAds.value = nativeAd
                }
            }
        })
        builder.withAdListener(NativeAdLoadListener())
        adLoader = builder.build()
        // Asks for 2 ads in a single request; each one arrives separately through the listener
        // above.
        adLoader?.loadAds(AdRequest.Builder().build(), 2)
    }

    companion object {

        private var instance: NativeAdManager? = null

        fun getInstance(): NativeAdManager {
            return instance ?: NativeAdManager().also { instance = it }
        }

    }

}
