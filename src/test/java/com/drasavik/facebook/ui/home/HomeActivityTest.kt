/*
 * Drives HomeActivity under Robolectric through the launchHome, prefs and remoteConfig helpers.
 * Each test writes preferences or remote config, launches the activity, and then checks views,
 * stored preferences, the latest dialog or the next started intent. Preferences carry over between
 * launches within one test, so open_times goes from 1 to 2 over two launches. Ad state is read and
 * swapped through the NativeAdManager singleton's evenAds value.
 */
package com.drasavik.facebook.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.customview.getCustomView
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.ads.FullscreenAdDialog
import com.drasavik.facebook.browser.FacebookFragment
import com.drasavik.facebook.downloadoption.ExitAppDialogFragment
import com.drasavik.facebook.idleFor
import com.drasavik.facebook.launchHome
import com.drasavik.facebook.prefs
import com.drasavik.facebook.rating.RateDialogs
import com.drasavik.facebook.remoteConfig
import com.drasavik.facebook.viewModel
import com.drasavik.fb.hd.nologin.R
import com.google.android.material.navigation.NavigationView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    /**
     * is_free_user counts as true when absent, as the remove-ads test shows by launching without
     * it. commit() writes synchronously, so the next launch already reads the paid state.
     */
    private fun paidUser() = prefs().edit().putBoolean("is_free_user", false).commit()

    /**
     * Returns the dialog shown last, or null when none has been shown in this test. A dialog of
     * another type there would throw ClassCastException.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as MaterialDialog?

    private fun MaterialDialog.titleText() = view.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_title).text.toString()

    /**
     * The counter goes from 1 to 2 over the two launches. Once force_update_application_id is set,
     * the second launch shows the update dialog, and its negative button finishes the activity.
     */
    @Test
    fun startShowsTheTabsCountsTheOpenAndBlocksWhenAnUpdateIsForced() {
        paidUser()
        val home = launchHome()
        val tabs = home.findViewById<TabLayout>(R.id.tablayout)
        assertEquals(listOf("Facebook", "Paste link", "Download"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(View.GONE, home.findViewById<View>(R.id.progressBar2).visibility)
        assertEquals(1L, prefs().getLong("open_times", 0))
        // A paid user's first open with no forced update shows no dialog, so the later update
        // dialog cannot be a leftover.
        assertNull(latestDialog())

        remoteConfig("force_update_application_id", "market://details?id=com.example.next")
        val blocked = launchHome()
        assertEquals(2L, prefs().getLong("open_times", 0))
        val dialog = latestDialog()!!
        assertEquals("New version available!", dialog.titleText())
        dialog.getActionButton(WhichButton.NEGATIVE).performClick()
        assertTrue(blocked.isFinishing)
    }

    /**
     * Builds the activity by hand rather than with launchHome, so the controller can pause and
     * resume it.
     */
    @Test
    fun aFacebookLinkOnTheClipboardReachesThePasteTabOnce() {
        paidUser()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = "https://www.facebook.com/watch/?v=123"
        clipboard.setPrimaryClip(ClipData.newPlainText("link", link))
        val controller = org.robolectric.Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // The link card is filled after delayed work, so 2500 ms of looper time must pass before
        // its text is checked.
        idleFor(2500)
        assertEquals(link, home.findViewById<TextView>(R.id.tvLinkCopied).text.toString())

        val posted = mutableListOf<String>()
        // observeForever delivers any value already set, so a single entry after pause and resume
        // shows that the same clip is not posted again on resume.
        home.viewModel().copiedLink.observeForever { posted += it }
        controller.pause().resume()
        assertEquals(listOf(link), posted)

        // A link outside Facebook on the clipboard is not posted, so the list stays unchanged.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/video"))
        controller.pause().resume()
        assertEquals(listOf(link), posted)
    }

    /**
     * With no paidUser call the user is free. The copied link must still be taken on launch, both
     * inside the fullscreen-ad interval and with show_fullscreen_native_ad off.
     */
    @Test
    fun aCopiedLinkIsTakenOnResumeWhenNoFullscreenAdShows() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // A timestamp of now keeps the resume inside the interval, so no fullscreen ad is shown.
        prefs().edit().putLong("last_time_interstitial_opened", System.currentTimeMillis()).commit()
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.facebook.com/watch/?v=1"))
        assertEquals("https://www.facebook.com/watch/?v=1", launchHome().viewModel().copiedLink.value)

        remoteConfig("show_fullscreen_native_ad", "false")
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://www.facebook.com/watch/?v=2"))
        assertEquals("https://www.facebook.com/watch/?v=2", launchHome().viewModel().copiedLink.value)
    }

    @Test
    fun drawerItemsOpenTheirPagesAndCloseTheDrawer() {
        paidUser()
        val home = launchHome()
        val drawer = home.findViewById<DrawerLayout>(R.id.drawerLayout)
        val menu = home.findViewById<NavigationView>(R.id.navigationView).menu
        drawer.openDrawer(GravityCompat.START)
        // The half-second idles let the drawer open and then close before its state is checked.
        idleFor(500)
        home.onNavigationItemSelected(menu.findItem(R.id.menu_privacy))
        idleFor(500)
        val started = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://privacy.example/fb-video-downloader", started.dataString)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))

        home.onNavigationItemSelected(menu.findItem(R.id.menu_feedback))
        // nextStartedActivity removes the intent it returns, so null here means the feedback item
        // started nothing.
        assertNull(shadowOf(home).nextStartedActivity)

        home.onNavigationItemSelected(menu.findItem(R.id.menu_help))
        assertEquals(home.getString(R.string.how_to_use), latestDialog()!!.titleText())
    }

    /**
     * Launched without paidUser, so the user is free and sees Remove ads. Choosing it must leave
     * the user free, since no purchase completes here.
     */
    @Test
    fun removeAdsIsOfferedToFreeUsersOnlyAndBillingLeavesThemFree() {
        val free = launchHome()
        val removeAds = free.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_remove_ad)
        assertTrue(removeAds.isVisible)
        free.onOptionsItemSelected(removeAds)
        assertTrue(free.isFreeUser())

        paidUser()
        val paid = launchHome()
        assertFalse(paid.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_remove_ad).isVisible)
    }

    @Test
    fun backFinishesAtOnceWithoutAnAdAndThroughTheExitSheetWithOne() {
        // Keeps the launch inside the fullscreen-ad interval, so no fullscreen ad dialog is added
        // before back is pressed.
        prefs().edit().putLong("last_time_interstitial_opened", System.currentTimeMillis()).commit()
        val home = launchHome()
        val ad = NativeAdManager.getInstance().evenAds.value
        assertNotNull(ad)
        // With no ad in evenAds, back finishes at once. The ad is put back before the next launch
        // so the exit sheet has one to show.
        NativeAdManager.getInstance().evenAds.value = null
        home.onBackPressed()
        assertTrue(home.isFinishing)

        NativeAdManager.getInstance().evenAds.value = ad
        val withAd = launchHome()
        withAd.onBackPressed()
        // The exit sheet is added after delayed work, so a second of looper time passes before it
        // is looked up by tag.
        idleFor(1000)
        val sheet = withAd.supportFragmentManager.findFragmentByTag("ExitAppDialogFragment") as ExitAppDialogFragment
        // One child in the native ad container means the ad view was placed in the sheet. The
        // activity stays open until Exit is clicked.
        assertEquals(1, sheet.requireView().findViewById<android.view.ViewGroup>(ResourceIds.native_ad_container).childCount)
        assertFalse(withAd.isFinishing)
        sheet.requireView().findViewById<View>(ResourceIds.btnExit).performClick()
        assertTrue(withAd.isFinishing)
    }

    @Test
    fun closingThePromotionHidesItAndRemembersWhen() {
        paidUser()
        val home = launchHome()
        home.findViewById<View>(R.id.btnClosePromotion).performClick()
        assertEquals(View.GONE, home.findViewById<View>(R.id.promotionView).visibility)
        assertTrue(prefs().getLong("hided_promotion_time", 0) > 0)
    }

    @Test
    fun resumeShowsTheFullscreenNativeAdOnlyOutsideTheInterval() {
        // A last-shown time of now puts the resume inside the interval. A time of 0 puts it at the
        // epoch, always outside, so the second launch shows the dialog, which removes itself
        // within 3500 ms of looper time.
        prefs().edit().putLong("last_time_interstitial_opened", System.currentTimeMillis()).commit()
        val inside = launchHome()
        assertNull(inside.supportFragmentManager.findFragmentByTag("FullscreenAdDialogFragment"))

        prefs().edit().putLong("last_time_interstitial_opened", 0).commit()
        val outside = launchHome()
        assertTrue(outside.supportFragmentManager.findFragmentByTag("FullscreenAdDialogFragment") is FullscreenAdDialog)
        idleFor(3500)
        assertNull(outside.supportFragmentManager.findFragmentByTag("FullscreenAdDialogFragment"))
    }

    @Test
    fun theFacebookTabBrowsesLoadsGivenLinksAndKeepsTheSessionCookie() {
        paidUser()
        val home = launchHome()
        // Tab 0 holds the Facebook fragment, which starts at the mobile Facebook home page.
        home.findViewById<ViewPager>(R.id.viewpager).currentItem = 0
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<FacebookFragment>().single()
        val web = fragment.requireView() as WebView
        assertEquals("https://m.facebook.com/", shadowOf(web).lastLoadedUrl)

        home.loadVideoUrl("https://m.facebook.com/watch/?v=42")
        assertEquals("https://m.facebook.com/watch/?v=42", shadowOf(web).lastLoadedUrl)

        CookieManager.getInstance().setCookie("https://m.facebook.com/", "c_user=42")
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand to make the
        // client copy the session cookie into the cookie preference.
        shadowOf(web).webViewClient.onPageFinished(web, "https://m.facebook.com/")
        assertTrue(prefs().getString("cookie", "")!!.contains("c_user=42"))
    }

    @Test
    fun theRateDialogComesEveryNthOpenInTheConfiguredStyleUntilRated() {
        paidUser()
        // Launch raises open_times from 3 to 4, which together with one download shows the style 1
        // dialog. The style 3 launch raises it to 5, where showIfNeeded declines; setting it back
        // to 4 makes it show again.
        prefs().edit().putLong("open_times", 3).putLong("downloads_count", 1).commit()
        remoteConfig("rating_dialog_style", "1")
        launchHome()
        assertEquals("Do you love using this app?", latestDialog()!!.titleText())

        remoteConfig("rating_dialog_style", "3")
        val home = launchHome()
        assertFalse(RateDialogs.showIfNeeded(home))
        prefs().edit().putLong("open_times", 4).commit()
        assertTrue(RateDialogs.showIfNeeded(home))
        // A score of 8 leads to the thank-you dialog and sets rated, after which the dialog is no
        // longer offered.
        choosePoint(8)
        assertEquals(home.getString(R.string.thank_you), latestDialog()!!.titleText())
        assertTrue(prefs().getBoolean("rated", false))
        assertFalse(RateDialogs.showIfNeeded(home))

        prefs().edit().putBoolean("rated", false).commit()
        assertTrue(RateDialogs.showIfNeeded(home))
        val points = latestDialog()
        // After a score of 3 no new dialog opens, so the latest dialog is still the points dialog.
        choosePoint(3)
        assertTrue(latestDialog() === points)
    }

    /**
     * Clicks the score option tagged with its number in the custom view, confirms with the
     * positive button, and gives any following dialog 100 ms of looper time to appear.
     */
    private fun choosePoint(point: Int) {
        val dialog = latestDialog()!!
        dialog.getCustomView().findViewWithTag<View>(point.toString()).performClick()
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        idleFor(100)
    }
}
