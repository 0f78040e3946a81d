/*
 * A bottom sheet shown on exit. For free accounts, when NativeAdManager already holds an ad, it
 * binds that ad into the sheet and then wires the exit button. onCreateView inflates the layout
 * and onViewCreated fills it. A coroutine scope tied to job expands the sheet again once the ad is
 * added, and onDestroy cancels that scope. Callers set dismissCallback before showing the sheet.
 */
package com.drasavik.facebook.downloadoption

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.drasavik.facebook.NativeAdManager
import com.drasavik.facebook.ResourceIds
import com.drasavik.facebook.util.isFreeAccount
import com.drasavik.facebook.nativead.NativeAds
import com.drasavik.fb.hd.nologin.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ExitAppDialogFragment: BaseBottomSheetDialogFragment() {
    private val job = Job()
    /**
     * Uses the Main dispatcher so the delayed expand touches views on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * Defaults to a no-op, so a tap on exit without a callback only closes the sheet.
     */
    var dismissCallback: () -> Unit = {}
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_exit_app, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if(isFreeAccount()) {
            // If there is no ad, or the fragment is detached, the whole ad block is skipped.
            if (NativeAdManager.getInstance().evenAds.value != null && activity != null){

                val adView = LayoutInflater.from(context)
                    .inflate(R.layout.unified_native_advanced_ad, null) as CardView
                adView.cardElevation = 0f

                val adViewMain = adView.findViewById<UnifiedNativeAdView>(R.id.unified_adview)
                NativeAds.loader.bindAdView(NativeAdManager.getInstance().evenAds.value!!, adViewMain)
                // The container is cleared first so that a repeated onViewCreated does not stack a
                // second ad view.
                requireView().findViewById<FrameLayout>(ResourceIds.native_ad_container).removeAllViews()
                requireView().findViewById<FrameLayout>(ResourceIds.native_ad_container).addView(adView)

                // Give the ad time to lay out, then open the sheet
                scope.launch {
                    delay(500)
                    // ExitBottomSheetDialog expands in onStart, before the ad adds height, so
                    // expanding again fits the taller content.
                    dialog?.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.let { bottomSheet ->
                        BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }
            }
        }
        requireView().findViewById<Button>(ResourceIds.btnExit).setOnClickListener {
            // dismiss runs before the callback, so the callback sees the sheet already closing.
            this.dismiss()
            dismissCallback()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
    override fun onDestroy() {
        // Cancelling job stops a pending expand that has not run yet.
        job.cancel()
        super.onDestroy()
    }
}
