/*
 * Formats in the default locale, e.g. 3.14159f with 2 gives "3.14".
 */
package com.drasavik.facebook.util

fun Float.formatWithDigits(digits: Int) = String.format("%.${digits}f", this)
