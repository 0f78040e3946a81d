/*
 * Shows a bottom sheet that offers SD and HD download choices for one video, with a cover image
 * and an optional native ad. The host sets the public URL, id and callback fields before the sheet
 * is shown; onViewCreated reads them to build the UI. An HD URL that is not preset is scraped from
 * a watch page with an async OkHttp call, and HdUrlCallback writes hdUrl and updates the buttons.
 * Each button's label gets a file size from a separate header request run in the main-thread
 * coroutine scope. onDestroy cancels both the coroutines and the in-flight HTTP calls.
 */
package com.drasavik.facebook.downloadoption

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.widget.NestedScrollView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.GlideHelper
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.nativead.HtmlUtils
import com.drasavik.facebook.nativead.NativeAds
import com.drasavik.facebook.nativead.formatFileSize
import com.drasavik.facebook.util.isFreeAccount
import com.drasavik.facebook.utils.UrlUtils
import com.drasavik.fb.hd.nologin.R
import java.io.IOException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * Its fields must be assigned before the view is created, because onViewCreated reads them once to
 * decide which buttons to show and which requests to start.
 */
class DownloadOptionBottomSheet : BaseBottomSheetDialogFragment() {

    /**
     * Tells the host which URL the user chose to download and whether it is the HD one.
     */
    interface DownloadOptionListener {
        fun onOptionSelected(url: String, isHd: Boolean)
    }

    /**
     * When null, SD still dismisses the sheet, but HD clicks do nothing.
     */
    var listener: DownloadOptionListener? = null
    /**
     * Called with hdUrl when it is non-empty, otherwise with sdUrl, when the cover or play icon is
     * tapped.
     */
    var onUrlChanged: (String) -> Unit = {}
    /**
     * Used only as the Glide load source for the cover image.
     */
    var coverUrl: String? = ""
    var sdUrl: String = ""
    /**
     * An empty value at view creation starts the HD lookup; HdUrlCallback overwrites it with the
     * scraped URL.
     */
    var hdUrl: String = ""
    /**
     * Needed to build the watch page URL; when empty, the HD lookup disables the HD button
     * instead.
     */
    var videoId: String = ""

    /**
     * Assigned in onViewCreated from the host activity, and read later for the cookie and the
     * last-quality flag.
     */
    private lateinit var sharedPreferences: SharedPreferences

    /**
     * Shown in tvQuality by updateQualityButton; nothing in this class assigns either text a
     * non-empty value.
     */
    private var hdQualityText = ""
    private var sdQualityText = ""

    /**
     * A SupervisorJob keeps one failed size request from cancelling the others in the scope.
     */
    private val job: CompletableJob = SupervisorJob()
    /**
     * Launched coroutines run on the main thread and switch to IO only for the network call.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * One client serves both the size requests and the HD page request, so onDestroy can cancel
     * both through its dispatcher.
     */
    private val httpClient: OkHttpClient

    var videoSource: String = ""

    init {
        httpClient = OkHttpClient().newBuilder().apply {
            followRedirects(true)
            followSslRedirects(true)
            retryOnConnectionFailure(true)
        }.build()
    }

    /**
     * Sets the button's label to the quality, the download string and the formatted size, e.g. "SD
     * Download\n(size)"; a failed request leaves the label unchanged.
     */
    private fun fetchContentLength(url: String, button: MaterialButton) {
        scope.launch {
            // A null result (any exception) or a non-2xx status skips the label update.
            performHttpConnection(url)?.let { resp ->
                if (resp.isSuccessful) {
                    // Falls back to 0 when the header is missing or not a number
                    val contentLength = try {
                        resp.header("content-length")?.toInt()!!
                    } catch (e: Exception) {
                        0
                    }
                    // The button is compared against a fresh lookup, so a label is set only while
                    // the view still exists and holds this button.
                    if (button == view?.findViewById<MaterialButton>(ResourceIds.btnSD)) {
                        view?.findViewById<MaterialButton>(ResourceIds.btnSD)?.text =
                            "SD ${context?.getString(R.string.download)}\n(${formatFileSize(contentLength.toLong())})"
                    } else if (button == view?.findViewById<MaterialButton>(ResourceIds.btnHD)) {
                        view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.text =
                            "HD ${context?.getString(R.string.download)}\n(${formatFileSize(contentLength.toLong())})"
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher and returns null on any exception, so callers simply skip the size
     * label. Only the headers are read, so the response is closed here, off the main thread.
     */
    private suspend fun performHttpConnection(url: String): Response? {
        return withContext(Dispatchers.IO) {
            Timber.d("Getting response: -> $url")
            var response: Response? = null
            try {
                val request = Request.Builder()
                    .url(url)
                    .header("User-Agent", USER_AGENT)
                    .build()
                // execute blocks, which is why this runs under Dispatchers.IO.
                response = httpClient.newCall(request).execute()
                // Closing after reading nothing still leaves the status and headers usable by the
                // caller.
                response.close()
            } catch (e: Exception) {
            }
            // Stays null when building or executing the request throws.
            response
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Cover image
        GlideHelper.withActivity(requireActivity())
            .load(coverUrl)
            .into(requireView().findViewById(ResourceIds.ivVideoCover))

        // The later SharedPreferences reads assume this assignment succeeded, which needs the
        // sheet to be attached to an activity.
        activity?.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)?.let {
            sharedPreferences = it
        }
        // The ad loads only when isFreeAccount() is true and the remote config flag
        // show_native_ads is on.
        if (isFreeAccount() && FirebaseRemoteConfig.getInstance().getBoolean("show_native_ads")) {
            NativeAds.loader.loadAd(
                requireActivity(),
                requireView().findViewById(ResourceIds.native_ad_container),
                {
                    // The ad callback may run after the dialog is gone, so the sheet is expanded
                    // and scrolled only while the dialog exists.
                    if (dialog != null) {
                        dialog!!.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                            val behavior = BottomSheetBehavior.from(bottomSheet)
                            behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        }
                        // Posting delays the scroll until the next layout pass, so fullScroll sees
                        // the height of the newly added ad.
                        getView()?.findViewById<NestedScrollView>(ResourceIds.nestedScrollView)?.post {
                            getView()?.findViewById<NestedScrollView>(ResourceIds.nestedScrollView)?.fullScroll(View.FOCUS_DOWN)
                        }
                    }
                },
                false,
                0.0f
            )
        }

        requireView().findViewById<ImageButton>(ResourceIds.btnClose)?.setOnClickListener {
            dismiss()
        }

        // Select SD by default
        updateQualityButton(requireView().findViewById(ResourceIds.btnSD), true)
        updateQualityButton(requireView().findViewById(ResourceIds.btnHD), false)

        // Hide quality text view
        requireView().findViewById<TextView?>(ResourceIds.tvQuality)?.visibility = View.GONE

        // HD is offered when videoSource is a valid URL or a video id is known; otherwise the HD
        // button is hidden.
        if (UrlUtils.isUrlValid(videoSource) || videoId.isNotEmpty()) {
            requireView().findViewById<Button?>(ResourceIds.btnHD)?.visibility = View.VISIBLE
            // With no preset HD URL the page is scraped; with one, the button is enabled at once
            // and only the size is fetched.
            if (hdUrl.isEmpty()) {
                loadHdVideoUrl()
            } else {
                requireView().findViewById<Button?>(ResourceIds.btnHD)?.text = "HD ${context?.getString(R.string.download)}"
                requireView().findViewById<Button?>(ResourceIds.btnHD)?.isEnabled = true
                requireView().findViewById<ProgressBar?>(ResourceIds.hdLoadingProgress)?.visibility = View.GONE

                fetchContentLength(hdUrl, requireView().findViewById(ResourceIds.btnHD))
            }
        } else {
            requireView().findViewById<Button?>(ResourceIds.btnHD)?.visibility = View.GONE
        }

        // The SD size is fetched in every case, even when sdUrl is empty; a failed request just
        // leaves the label.
        fetchContentLength(sdUrl, requireView().findViewById(ResourceIds.btnSD))

        requireView().findViewById<ImageView?>(ResourceIds.ivVideoCover)?.setOnClickListener {
            if (TextUtils.isEmpty(hdUrl)) {
                onUrlChanged.invoke(sdUrl)
            } else {
                onUrlChanged.invoke(hdUrl)
            }
        }

        requireView().findViewById<ImageView?>(ResourceIds.ivActionPlay)?.setOnClickListener {
            if (TextUtils.isEmpty(hdUrl)) {
                onUrlChanged.invoke(sdUrl)
            } else {
                onUrlChanged.invoke(hdUrl)
            }
        }

        // SD always dismisses the sheet, even if no listener is set.
        requireView().findViewById<Button?>(ResourceIds.btnSD)?.setOnClickListener {
            listener?.onOptionSelected(sdUrl, false)
            dismiss()
        }
        // HD acts only when both a listener and a non-empty hdUrl exist, so a click while loading
        // or after a failed lookup is ignored.
        requireView().findViewById<Button?>(ResourceIds.btnHD)?.setOnClickListener {
            listener?.let {
                if (hdUrl.isNotEmpty()) {
                    it.onOptionSelected(hdUrl, true)
                    dismiss()
                }
            }
        }
    }

    /**
     * Sets the button's selected state and shows the matching quality text; any other button
     * changes only its selected state.
     */
    fun updateQualityButton(button: MaterialButton, isHighlighted: Boolean) {
        button.isSelected = isHighlighted

        if (button == view?.findViewById<MaterialButton>(ResourceIds.btnSD)) {
            requireView().findViewById<TextView>(ResourceIds.tvQuality).text = sdQualityText
        } else if (button == view?.findViewById<MaterialButton>(ResourceIds.btnHD)) {
            requireView().findViewById<TextView>(ResourceIds.tvQuality).text = hdQualityText
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_bottom_sheet_download_option, container, false)
    }

    /**
     * Cancelling the job stops pending size coroutines, and cancelAll aborts in-flight calls;
     * HdUrlCallback checks isCanceled so it does not touch a destroyed view.
     */
    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
        httpClient.dispatcher.cancelAll()
    }

    /**
     * Sets the HD button to a loading state and enqueues the page request; HdUrlCallback finishes
     * the UI update on the UI thread.
     */
    private fun loadHdVideoUrl() {
        // With no id there is nothing to fetch, so the button is disabled and the spinner hidden.
        if (videoId.isEmpty()) {
            requireView().findViewById<MaterialButton?>(ResourceIds.btnHD)?.isEnabled = false
            requireView().findViewById<ProgressBar?>(ResourceIds.hdLoadingProgress)?.visibility = View.GONE
            return
        }

        // Update UI to show loading state
        requireView().findViewById<MaterialButton?>(ResourceIds.btnHD)?.text = getString(R.string.hd_loading)

        // The icon is cleared during loading and set back only once a valid HD URL is found.
        requireView().findViewById<MaterialButton?>(ResourceIds.btnHD)?.icon = null


        val url = "https://www.facebook.com/watch/?v=$videoId"
        Timber.d("Getting video HD... $url")
        // The stored cookie is sent so the page is requested as the signed-in user; with none
        // stored, an empty Cookie header is sent.
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", USER_AGENT)
            .header("Cookie", sharedPreferences.getString("cookie", "")!!)
            .build()

        // enqueue runs the call on OkHttp's own threads, so both callback methods must post UI
        // work back to the main thread.
        httpClient.newCall(request).enqueue(HdUrlCallback(url))
    }

    /**
     * Inner, so it can read and write the fragment's view, hdUrl and sharedPreferences from
     * OkHttp's thread.
     */
    private inner class HdUrlCallback(
        private val url: String
    ) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // A call cancelled by onDestroy is not reported as a failure.
            if (call.isCanceled()) return
            activity?.let { hostActivity ->
                hostActivity.runOnUiThread {
                    // The run block executes only while both buttons are still in the view, so
                    // nothing happens after the view is gone.
                    view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.takeIf {
                        view?.findViewById<MaterialButton>(ResourceIds.btnSD) != null
                    }?.run {
                        isEnabled = false
                        text = getString(R.string.hd_not_found)
                        view?.findViewById<ProgressBar>(ResourceIds.hdLoadingProgress)?.visibility = View.GONE
                        // Display error toast
                        Toast.makeText(
                            hostActivity,
                            R.string.hd_video_not_found,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Runs outside the UI-thread block, so the failure is logged even when the view is
                // gone.
                FirebaseAnalytics.getInstance(hostActivity).logEvent(
                    "get_video_HD_failed",
                    bundleOf("cause" to "Http is failed", "url" to url)
                )
            }
            Timber.d("getVideoHDDownloadUrl onFailure: ${e.message}")
        }

        override fun onResponse(call: Call, response: Response) {
            // Also checked here because the body may finish arriving after onDestroy cancelled the
            // call.
            if (call.isCanceled()) return

            if (response.isSuccessful) {
                // string() reads the whole body and closes the response.
                val html = response.body?.string()

                // A page without the hd_src marker is treated as no HD available, disabling the
                // button as in onFailure.
                if (html.isNullOrEmpty() || !html.contains("hd_src")) {
                    activity?.let { hostActivity ->
                        hostActivity.runOnUiThread {
                            view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.takeIf {
                                view?.findViewById<MaterialButton>(ResourceIds.btnSD) != null
                            }?.run {
                                isEnabled = false
                                text = getString(R.string.hd_not_found)
                                view?.findViewById<ProgressBar>(ResourceIds.hdLoadingProgress)?.visibility = View.GONE
                                // Display error toast
                                Toast.makeText(
                                    hostActivity,
                                    R.string.hd_video_not_found,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        FirebaseAnalytics.getInstance(hostActivity).logEvent(
                            "get_video_HD_failed",
                            bundleOf("cause" to "HTML is null or hd_src not found", "url" to url)
                        )
                    }
                    return
                }

                // Take the text between "hd_src" and "sd_src" and unescape it
                val hdVideoDownloadUrl = html.substringAfter("hd_src", "").substringBefore("sd_src", "")
                    .replace("\\\\/", "/")
                    .replace("\\/", "/")
                    .replace("\\u0025", "%")
                    .replace("%3D", "=")
                    .replace("%26", "&")
                    .replace("%2B", "+")
                    .replace("%2F", "/")
                    .replace("%3F", "?")
                    .replace("%40", "@")

                hdUrl = HtmlUtils.unescapeHtml(
                    HtmlUtils.extractGroup(
                        hdVideoDownloadUrl,
                        "(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?",
                        0
                    )
                )
                Timber.d("HD Src \"hd_src\": $hdUrl")
                Timber.d("SD Src sdVideoDownloadUrl: $sdUrl")
                activity?.let { hostActivity ->
                    hostActivity.runOnUiThread {
                        view?.findViewById<ProgressBar>(ResourceIds.hdLoadingProgress)?.visibility = View.GONE
                        // hdUrl is already set even if the view is gone; only the UI changes are
                        // skipped.
                        if (view?.findViewById<MaterialButton>(ResourceIds.btnHD) == null || view?.findViewById<MaterialButton>(ResourceIds.btnSD) == null) {
                            return@runOnUiThread
                        }
                        view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.text =
                            "HD ${context?.getString(R.string.download)}"
                        // Both an empty result and one URLUtil rejects count as not found.
                        if (!TextUtils.isEmpty(hdUrl) && URLUtil.isValidUrl(hdUrl)) {
                            // Restores the user's last choice: HD is preselected only if the
                            // stored flag says the previous download was HD.
                            if (sharedPreferences.getBoolean("last_download_times_is_HD", false)) {
                                updateQualityButton(requireView().findViewById(ResourceIds.btnSD), false)
                                updateQualityButton(requireView().findViewById(ResourceIds.btnHD), true)
                            }

                            // Enable the HD button if URL is valid
                            view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.isEnabled = true
                            view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.icon =
                                ContextCompat.getDrawable(requireContext(), R.drawable.ic_file_download_white_24dp)

                            fetchContentLength(hdUrl, requireView().findViewById(ResourceIds.btnHD))

                            FirebaseAnalytics.getInstance(hostActivity).logEvent("get_video_HD_success", null)
                        } else {
                            FirebaseAnalytics.getInstance(hostActivity).logEvent(
                                "get_video_HD_failed", bundleOf(
                                    Pair(
                                        "cause",
                                        "hdVideoDownloadUrl is empty"
                                    ), Pair("url", url)
                                )
                            )

                            // Falls back to SD selected and HD disabled, matching the default
                            // selection made in onViewCreated.
                            updateQualityButton(requireView().findViewById(ResourceIds.btnSD), true)
                            updateQualityButton(requireView().findViewById(ResourceIds.btnHD), false)

                            view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.isEnabled = false
                            view?.findViewById<MaterialButton>(ResourceIds.btnHD)?.text = getString(R.string.hd_not_found)

                            // Display error toast
                            Toast.makeText(
                                hostActivity,
                                R.string.hd_video_not_found,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            } else {
                // An error status is a failed request: HD is disabled as on a network failure.
                response.close()
                // Reuses onFailure for a non-2xx status; the response is closed first because its
                // body is never read.
                onFailure(call, IOException("HTTP ${response.code}"))
            }
        }
    }

    companion object {
        /**
         * Sent on every request, so the page and file hosts see a desktop browser.
         */
        private const val USER_AGENT =
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.109 Safari/537.36"
    }
}
