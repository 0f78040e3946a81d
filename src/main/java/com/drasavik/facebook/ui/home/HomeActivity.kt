/*
 * Runs the main tabbed screen: a ViewPager with tabs, a navigation drawer of outbound links, a
 * promotion banner and an options menu, with ads and a clipboard check tied to the lifecycle.
 * onCreate builds the views, attaches the pager adapter after a short delay, counts app opens in
 * shared preferences and may show a blocking update dialog driven by remote config. onResume uses
 * the account type, remote config flags and ad readiness to decide whether an interstitial or
 * fullscreen native ad comes first, and most paths end in checkClipboard, which hands a new copied
 * link to the view model. sharedPref is assigned in onCreate and read later by hidePromotion and
 * onResume, so both depend on onCreate having run.
 */
package com.drasavik.facebook.ui.home

import android.content.ActivityNotFoundException
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.InterstitialAdManager
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.datetime.DateFormatChecker
import com.drasavik.facebook.ads.FullscreenAdDialog
import com.drasavik.facebook.browser.FacebookFragment
import com.drasavik.facebook.downloadoption.ExitAppDialogFragment
import com.drasavik.facebook.rating.RateDialogs
import com.drasavik.facebook.ads.support.BillingActivity
import com.drasavik.fb.hd.nologin.R
import com.drasavik.facebook.util.isFreeAccount
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer taps arrive in
 * onNavigationItemSelected.
 */
class HomeActivity : BillingActivity(), NavigationView.OnNavigationItemSelectedListener {
    private val viewModel: HomeViewModel by viewModel()
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var sharedPref: SharedPreferences
    private lateinit var pagerAdapter: HomePagerAdapter
    private var clipboardManager: ClipboardManager? = null
    private var removeAdManager: DateFormatChecker? = null
    /**
     * Cleared by onResume the first time it skips an ad, so at most one resume is exempted even
     * when onCreate sets it to true.
     */
    private var firstResume = true
    /**
     * These getters call findViewById on every access instead of caching the view, so they only
     * work after setContentView in onCreate.
     */
    private val toolbar get() = findViewById<Toolbar>(R.id.toolbar)
    private val viewpager get() = findViewById<ViewPager>(R.id.viewpager)
    private val tablayout get() = findViewById<TabLayout>(R.id.tablayout)
    private val promotionView get() = findViewById<View>(R.id.promotionView)
    private val btnClosePromotion get() = findViewById<View>(R.id.btnClosePromotion)
    private val progressBar2 get() = findViewById<View>(R.id.progressBar2)

    /**
     * Reads only the first clip item; an empty clipboard, a missing item or non-text content
     * returns quietly.
     */
    private fun checkClipboard() {
        val clipData = clipboardManager?.primaryClip ?: return
        if (clipData.itemCount <= 0) return
        val item = clipData.getItemAt(0) ?: return
        val url = item.text?.toString()
        // The text must be a valid URL that contains the required domain substring; plain text
        // such as "hello" fails isValidUrl and is ignored.
        if (url != null && URLUtil.isValidUrl(url) && url.contains("facebook.com")) {
            // Publishes the link only when the view model reports it as new, so returning to the
            // app with the same clip does not fire copiedLink again.
            if (viewModel.isNewCopiedLink(url)) {
                viewModel.copiedLink.value = url
            }
        }
    }


    private fun onPromotionClick() {
    }

    /**
     * Hides the banner for this session and stores the current time in milliseconds under
     * hided_promotion_time.
     */
    private fun hidePromotion() {
        with(promotionView) {
            visibility = View.GONE
        }
        val editor = sharedPref.edit()
        editor.putLong("hided_promotion_time", System.currentTimeMillis())
        editor.apply()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK starts the target in its own task; when no app can handle the URL, a
     * toast is shown and, if finishWhenFail is true, this activity finishes.
     */
    private fun openUrl(url: String, finishWhenFail: Boolean = false) {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(url)
            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this,
                "Couldn't find PlayStore on your device",
                Toast.LENGTH_SHORT
            ).show()
            if (finishWhenFail) {
                finish()
            }
        }
    }

    /**
     * Every branch sends the user to an external app or shows a dialog; the drawer is closed
     * afterwards whichever item was tapped.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_battery_saver -> {
                openUrl("https://play.google.com/store/apps/details?id=com.sampleapps.power_battery&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
                FirebaseAnalytics.getInstance(this).logEvent("battery_saver", null)
            }
            R.id.menu_clap_to_find -> {
                openUrl("https://play.google.com/store/apps/details?id=com.demoapps.claptofind&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
                FirebaseAnalytics.getInstance(this).logEvent("clap_to_find", null)
            }
            R.id.menu_download_more_app -> {
                // Unlike openUrl, this branch only shows the toast on failure and never finishes
                // the activity.
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("market://search?q=pub:SamplePublisher")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        "Couldn't find PlayStore on your device",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.menu_fake_call -> {
                openUrl("https://play.google.com/store/apps/details?id=com.demoapps.fakecall&referrer=utm_source%3Dfbvd%26utm_campaign%3Din-app")
                FirebaseAnalytics.getInstance(this).logEvent("fake_call", null)
            }
            R.id.menu_feedback -> {
                // SENDTO with a bare mailto: URI limits the chooser to email apps; the body
                // carries manufacturer, model, device name and SDK level.
                val i = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "[Feedback]Video Downloader for Facebook")
                    putExtra(
                        Intent.EXTRA_TEXT, "Device Info:"
                            + Build.MANUFACTURER + " "
                            + Build.MODEL + " "
                            + Build.DEVICE + "\n Android version: "
                            + Build.VERSION.SDK_INT
                    )
                }
                // If no app resolves the intent, nothing happens and no message is shown.
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                }
            }
            R.id.menu_help -> {
                // Shows a static dialog whose only button dismisses it.
                val dialog = MaterialDialog(this)
                dialog.title(R.string.how_to_use)
                dialog.customView(R.layout.dialog_how_to_use_logged_in)
                dialog.positiveButton(text = "OK")
                dialog.show()
            }
            R.id.menu_privacy -> {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data =
                        Uri.parse("https://privacy.example/fb-video-downloader")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                }
            }
            R.id.menu_rate_us -> {
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data =
                        Uri.parse("market://details?id=com.drasavik.fb.hd.nologin")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this,
                        "Couldn't find PlayStore on your device",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            R.id.menu_share -> {
                val i = ShareCompat.IntentBuilder.from(this)
                    .setType("text/plain")
                    .setText("https://play.google.com/store/apps/details?id=com.drasavik.fb.hd.nologin")
                    .intent
                if (i.resolveActivity(packageManager) != null) {
                    startActivity(i)
                }
            }
            R.id.menu_translate -> {
                // The analytics event is logged before the launch, so it is recorded even if no
                // app can open the link.
                FirebaseAnalytics.getInstance(this).logEvent("translate_our_app", null)
                try {
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data =
                        Uri.parse("https://translate.example/collaboration/project?id=PROJECT_ID")
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(i)
                } catch (e: ActivityNotFoundException) {
                }
            }
        }
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        // Returning true marks the tapped item as handled.
        return true
    }

    /**
     * Switches to the first page before delegating, so the link always loads in the first tab.
     */
    fun loadVideoUrl(videoUrl: String) {
        if (viewpager.currentItem != 0) {
            viewpager.currentItem = 0
        }
        (pagerAdapter.getCachedFragment(0) ?: return).let {
            // Page 0 is cast to FacebookFragment, so the adapter must put that fragment at
            // position 0.
            if (viewpager.currentItem == 0) {
                (it as FacebookFragment).loadVideoUrl(videoUrl)
            }
        }
    }

    override fun onBackPressed() {
        // With no value in evenAds, back exits at once; otherwise the exit dialog is shown and the
        // activity finishes when that dialog is dismissed.
        if (NativeAdManager.getInstance().evenAds.value == null) {
            finish()
            return
        }
        val exitAppFragment = ExitAppDialogFragment()
        exitAppFragment.dismissCallback = {
            finish()
        }
        exitAppFragment.show(supportFragmentManager, "ExitAppDialogFragment")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(toolbar)
        // The adapter is created here but only set on the pager inside the coroutine below.
        pagerAdapter = HomePagerAdapter(this, supportFragmentManager)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        toolbar.title = ""
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(
            GravityCompat.START
        ) }
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
        // Keeps up to three pages on each side alive, so switching tabs does not recreate their
        // fragments.
        viewpager.offscreenPageLimit = 3
        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float,
                positionOffsetPixels: Int

            ) {
            }

            override fun onPageSelected(position: Int) {
                when (position) {
                    // Opening the third tab clears its badge, which the loadingState observer
                    // below may turn on again.
                    2 -> {
                        tablayout.getTabAt(2)?.orCreateBadge?.isVisible = false
                    }
                }
            }
        })
        promotionView.setOnClickListener {
            onPromotionClick()
        }
        btnClosePromotion.setOnClickListener {
            hidePromotion()
        }
        tablayout.setupWithViewPager(viewpager)
        // The adapter is attached 300 ms after creation and the spinner is hidden; the badge
        // observer starts a further 500 ms later, so loading states emitted earlier reach it only
        // as the latest value.
        scope.launch {
            delay(300)
            viewpager.adapter = pagerAdapter
            progressBar2.visibility = View.GONE
            delay(500)
            viewModel.loadingState.observe(this@HomeActivity) {
                // The badge on the third tab follows loadingState: true shows it in red, false
                // hides it.
                tablayout.getTabAt(2)?.orCreateBadge?.apply {
                    isVisible = it
                    backgroundColor =
                        ContextCompat.getColor(this@HomeActivity, R.color.red)
                }
            }
        }
        firebaseAnalytics.setCurrentScreen(this, "HomeActivity", null)

        // When the on-resume ad flag is off, the interstitial is shown once here instead of in
        // onResume.
        if (!FirebaseRemoteConfig.getInstance()
                .getBoolean("show_fullscreen_ad_on_resume")
        ) {
            InterstitialAdManager.getInstance().showAd(false, null)
        }
        sharedPref = getSharedPreferences("facebook-downloader", MODE_PRIVATE)
        // A missing counter reads as 0, so the first launch stores 1 and a stored 4 becomes 5.
        val openTimes = sharedPref.getLong("open_times", 0) + 1
        with(sharedPref.edit()) {
            putLong("open_times", openTimes)
            apply()
        }
        // Whatever RateDialogs.showIfNeeded returns decides whether the first resume skips the
        // fullscreen ad and goes straight to the clipboard check.
        firstResume = RateDialogs.showIfNeeded(this)
        // The clipboard service is cached here for checkClipboard; onResume runs after onCreate,
        // so it is set before the first check.
        clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager?

        val forceUpdateUrl = FirebaseRemoteConfig.getInstance()
            .getString("force_update_application_id")
        // A non-empty remote value is taken as the URL to open; an empty string skips the dialog.
        if (forceUpdateUrl.isNotEmpty()) {
            val dialog =
                MaterialDialog(this)
            dialog.title(text = "New version available!")
            dialog.message(text = "This version is deprecated! You need to upgrade to new version of the app to download video from Facebook. Thank you so much!")
            // Both buttons finish the activity, so the user cannot continue without leaving the
            // screen.
            dialog.positiveButton(R.string.common_google_play_services_update_button) {
                openUrl(forceUpdateUrl)
                finish()
            }
            dialog.negativeButton(R.string.cancel) {
                finish()
            }
            // Back presses and outside taps cannot dismiss the dialog, which leaves only the two
            // buttons.
            dialog.cancelable(false)
            dialog.cancelOnTouchOutside(false)
            dialog.show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // The remove-ad item is shown only while isFreeUser() is true.
        menu!!.findItem(R.id.menu_remove_ad).isVisible = isFreeUser()
        return true
    }

    override fun onDestroy() {
        viewModel.loadingState.removeObservers(this)
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item!!.itemId) {
            // A non-null removeAdManager takes the tap; otherwise the purchase flow starts.
            R.id.menu_remove_ad -> if (removeAdManager != null) {
                removeAdManager!!.isDateFormatAvailable()
            } else {
                purchaseRemoveAd()
            }
        }
        // The superclass is always called, even after the remove-ad item was handled.
        return super.onOptionsItemSelected(item)
    }


    override fun onPause() {
        super.onPause()
        // Drops the oddAds observer that onResume registers; without this each resume would add
        // one more observer and could show several ad dialogs for one emission.
        NativeAdManager.getInstance()
            .oddAds.removeObservers(this)
    }

    override fun onResume() {
        super.onResume()
        // Paying users skip every ad path and only get the clipboard check.
        if (isFreeAccount()) {
            if (!FirebaseRemoteConfig.getInstance()
                    .getBoolean("show_fullscreen_ad_on_resume")
            ) {
                checkClipboard()
            } else {
                // A loaded interstitial is shown on every resume except the exempted first one,
                // and the clipboard is checked after it closes.
                if (InterstitialAdManager.getInstance().isAdLoaded()) {
                    if (firstResume) {
                        firstResume = false
                        checkClipboard()
                    } else {
                        InterstitialAdManager.getInstance().showAd(false, object :
                            InterstitialAdManager.AdClosedListener {
                            override fun onAdClosed() {
                                checkClipboard()
                            }
                        })
                    }
                } else {
                    // Without a loaded interstitial, the fullscreen native ad is used only when
                    // its own remote flag is on; otherwise only the clipboard is checked.
                    if (FirebaseRemoteConfig.getInstance()
                            .getBoolean("show_fullscreen_native_ad")
                    ) {
                        NativeAdManager.getInstance()
                            .oddAds.observe(this) {
                                val lastTimeShow = sharedPref.getLong(
                                    "last_time_interstitial_opened",
                                    0
                                )
                                // Elapsed time is compared in seconds: last shown 90 s ago with an
                                // interval of 120 means no ad, only the clipboard check. A missing
                                // timestamp reads as 0, so the check passes at once.
                                if ((System.currentTimeMillis() - lastTimeShow) / 1000 < FirebaseRemoteConfig.getInstance()
                                        .getLong("full_screen_ad_interval")
                                ) {
                                    checkClipboard()
                                    return@observe
                                }
                                try {
                                    // The first emission of the first resume clears firstResume
                                    // and shows no ad, only the clipboard check.
                                    if (firstResume) {
                                        firstResume = false
                                        checkClipboard()
                                        return@observe
                                    }
                                    val fullscreenAdFragment = FullscreenAdDialog()
                                    // The clipboard is checked only after the ad dialog is
                                    // dismissed, so the copied link is handled after the ad.
                                    fullscreenAdFragment.onDismissAction = {
                                        checkClipboard()
                                    }
                                    fullscreenAdFragment.show(
                                        supportFragmentManager,
                                        "FullscreenAdDialogFragment"
                                    )
                                } catch (e: Exception) {
                                    // If showing the dialog throws, the error is printed and this
                                    // resume ends without a clipboard check.
                                    e.printStackTrace()
                                }
                            }
                    } else {
                        checkClipboard()
                    }
                }
            }
        } else {
            checkClipboard()
        }
    }
}
