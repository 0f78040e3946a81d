/*
 * Shows short toasts at the bottom of the screen from a string resource or text. Context variants
 * use the receiver itself. Fragment variants use the host activity and show nothing when the
 * fragment is detached.
 */
package com.drasavik.facebook.util

import android.content.Context
import android.view.Gravity
import android.widget.Toast
import androidx.fragment.app.Fragment

fun Context.toast(resId: Int) {
    val toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT)
    // The 185 offset is in pixels, so its visual height varies with screen density.
    toast.setGravity(Gravity.BOTTOM, 0, 185)
    toast.show()
}

fun Context.toast(message: CharSequence) {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.BOTTOM, 0, 185)
    toast.show()
}

fun Fragment.toast(resId: Int) {
    activity?.let {
        val toast = Toast.makeText(it, resId, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.BOTTOM, 0, 185)
        toast.show()
    }
}

fun Fragment.toast(message: CharSequence) {
    activity?.let {
        val toast = Toast.makeText(it, message, Toast.LENGTH_SHORT)
        toast.setGravity(Gravity.BOTTOM, 0, 185)
        toast.show()
    }
}
