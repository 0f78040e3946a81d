/*
 * Keeps one interstitial ad loaded and shows it to free accounts at most once per Remote Config
 * interval, then lets the caller continue through AdClosedListener. init must run first; until
 * then showAd returns without calling the listener. The ad is loaded in init, reloaded after each
 * close, and retried once after a failure. onAdOpened saves the open time in shared preferences,
 * and showAd compares the elapsed time against full_screen_ad_interval.
 */
package com.drasavik.facebook

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.util.isFreeAccount
import com.drasavik.fb.hd.nologin.R
import timber.log.Timber

class InterstitialAdManager {

    private var interstitialAd: InterstitialAd? = null
    private var prefs: SharedPreferences? = null
    /**
     * Held only while an ad is on screen; onAdClosed calls it and then clears it, so it fires once
     * per show.
     */
    private var closeListener: AdClosedListener? = null
    /**
     * Set after a failure has triggered one retry; cleared when an ad loads or opens. While it is
     * set, neither a further failure nor showAd starts another load.
     */
    private var loadFailed = false

    fun init(context: Context) {

        // showAd reads both isFreeAccount and the last-opened time from this same preferences
        // file.
        prefs = context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

        interstitialAd = InterstitialAd(context)
        interstitialAd?.let { mInterstitialAd ->
            mInterstitialAd.setAdUnitId(context.getString(R.string.fullscreen_ad_id))
            mInterstitialAd.setAdListener(object : AdListener() {
                override fun onAdFailedToLoad(i: Int) {
                    super.onAdFailedToLoad(i)
                    Timber.d("onAdFailedToLoad:$i")
                    if (!loadFailed) {
                        loadInterstitial()
                        loadFailed = true
                    }
                }

                override fun onAdOpened() {
                    super.onAdOpened()
                    loadFailed = false
                    // Save the time the ad was opened
                    prefs!!.edit().apply {
                        putLong("last_time_interstitial_opened", System.currentTimeMillis())
                    }.apply()
                }

                override fun onAdClosed() {
                    super.onAdClosed()
                    closeListener?.onAdClosed()
                    closeListener = null
                    // Loads the next ad right away, so a later showAd can find one ready.
                    loadInterstitial()
                }

                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Timber.d("onAdLoaded")
                    loadFailed = false
                }
            })
        }

        loadInterstitial()
    }

    private fun loadInterstitial() {
        interstitialAd?.let {
            Timber.d("loadInterstitial")
            it.loadAd(AdRequest.Builder().build())
        }
    }

    fun isAdLoaded(): Boolean {
        return interstitialAd?.isLoaded ?: false
    }

    fun showAd(force: Boolean, l: AdClosedListener?) {
        // Called before init: return without calling the listener, so the caller is never told to
        // continue.
        val prefs = prefs ?: run {
            return
        }

        // When ads are not allowed, the caller continues at once.
        if (!prefs.isFreeAccount()) {
            l?.onAdClosed()
            return
        }

        interstitialAd ?: run {
            return
        }

        if (isAdLoaded()) {
            val mInterstitial = interstitialAd ?: return
            // A default of 0 makes the elapsed time huge, so the first ad is never held back by
            // the interval.
            val lastTime = prefs.getLong("last_time_interstitial_opened", 0)
            val interval = FirebaseRemoteConfig.getInstance().getLong("full_screen_ad_interval")

            // If the last interstitial was opened less than the interval ago, don't show it
            if (!force && (((System.currentTimeMillis() - lastTime) / 1000) < interval)) {
                l?.onAdClosed()
                return
            }

            // The caller continues only from onAdClosed, after the user dismisses the ad.
            closeListener = l
            mInterstitial.show()
        } else {
            //Load ad
            if (!loadFailed) {
                loadInterstitial()
            }
            // No ad is ready: the caller continues now, and any load just started is kept for a
            // later call.
            l?.onAdClosed()
        }
    }

    interface AdClosedListener {
        fun onAdClosed()
    }

    companion object {

        private var instance: InterstitialAdManager? = null

        /**
         * Created lazily on the first call; App calls init on this same instance.
         */
        fun getInstance(): InterstitialAdManager {
            return instance ?: InterstitialAdManager().also { instance = it }
        }

    }

}
