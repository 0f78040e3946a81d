package com.drasavik.facebook.ads

import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.nativead.NativeAds
import com.drasavik.fb.hd.nologin.R
import timber.log.Timber

class FullscreenAdDialog : DialogFragment() {
    /**
     * Runs on every dismissal, whether from the close button or the timer; the default does
     * nothing.
     */
    var onDismissAction: (() -> Unit) = {}
    private lateinit var countDownTimer: CountDownTimer
    private var prefs: SharedPreferences? = null
    override fun onStart() {
        super.onStart()
        val dialog = this.dialog
        if (dialog != null) {
            // The !! throws if the dialog has no window; otherwise the window fills the screen in
            // both dimensions.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Timber.d("onViewCreated")
        prefs?.apply {
            val editor = edit()
            // Skipped while prefs is still null, since it is only assigned in onActivityCreated; the value is
            // wall-clock milliseconds since the epoch.
            editor.putLong("last_time_interstitial_opened", System.currentTimeMillis())
            editor.apply()
        }
        NativeAds.loader.bindAdView(
            NativeAdManager.getInstance().oddAds.value,
            view.findViewById<UnifiedNativeAdView>(ResourceIds.unified_adview)
        )
        // Closes the dialog automatically after three seconds
        countDownTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2600 ms left shows as "2s". requireView() throws
                // when no view is attached, which is why onDestroyView cancels the timer.
                requireView().findViewById<TextView>(ResourceIds.tv_auto_close).text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                if (!isRemoving) {
                    dismiss()
                }
            }
        }.start()
        view.findViewById<ImageButton>(ResourceIds.btnClose).setOnClickListener {
            dismiss()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Same file name as BillingActivity uses, so both share one preferences store. The !!
        // throws if context is null here.
        prefs = context!!.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onDismiss(dialog: DialogInterface) {
        onDismissAction()
        super.onDismiss(dialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView")

        val v = inflater.inflate(R.layout.activity_fullscreen_banner_ad, container, false)
        // The screen is only logged when context is non-null, because FirebaseAnalytics needs it as a
        // Context.
        if (activity != null) {
            FirebaseAnalytics.getInstance(activity!!).setCurrentScreen(
                activity!!, "FullscreenAdDialog", null
            )
        }
        return v
    }

    override fun onDestroyView() {
        // Assumes onViewCreated already ran; the lateinit timer throws if it was never assigned.
        countDownTimer.cancel()
        super.onDestroyView()
    }
}
