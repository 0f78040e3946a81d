package com.drasavik.facebook.rating

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.drasavik.facebook.util.toast
import com.drasavik.fb.hd.nologin.R
import timber.log.Timber

/**
 * The class holds no instance state, and every function is in the companion object, so callers
 * invoke RateDialogs.showIfNeeded(context) directly.
 */
class RateDialogs {
    companion object {
        /**
         * Shows a single dialog whose Rate button opens the store listing, and returns true once
         * it is shown, which showIfNeeded passes back to its caller.
         */
        private fun showSimpleRateDialog(context: Context) : Boolean {
            val sharedPreferences = context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

            val dialog = MaterialDialog(context)
                    .title(R.string.do_you_love_using_this_app)
                    .message(R.string.rate_us_message)
                    .positiveButton(R.string.rate) {
                        try {
                            FirebaseAnalytics.getInstance(context).logEvent("rate_us", null)

                            val i = Intent(Intent.ACTION_VIEW)
                            i.data = Uri.parse("market://details?id=com.drasavik.fb.hd.nologin")
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the context
                            // is not an Activity.
                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(i)

                            // This line runs only if startActivity did not throw, so a device with
                            // no store app leaves "rated" unset and the user can be asked again.
                            sharedPreferences.edit {
                                putBoolean("rated", true)
                            }
                        } catch (e: ActivityNotFoundException) {
                            context.toast("Couldn't find PlayStore on your device")
                        }
                    }
                    .negativeButton(R.string.no_thanks)
                    .cancelable(false)
                    .cancelOnTouchOutside(false)

            dialog.show()

            return true
        }

        /**
         * Works in two steps: Yes opens a thank-you dialog that offers the store link, while No
         * closes the dialog and records nothing.
         */
        private fun showYesNoRateDialog(context: Context) : Boolean {
            val sharedPreferences = context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)

            val dialog = MaterialDialog(context)
                    .title(R.string.do_you_love_using_this_app)
                    .positiveButton(R.string.yes)
                    .negativeButton(R.string.no)
                    .cancelable(false)
                    .cancelOnTouchOutside(false)
            // The Yes handler builds and shows the second dialog only after the user taps Yes.
            dialog.positiveButton {
                val thankYouDialog = MaterialDialog(context)
                        .title(R.string.thank_you)
                        .message(R.string.thank_you_desc)
                        .positiveButton(R.string.rate) {
                            try {
                                FirebaseAnalytics.getInstance(context).logEvent("rate_us", null)

                                val i = Intent(Intent.ACTION_VIEW)
                                i.data = Uri.parse("market://details?id=com.drasavik.fb.hd.nologin")
                                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                context.startActivity(i)

                                // As in the simple dialog, the flag is written only after the
                                // store intent has started.
                                sharedPreferences.edit {
                                    putBoolean("rated", true)
                                }
                            } catch (e: ActivityNotFoundException) {
                                context.toast("Couldn't find PlayStore on your device")
                            }
                        }
                        .negativeButton(R.string.no_thanks)
                        .cancelable(false)
                        .cancelOnTouchOutside(false)
                thankYouDialog.show()
            }
            dialog.show()

            return true
        }

        /**
         * The button listeners and the Send callback all capture selectedPoint, which starts at 0,
         * so pressing Send without tapping a score logs 0.
         */
        private fun showPointRateDialog(context: Context) : Boolean {
            val sharedPreferences = context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
            var selectedPoint = 0

            val dialog = MaterialDialog(context)
                    .customView(R.layout.dialog_rate_us_with_points)
                    .positiveButton(R.string.send) {
                        // Send marks the user as rated whatever the score, so after this dialog
                        // showIfNeeded stops prompting, even when the user never reaches the
                        // store.
                        sharedPreferences.edit {
                            putBoolean("rated", true)
                        }
                        FirebaseAnalytics.getInstance(context).logEvent("rate_point", bundleOf(
                                "point" to selectedPoint
                        ))
                        // Scores from 7 to 10 lead on to the store prompt. For example, a score of
                        // 6 is logged and the flow ends there, while a score of 8 is logged and
                        // then the thank-you dialog appears.
                        if (selectedPoint >= 7) {
                            val thankYouDialog = MaterialDialog(context)
                                    .title(R.string.thank_you)
                                    .message(R.string.if_you_enjoy)
                                    .positiveButton(R.string.rate) {
                                        // This dialog does not write "rated" because the Send
                                        // handler has already set it.
                                        try {
                                            FirebaseAnalytics.getInstance(context).logEvent("rate_us", null)

                                            val i = Intent(Intent.ACTION_VIEW)
                                            i.data = Uri.parse("market://details?id=com.drasavik.fb.hd.nologin")
                                            i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                            context.startActivity(i)
                                        } catch (e: ActivityNotFoundException) {
                                            context.toast("Couldn't find PlayStore on your device")
                                        }
                                    }
                                    .negativeButton(R.string.no_thanks)
                                    .cancelable(false)
                                    .cancelOnTouchOutside(false)
                            thankYouDialog.show()
                        }
                    }
                    .negativeButton(R.string.cancel)
                    .cancelable(false)
                    .cancelOnTouchOutside(false)
            // The custom layout is inflated when the dialog is built, so its eleven point buttons
            // can be found and wired up before show().
            val customView = dialog.getCustomView()
            val btnPoint0 = customView.findViewById<TextView>(R.id.btn_point_0)
            val btnPoint1 = customView.findViewById<TextView>(R.id.btn_point_1)
            val btnPoint2 = customView.findViewById<TextView>(R.id.btn_point_2)
            val btnPoint3 = customView.findViewById<TextView>(R.id.btn_point_3)
            val btnPoint4 = customView.findViewById<TextView>(R.id.btn_point_4)
            val btnPoint5 = customView.findViewById<TextView>(R.id.btn_point_5)
            val btnPoint6 = customView.findViewById<TextView>(R.id.btn_point_6)
            val btnPoint7 = customView.findViewById<TextView>(R.id.btn_point_7)
            val btnPoint8 = customView.findViewById<TextView>(R.id.btn_point_8)
            val btnPoint9 = customView.findViewById<TextView>(R.id.btn_point_9)
            val btnPoint10 = customView.findViewById<TextView>(R.id.btn_point_10)
            val btnPoints = listOf(btnPoint0, btnPoint1, btnPoint2, btnPoint3, btnPoint4, btnPoint5, btnPoint6,
                    btnPoint7, btnPoint8, btnPoint9, btnPoint10)
            // Each listener clears the selection on all eleven buttons and then selects its own,
            // so at most one score looks selected at a time.
            for (btnPoint in btnPoints) {
                btnPoint.setOnClickListener {
                    for (btnPointInner in btnPoints) {
                        btnPointInner.isSelected = false
                    }
                    btnPoint.isSelected = true
                    // Each button's tag holds its point value as a string
                    selectedPoint = Integer.parseInt(btnPoint.tag as String)
                    Timber.d("Selected point: $selectedPoint")
                }
            }
            dialog.show()

            return true
        }

        /**
         * Returns true when a dialog was shown and false when the conditions did not match.
         */
        fun showIfNeeded(context: Context) : Boolean {
            // A style of 1, 2 or 3 picks the simple, yes/no or point dialog, and any other value
            // falls back to the simple dialog.
            val remoteConfigStyle = FirebaseRemoteConfig.getInstance().getLong("rating_dialog_style")

            val sharedPreferences = context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE)
            // Both counters default to 0 when missing, and the openTimes > 0 check keeps the
            // prompt away until at least one open has been recorded.
            val openTimes = sharedPreferences.getLong("open_times", 0)
            // Worked example with an interval of 5: openTimes 3 plus downloads 2 gives 5 % 5 == 0,
            // so a dialog shows if the user has not rated. With 3 plus 3, the sum is 6, 6 % 5 is
            // 1, and the function returns false.
            val downloadCount = sharedPreferences.getLong("downloads_count", 0)

            // Ask every N opens/downloads (N from remote config) until the user has rated
            return if (openTimes > 0
                    && (openTimes + downloadCount) % FirebaseRemoteConfig.getInstance().getLong("rating_dialog_after_open_times") == 0L
                    && !sharedPreferences.getBoolean("rated", false)) {
                if (remoteConfigStyle == 1L) {
                    showSimpleRateDialog(context)
                } else if (remoteConfigStyle == 2L) {
                    showYesNoRateDialog(context)
                } else if (remoteConfigStyle == 3L) {
                    showPointRateDialog(context)
                } else {
                    showSimpleRateDialog(context)
                }
            } else false
        }
    }
}
