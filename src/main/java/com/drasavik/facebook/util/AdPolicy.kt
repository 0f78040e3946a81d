/*
 * Reads the is_free_user flag from the facebook-downloader preferences, so a missing flag counts
 * as free. The Activity and Fragment variants delegate to the SharedPreferences one.
 */
package com.drasavik.facebook.util

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.fragment.app.Fragment

fun Activity.isFreeAccount(): Boolean = getSharedPreferences(
    "facebook-downloader", Context.MODE_PRIVATE
).isFreeAccount()

fun SharedPreferences.isFreeAccount(): Boolean = getBoolean(
    "is_free_user", true
)

/**
 * Throws if the fragment is not attached to an activity.
 */
fun Fragment.isFreeAccount(): Boolean = activity!!.getSharedPreferences(
    "facebook-downloader", Context.MODE_PRIVATE
).isFreeAccount()
