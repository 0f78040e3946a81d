/*
 * Loads a native ad through Google Mobile Ads when a remote config flag allows it, fills a card
 * layout from the ad and places the card in a FrameLayout the caller passes in. loadAd builds an
 * AdLoader that hands the loaded ad to AdLoadedListener. That listener inflates the card, fills it
 * with bindAdView through the shared loader object, swaps the card into the container and then
 * runs the caller's callback. AdEventLogger only logs impressions and load failures. When the flag
 * is off, no request is made and the callback never runs.
 */
package com.drasavik.facebook.nativead

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.fb.hd.nologin.R
import timber.log.Timber

/**
 * Loads native ads and binds them to UnifiedNativeAdView.
 */
object NativeAds {
    /**
     * This is the single shared instance, and AdLoadedListener calls bindAdView through it.
     */
    val loader = NativeAdLoader()

    class NativeAdLoader {
        /**
         * Loads a native ad into the given layout when enabled by remote config.
         */
        fun loadAd(
            context: Context,
            layout: FrameLayout?,
            onAdLoaded: () -> Unit = {},
            hideMedia: Boolean = false,
            cardElevation: Float = 8f
        ) {
            // When this flag is false, no request is sent and onAdLoaded is never called.
            if (!FirebaseRemoteConfig.getInstance().getBoolean("show_native_ads")) {
                return
            }

            Timber.d("Loading native ad...")

            val builder = AdLoader.Builder(
                context,
                context.getString(R.string.native_ad_id)
            )

            // Video ads start muted. The loaded ad goes to AdLoadedListener, and lifecycle events
            // go to AdEventLogger.
            builder.forUnifiedNativeAd(
                    AdLoadedListener(
                        layout,
                        context,
                        cardElevation,
                        hideMedia,
                        onAdLoaded
                    )
                )
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setVideoOptions(
                            VideoOptions.Builder().setStartMuted(true).build()
                        ).build()
                )
                .withAdListener(AdEventLogger())
                .build().loadAd(AdRequest.Builder().build())
        }

        class AdLoadedListener(
            private val layout: FrameLayout?,
            private val context: Context,
            private val cardElevation: Float,
            private val hideMedia: Boolean,
            private val onAdLoaded: () -> Unit
        ) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
            override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd?) {
                // With no container there is nowhere to show the ad, so it is dropped and
                // onAdLoaded is not called.
                if (layout == null)
                    return

                // The layout is inflated with no parent so it can be added to the container below.
                // Its root must be a CardView, or this cast throws.
                val adView = LayoutInflater.from(context)
                    .inflate(R.layout.unified_native_advanced_ad, null) as CardView
                adView.setCardElevation(cardElevation)

                val unifiedNativeAdView =
                    adView.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
                loader.bindAdView(nativeAd, unifiedNativeAdView, hideMedia)
                // Earlier content, such as a previous ad card, is cleared so that only the new
                // card is shown.
                layout.removeAllViews()
                layout.addView(adView)
                onAdLoaded()
            }
        }

        class AdEventLogger : AdListener() {
            override fun onAdImpression() {
                super.onAdImpression()
                Timber.d("onAdImpression")
            }

            /**
             * Failures are only logged, so the container keeps whatever it already showed.
             */
            override fun onAdFailedToLoad(errorCode: Int) {
                Timber.d("onAdFailedToLoad Native Advanced: $errorCode")
            }
        }

        /**
         * Binds the ad to the ad view.
         */
        fun bindAdView(
            nativeAd: UnifiedNativeAd?,
            adView: UnifiedNativeAdView,
            hideMedia: Boolean = false
        ) {
            if (nativeAd == null) {
                return
            }

            // When hideMedia is true, the media view is hidden and never registered, so the ad is
            // shown without media.
            val mvAdMedia = adView.findViewById<MediaView>(R.id.ad_media)
            if (hideMedia) mvAdMedia.visibility = View.GONE
            else adView.setMediaView(mvAdMedia)

            // Each asset view is registered with the ad view before its content is set. The casts
            // below expect these ids to hold a TextView, TextView, Button, ImageView, RatingBar
            // and TextView, in that order.
            adView.headlineView = adView.findViewById(R.id.inAppPromoteHeadline)
            adView.bodyView = adView.findViewById(R.id.inAppPromoteBody)
            adView.callToActionView = adView.findViewById(R.id.inAppPromoteButton)
            adView.iconView = adView.findViewById(R.id.inAppPromoteIcon)
            adView.starRatingView = adView.findViewById(R.id.ad_stars)
            adView.advertiserView = adView.findViewById(R.id.ad_advertiser)

            (adView.headlineView as TextView).text = nativeAd.headline
            (adView.bodyView as TextView).text = nativeAd.body
            (adView.callToActionView as Button).text = nativeAd.callToAction

            if (nativeAd.icon == null) {
                adView.iconView.visibility = View.GONE
            } else {
                (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
                adView.iconView.visibility = View.VISIBLE
            }

            // A missing rating or advertiser is made INVISIBLE, so its space stays reserved. A
            // missing icon above is made GONE instead and collapses.
            if (nativeAd.starRating == null) {
                adView.starRatingView.visibility = View.INVISIBLE
            } else {
                (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
                adView.starRatingView.visibility = View.VISIBLE
            }

            if (nativeAd.advertiser == null) {
                adView.advertiserView.visibility = View.INVISIBLE
            } else {
                (adView.advertiserView as TextView).text = nativeAd.advertiser
                adView.advertiserView.visibility = View.VISIBLE
            }

            // Assign native ad object to the native view.
            adView.visibility = View.VISIBLE
            // setNativeAd is called last, after every asset view has been registered and filled.
            adView.setNativeAd(nativeAd)
        }
    }

}
