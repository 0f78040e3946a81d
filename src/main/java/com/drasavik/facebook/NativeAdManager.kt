package com.drasavik.facebook

import android.content.Context
import androidx.lifecycle.t

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.l_2
import com.drasavik.fb.hd.nologin.R

class NativeAdManager {

    private var adLoader: AdLoader? = null
    private var adCount: Int = 0

    /**
     * Ads go to the two holders alternately: the 1st, 3rd and so on go to oddAds, the 2nd, 4th and
     * so on to evenAds.
     */
    val oddAds = t<l_2>()
    val evenAds = t<l_2>()

    fun preloadNativeAds(context: Context) {
        q.a.a.b("Native Ads is preloading...")
        val admod = context.getString(R.string.native_ad_id)
        val builder = AdLoader.Builder(context, admod)
        builder.e(object : l_2.a {
            override fun b(nativeAd: l_2) {
                q.a.a.b("NativeAd received")
                // adCount is raised before the modulo, so the first ad (count 1) goes to oddAds.
                // The count is never reset.
                adCount++
                when(adCount % 2){
                    0 -> evenAds.k(nativeAd)
                    1 -> oddAds.k(nativeAd)
                }
            }
        })
        builder.withAdListener(NativeAdLoadListener())
        adLoader = builder.build()
        // Asks for two ads, one for each holder.
        adLoader?.loadAds(AdRequest.Builder().build(), 2)
    }

    companion object {

        private var instance: NativeAdManager? = null

        fun getInstance(): NativeAdManager {
            return instance ?: NativeAdManager().also { instance = it }
        }

    }

}
