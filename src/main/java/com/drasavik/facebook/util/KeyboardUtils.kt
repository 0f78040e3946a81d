/*
 * Hides the soft keyboard through a view's window token.
 */
package com.drasavik.facebook.util

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

fun Context.hideKeyboard(view: View) {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun Fragment.hideKeyboard() {
    // Does nothing when detached, but throws if the fragment's view is null.
    activity?.let { activity ->
        activity.hideKeyboard(view!!)
    }
}
