/*
 * Checks what app start leaves in place under Robolectric, namely Remote Config defaults and a
 * started Koin. It then drives NativeAdManager and InterstitialAdManager, advancing the main
 * looper with idleFor. The interstitial test walks its cases in order, so each step depends on the
 * ad state the step before left behind.
 */
package com.drasavik.facebook

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdsAndStartTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun appStartReadsTheRemoteDefaultsStartsKoinAndPreloadsTwoNativeAds() {
        val config = FirebaseRemoteConfig.getInstance()
        assertEquals(60L, config.getLong("full_screen_ad_interval"))
        assertTrue(config.getBoolean("show_native_ads"))
        assertEquals(0L, config.getLong("no_such_key"))
        assertNotNull(GlobalContext.get().get<com.drasavik.facebook.ui.home.HomeDownloadListener>())

        val manager = NativeAdManager()
        val order = mutableListOf<String>()
        manager.oddAds.observeForever { order += "odd" }
        manager.evenAds.observeForever { order += "even" }
        manager.preloadNativeAds(app)
        idleFor(100)
        // observeForever fires on each value set, so the order list shows odd filled before even.
        // The identity check after it rules out one ad shared by both.
        assertEquals(listOf("odd", "even"), order)
        assertTrue(manager.oddAds.value !== manager.evenAds.value)
    }

    @Test
    fun theInterstitialKeepsItsIntervalAndPaidUsersGetNoAdButTheCallback() {
        val ads = InterstitialAdManager()
        ads.init(app)
        idleFor(100)
        assertTrue(ads.isAdLoaded())
        var closed = 0
        val listener = object : InterstitialAdManager.AdClosedListener {
            override fun onAdClosed() {
                closed++
            }
        }
        // Ten seconds ago is inside the 60-second interval read above, so showAd skips the ad. It
        // still calls the listener and leaves the timestamp untouched.
        val recent = System.currentTimeMillis() - 10_000
        prefs().edit().putLong("last_time_interstitial_opened", recent).commit()
        ads.showAd(false, listener)
        assertEquals(1, closed)
        assertEquals(recent, prefs().getLong("last_time_interstitial_opened", 0))

        // A timestamp of 0 is long past, so the ad shows: the listener runs, the time is refreshed
        // and the loaded ad is used up.
        prefs().edit().putLong("last_time_interstitial_opened", 0).commit()
        ads.showAd(false, listener)
        assertEquals(2, closed)
        assertTrue(prefs().getLong("last_time_interstitial_opened", 0) > recent)
        assertFalse(ads.isAdLoaded())

        // After a reload, a paid user gets the callback with no ad, so the freshly loaded ad stays
        // loaded.
        idleFor(100)
        prefs().edit().putBoolean("is_free_user", false).commit()
        ads.showAd(true, listener)
        assertEquals(3, closed)
        assertTrue(ads.isAdLoaded())
    }
}
