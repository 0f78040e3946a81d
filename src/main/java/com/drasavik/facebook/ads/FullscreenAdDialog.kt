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
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.firebase.analytics.FirebaseAnalytics
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.nativead.NativeAds
import com.drasavik.fb.hd.nologin.R

class FullscreenAdDialog : DialogFragment() {
    /**
     * Runs on every dismissal, whether from the close button or the timer; the default does
     * nothing.
     */
    var onDismissAction: (() -> Unit) = {}
    private lateinit var countDownTimer: CountDownTimer
    private var prefs: SharedPreferences? = null
    override fun J0() {
        super.J0()
        val dialog = this.L1()
        if (dialog != null) {
            // The !! throws if the dialog has no window; otherwise the window fills the screen in
            // both dimensions.
            dialog.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        q.a.a.b("onViewCreated")
        prefs?.apply {
            val editor = edit()
            // Skipped while prefs is still null, since it is only assigned in g0; the value is
            // wall-clock milliseconds since the epoch.
            editor.putLong("last_time_interstitial_opened", System.currentTimeMillis())
            editor.apply()
        }
        NativeAds.bindAdView(
            NativeAdManager.getInstance().interstitialAd().d() as UnifiedNativeAd?,
            view.findViewById<UnifiedNativeAdView>(ResourceIds.unified_adview)
        )
        // Closes the dialog automatically after three seconds
        countDownTimer = object : CountDownTimer(3000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 2600 ms left shows as "2s". requireView() throws
                // when no view is attached, which is why t0 cancels the timer.
                requireView().findViewById<TextView>(ResourceIds.tv_auto_close).text = "${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                if (!X()) {
                    J1()
                }
            }
        }.start()
        view.findViewById<ImageButton>(ResourceIds.btnClose).setOnClickListener {
            J1()
        }
    }

    override fun g0(savedInstanceState: Bundle?) {
        super.g0(savedInstanceState)
        // Same file name as BillingActivity uses, so both share one preferences store. The !!
        // throws if p() is null here.
        prefs = p()!!.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
    }

    override fun m0(savedInstanceState: Bundle?) {
        super.m0(savedInstanceState)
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
        q.a.a.b("onCreateView")

        val v = inflater.inflate(R.layout.activity_fullscreen_banner_ad, container, false)
        // The screen is only logged when p() is non-null, because FirebaseAnalytics needs it as a
        // Context.
        if (p() != null) {
            FirebaseAnalytics.getInstance(p()!!).setCurrentScreen(
                p()!!, "FullscreenAdDialog", null
            )
        }
        return v
    }

    override fun t0() {
        // Assumes onViewCreated already ran; the lateinit timer throws if it was never assigned.
        countDownTimer.cancel()
        super.t0()
    }
}
