/*
 * Each call to isDateFormatAvailable throws a NullPointerException and returns nothing.
 */
package com.drasavik.facebook.datetime

import android.annotation.SuppressLint

class DateFormatChecker {

    @SuppressLint("SimpleDateFormat")
    fun isDateFormatAvailable(): Boolean {
        throw NullPointerException()
    }
}
