/*
 * Takes a pasted Facebook or Instagram link, asks the activity-scoped HomeViewModel to extract its
 * video URLs, and offers them in a DownloadOptionBottomSheet. processPastedLink checks the link,
 * swaps the buttons for a progress bar and hands off to one of the two extract methods. Their
 * success and failure callbacks restore the buttons and then either show the sheet or report the
 * error. The sheet's choice is stored in fields that startDownloadFile reads, so the same download
 * can run again after a storage-permission grant. The copied-link card follows the view model's
 * copiedLink LiveData, and native ads load on each resume of the view lifecycle.
 */
package com.drasavik.facebook.ui.pasteLink

import android.Manifest
import android.animation.Animator
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.FixedTextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.galrolio.lib_power_video_playuer.PowerVideoPlayerActivity
import com.drasavik.facebook.downloadoption.DownloadOptionBottomSheet
import com.drasavik.facebook.ads.support.CoroutineFragment
import com.drasavik.facebook.nativead.NativeAds
import com.drasavik.facebook.ui.home.HomeActivity
import com.drasavik.facebook.ui.home.HomeException
import com.drasavik.facebook.ui.home.HomeViewModel
import com.drasavik.facebook.util.hideKeyboard
import com.drasavik.facebook.util.isFreeAccount
import com.drasavik.facebook.util.toast
import com.drasavik.facebook.utils.UrlUtils
import com.drasavik.fb.hd.nologin.R
import java.net.MalformedURLException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ViewModelOwner
import org.koin.androidx.viewmodel.ext.android.getViewModel
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions
import timber.log.Timber

class PasteLinkFragment : CoroutineFragment(), LifecycleObserver {
    /**
     * Lazy, so it is resolved on first use. Its owner is the host activity's ViewModelStore, so
     * the same HomeViewModel instance is shared with the activity, and the cast throws if the
     * activity is not a ViewModelStoreOwner.
     */
    private val viewModel by lazy {
        getViewModel<HomeViewModel>(owner = { ViewModelOwner.from(activity as ViewModelStoreOwner) })
    }

    /**
     * Assigned in onCreate only when an activity is attached; extractFacebookVideo reads the
     * stored cookie from it.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Assigned in onActivityCreated; every analytics event below depends on that having run.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * These fields carry the sheet's choice into startDownloadFile, which takes no arguments, so a
     * retry after the permission grant sees the same values.
     */
    private var currentVideoUrl = ""
    private var currentVideoTitle = ""
    private var currentPageUrl = ""
    private var isHd = false
    /**
     * Stays null until onActivityCreated; readClipboardText then returns an empty string.
     */
    private var clipboardManager: ClipboardManager? = null
    /**
     * The view argument is the button that started the request; processPastedLink hid it, and each
     * callback path shows it again together with the paste button, and hides the progress bar.
     */
    private fun extractFacebookVideo(view: View?) {
        val videoUrl = requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).text.toString()
        // The cookie is read from the key "cookie" and defaults to an empty string when nothing
        // has been saved.
        val cookie = sharedPreferences.getString("cookie", "")!!
        // The first lambda receives the extracted list and a video id; the second receives the
        // error and the URL. UI work inside them is posted with runOnUiThread, so nothing runs
        // when the fragment has no activity.
        viewModel.extractFacebookVideoDownloadUrl(videoUrl, cookie, { videoDownload, id ->
            firebaseAnalytics.logEvent("extract_video_successfully", null)
            // Cleared on success, so a Facebook download is started with an empty page URL.
            currentPageUrl = ""
            activity?.runOnUiThread {
                view?.visibility = View.VISIBLE
                this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                    View.GONE
                this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility =
                    View.VISIBLE

                // The sheet is skipped while the fragment is being removed.
                if (!isRemoving) {
                    val sheet = DownloadOptionBottomSheet()
                    // Entry 0 is treated as SD and supplies the cover, entry 1 as HD. With two
                    // entries, sdUrl = list[0].videoUrl and hdUrl = list[1].videoUrl; with one,
                    // only SD is offered; with none, neither is set.
                    if (videoDownload.isNotEmpty()) {
                        sheet.coverUrl = videoDownload[0].imageUrl
                        sheet.sdUrl = videoDownload[0].videoUrl
                    }
                    if (videoDownload.size > 1) {
                        sheet.hdUrl = videoDownload[1].videoUrl
                    }
                    // The text field is read again at callback time rather than reusing the value
                    // sent for extraction.
                    sheet.videoSource =
                        requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).text.toString()
                    sheet.videoId = id
                    // The chosen URL and HD flag are stored before startDownloadFile runs, because
                    // that method reads the fields and not its caller's arguments.
                    sheet.listener = object : DownloadOptionBottomSheet.DownloadOptionListener {
                        override fun onOptionSelected(videoUrl: String, isHd: Boolean) {
                            currentVideoUrl = videoUrl
                            this@PasteLinkFragment.isHd = isHd
                            startDownloadFile()
                        }
                    }
                    // The sheet passes a path or URL string, which opens the built-in player under
                    // the "VIDEO_PATH" extra.
                    sheet.onUrlChanged = {
                        val intent = Intent(activity, PowerVideoPlayerActivity::class.java)
                        intent.putExtra("VIDEO_PATH", it)
                        startActivity(intent)
                    }
                    sheet.show(parentFragmentManager, "DownloadOptionsFragment")
                }
            }
        }, { e, videoUrl ->
            e.printStackTrace()
            // A malformed link is toasted and the buttons come back; it is not logged to analytics.
            if (e is MalformedURLException) {
                toast("URL is invalid! Please try again!")
                view?.visibility = View.VISIBLE
                this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility = View.VISIBLE
            } else {
                // The failure event always carries the message; the URL is added only when the
                // fragment is no longer added.
                activity?.runOnUiThread {
                    if (!isAdded) {
                        firebaseAnalytics.logEvent(
                            "extract_video_failed",
                            bundleOf("reason" to e.message, "videoUrl" to videoUrl)
                        )
                    } else {
                        firebaseAnalytics.logEvent(
                            "extract_video_failed",
                            bundleOf("reason" to e.message)
                        )
                    }
                    view?.visibility = View.VISIBLE

                    this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility =
                        View.VISIBLE
                    // A HomeException leads to the login prompt; every other error shows the
                    // not-found toast.
                    if (e is HomeException) {
                        showLoginDialog()
                    } else {
                        toast(R.string.video_not_found)
                    }
                }
            }
        })
    }

    /**
     * Follows the same flow as extractFacebookVideo, but no cookie is sent and the result is a
     * single item. So only cover and SD are set; hdUrl, videoSource and videoId stay unset, and no
     * success event is logged.
     */
    private fun extractInstagramVideo(view: View?) {
        val videoUrl = requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).text.toString()

        viewModel.extractInstagramVideoDownloadUrl(videoUrl,
            {
                activity?.runOnUiThread {
                    view?.visibility = View.VISIBLE
                    this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                        View.GONE
                    this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility =
                        View.VISIBLE
                    if (!isRemoving) {
                        val sheet = DownloadOptionBottomSheet()
                        sheet.coverUrl = it.imageUrl
                        sheet.sdUrl = it.videoUrl
                        sheet.listener = object : DownloadOptionBottomSheet.DownloadOptionListener {
                            override fun onOptionSelected(videoUrl: String, isHd: Boolean) {
                                currentVideoUrl = videoUrl
                                this@PasteLinkFragment.isHd = isHd
                                startDownloadFile()
                            }
                        }
                        sheet.onUrlChanged = {
                            val intent = Intent(activity, PowerVideoPlayerActivity::class.java)
                            intent.putExtra("VIDEO_PATH", it)
                            startActivity(intent)
                        }
                        sheet.show(parentFragmentManager, "DownloadOptionsFragment")
                    }
                }
            },
            { e, videoUrl ->
                e.printStackTrace()
                if (e is MalformedURLException) {
                    toast("URL is invalid! Please try again!")
                    view?.visibility = View.VISIBLE
                    this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility = View.VISIBLE
                } else {
                    activity?.runOnUiThread {
                        if (!isAdded) {
                            firebaseAnalytics.logEvent(
                                "extract_video_failed",
                                bundleOf("reason" to e.message, "videoUrl" to videoUrl)
                            )
                        } else {
                            firebaseAnalytics.logEvent(
                                "extract_video_failed",
                                bundleOf("reason" to e.message)
                            )
                        }
                        view?.visibility = View.VISIBLE

                        this@PasteLinkFragment.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                            View.GONE
                        this@PasteLinkFragment.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility =
                            View.VISIBLE
                        if (e is HomeException) {
                            showLoginDialog()
                        } else {
                            toast(R.string.video_not_found)
                        }
                    }
                }
            }
        )
    }

    /**
     * A link that neither UrlUtils check accepts gets a toast and an error on the input layout,
     * and the method returns before any UI change or request. An accepted link clears that error
     * by setting it to an empty string.
     */
    private fun processPastedLink(
        view: View?,
        videoUrl: String
    ) {
        if (UrlUtils.isFacebookUrl(videoUrl) || UrlUtils.isInstagramUrl(videoUrl)) {
            this.view?.findViewById<TextInputLayout>(R.id.textInputLayout)?.error = ""
        } else {
            activity?.toast(R.string.video_url_is_not_valid)
            this.view?.findViewById<TextInputLayout>(R.id.textInputLayout)?.error =
                getString(R.string.video_url_is_not_valid)
            return
        }
        firebaseAnalytics.logEvent("action_get_video_link_from_tab2", null)
        // Hides the trigger and the clipboard button and shows the progress bar; each extraction
        // callback reverses this.
        view?.visibility = View.INVISIBLE
        this.view?.findViewById<MaterialButton>(R.id.btnPasteLink)?.visibility =
            View.INVISIBLE
        this.view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
        hideKeyboard()
        // Hides the copied-link card in case it is showing.
        animateCardOut()
        // The Facebook check runs first, so a link matching both checks goes to the Facebook path.
        if (UrlUtils.isFacebookUrl(videoUrl)) {
            extractFacebookVideo(view)
        } else if (UrlUtils.isInstagramUrl(videoUrl)) {
            extractInstagramVideo(view)
        }
    }

    /**
     * The card starts transparent and 100 pixels lower, waits 300 ms, then slides up and fades in
     * over 500 ms with an overshoot.
     */
    private fun animateCardIn() {
        requireView().findViewById<CardView>(R.id.cardPasteLink).visibility = View.VISIBLE
        requireView().findViewById<CardView>(R.id.cardPasteLink).alpha = 0.0f
        requireView().findViewById<CardView>(R.id.cardPasteLink).translationY = 100f
        requireView().findViewById<CardView>(R.id.cardPasteLink).animate().translationY(0f)
            .alpha(1f).setDuration(500).setStartDelay(300).setInterpolator(
            OvershootInterpolator()
        ).start()
    }

    /**
     * The reverse of animateCardIn, without the start delay.
     */
    private fun animateCardOut() {
        requireView().findViewById<CardView>(R.id.cardPasteLink).animate().translationY(100.0f)
            .alpha(0.0f).setDuration(500)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    // GONE is set only if the view still exists, because requireView throws once
                    // the fragment's view has been destroyed before the 500 ms animation ends.
                    if (view?.findViewById<CardView>(R.id.cardPasteLink) != null) {
                        requireView().findViewById<CardView>(R.id.cardPasteLink).visibility = View.GONE
                    }
                }

                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
            }).start()
    }

    /**
     * Runs in the view lifecycle's scope, so the 1500 ms wait and the load are cancelled when the
     * view is destroyed. Only free accounts get an ad. Because this runs on every resume, each
     * resume starts another load.
     */
    private fun loadNativeAd() {
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            delay(1500)
            if (this@PasteLinkFragment.isFreeAccount()) {
                NativeAds.loader.loadAd(
                    requireActivity(), view?.findViewById<FrameLayout>(R.id.nativeAdContainer), cardElevation = 0f
                )
            }
        }
    }

    /**
     * Opens the Facebook app by its package name. A null launch intent means no launchable
     * activity exists for that package, and a dialog offers the store page instead.
     */
    private fun launchFacebook() {
        activity?.let { activity ->
            val pkg = "com.facebook.katana"
            val launchIntent =
                activity.packageManager.getLaunchIntentForPackage(pkg)
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(launchIntent)
            } else {
                MaterialDialog(activity).apply {
                    title(text = "")
                    message(R.string.install_facebook)
                    positiveButton(R.string.install)
                    negativeButton(R.string.cancel)
                    positiveButton {
                        // Not installed: open the store page instead
                        val storeIntent =
                            Intent(Intent.ACTION_VIEW)
                        storeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The market scheme is opened by an installed store app for the given
                        // package id.
                        storeIntent.data = Uri.parse("market://details?id=$pkg")
                        startActivity(storeIntent)
                    }
                    show()
                }
            }
        }
    }

    /**
     * setCompoundDrawables uses the drawable's bounds as they are, so the bounds are set to its
     * intrinsic size first. The icon goes in the end (right) slot.
     */
    private fun setClearIcon(editText: EditText) {
        activity?.let {
            val clearImg = ContextCompat.getDrawable(it, R.drawable.ic_round_clear)
            clearImg?.setBounds(
                0,
                0,
                clearImg.intrinsicWidth,
                clearImg.intrinsicHeight
            )
            editText.setCompoundDrawables(null, null, clearImg, null)
        }
    }

    /**
     * Returns the text of the first clip item only. Null manager, no clip, no items, or null or
     * empty text all give an empty string.
     */
    private fun readClipboardText(): String {
        val clipData = clipboardManager?.primaryClip
        if (clipData != null && clipData.itemCount > 0) {
            val clipItem = clipData.getItemAt(0)
            if (clipItem != null && !clipItem.text.isNullOrEmpty()) {
                return clipItem.text.toString()
            }
        }
        return ""
    }

    private fun showLoginDialog() {
        // Returns without a dialog when the fragment is not attached.
        val context = context ?: return
        MaterialDialog(context).apply {
            title(R.string.login_required_title)
            message(R.string.login_require_desc)
            positiveButton(R.string.login)
            negativeButton(R.string.cancel)
            // Casts the activity to HomeActivity and loads the mobile Facebook home page there.
            positiveButton {
                (activity as HomeActivity).loadVideoUrl("https://m.facebook.com/")
            }
        }.show()
    }

    /**
     * Only the how-to-use item is handled. For free accounts, with the remote config flag
     * "show_native_ads" true, an ad is placed inside the dialog's custom view. The method still
     * returns super's result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_how_to_use) {
            val activity = requireActivity()
            val dialog = MaterialDialog(activity).apply {
                title(R.string.how_to_use)
                customView(R.layout.layout_how_to_use_paste_link, scrollable = true)
                positiveButton(text = "OK")
            }
            val dialogView = dialog.getCustomView()
            if (isFreeAccount()
                && FirebaseRemoteConfig.getInstance().getBoolean(
                    "show_native_ads"
                )
            ) {
                NativeAds.loader.loadAd(requireActivity(), dialogView.findViewById<FrameLayout>(R.id.nativeAdContainer))
            }
            dialog.show()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setClearIcon(requireView().findViewById(R.id.tfLink))
        val tfInputLayout = requireView().findViewById<TextInputLayout>(R.id.textInputLayout)
        tfInputLayout.hint = getString(R.string.paste_your_link_here)

        val btnGetVideo = requireView().findViewById<Button>(R.id.btnGetVideoLink)
        // The clicked button is passed as the view to hide during extraction.
        btnGetVideo.setOnClickListener {
            val videoUrl = requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).text.toString()
            processPastedLink(it, videoUrl)
        }
        // Observation starts after a 1000 ms delay in the scope from CoroutineFragment. Null or
        // empty links are ignored; any other value fills the card's text and animates it in.
        scope.launch {
            delay(1000)
            viewModel.copiedLink.observe(viewLifecycleOwner, { link: String? ->
                if (!link.isNullOrEmpty()) {
                    requireView().findViewById<TextView>(R.id.tvLinkCopied).text = link
                    animateCardIn()
                }
            })
        }

        requireView().findViewById<ImageButton>(R.id.btnClose).setOnClickListener { animateCardOut() }

        // Puts the card's copied link into the field and processes it, with btnGetVideoLink as the
        // button to hide and restore, then hides the card.
        requireView().findViewById<MaterialButton>(R.id.btnPaste).setOnClickListener {
            requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).setText(viewModel.copiedLink.value)
            processPastedLink(requireView().findViewById(R.id.btnGetVideoLink), viewModel.copiedLink.value!!)
            animateCardOut()
        }

        // Pastes straight from the clipboard. An empty clipboard gives an empty link, which fails
        // validation and shows the invalid-URL toast.
        requireView().findViewById<MaterialButton>(R.id.btnPasteLink).setOnClickListener {
            val link = readClipboardText()
            requireView().findViewById<FixedTextInputEditText>(R.id.tfLink).setText(link)
            processPastedLink(requireView().findViewById(R.id.btnGetVideoLink), link)
        }

        requireView().findViewById<FloatingActionButton>(R.id.btnOpenFacebook)
            .setOnClickListener { launchFacebook() }
    }

    /**
     * The preferences are opened here, before any view exists, so they are ready for
     * extractFacebookVideo.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            sharedPreferences =
                it.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
        }
    }

    /**
     * Analytics and the clipboard manager are set up here. setHasOptionsMenu enables
     * onCreateOptionsMenu and onOptionsItemSelected for this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            firebaseAnalytics = FirebaseAnalytics.getInstance(it)
            clipboardManager = it.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        }
        setHasOptionsMenu(true)
    }

    /**
     * Registered on the view lifecycle, so this follows the view's pauses; it only logs the state.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPauseEvent() {
        Timber.d("onPauseEvent: ${viewLifecycleOwner.lifecycle.currentState}")
    }

    /**
     * Each resume of the view lifecycle schedules another native ad load.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResumeEvent() {
        Timber.d("onResumeEvent: ${viewLifecycleOwner.lifecycle.currentState}")
        loadNativeAd()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_paste_link, menu)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The observer is added to the view lifecycle, which already exists when onCreateView
        // runs, and removed in onDestroyView. So each view instance has exactly one registration.
        viewLifecycleOwner.lifecycle.addObserver(this)
        return inflater.inflate(R.layout.fragment_paste_link, container, false)
    }

    /**
     * 1001 matches the request code below, so after a grant EasyPermissions calls this again with
     * the stored URL and HD flag.
     */
    @AfterPermissionGranted(1001)
    fun startDownloadFile() {
        // Does nothing when detached. Without both storage permissions it asks for them with an
        // empty rationale and code 1001, and the download waits for the grant callback.
        activity?.let {
            if (EasyPermissions.hasPermissions(
                    requireActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            ) {
                // Uses the stored fields; currentPageUrl is empty after a Facebook success.
                viewModel.startDownload(
                    it,
                    currentVideoUrl,
                    currentVideoTitle,
                    currentPageUrl,
                    this.isHd
                )

                // The toast appears once startDownload has returned, not when the file is
                // finished.
                activity?.toast(R.string.start_downloading)
            } else {
                EasyPermissions.requestPermissions(
                    this,
                    "",
                    1001,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            }
        }
    }

    override fun onDestroyView() {
        // Removed before super so that this view instance's lifecycle no longer calls back into
        // the fragment.
        viewLifecycleOwner.lifecycle.removeObserver(this)
        super.onDestroyView()
    }
}
