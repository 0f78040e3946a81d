/*
 * Both site checks are a plain substring test after URLUtil's check, so the name can match
 * anywhere in the string, path or query included.
 */
package com.drasavik.facebook.utils

import android.webkit.URLUtil

/**
 * Sorts pasted links: a valid URL (as URLUtil says) that names facebook.com or instagram.com.
 */
object UrlUtils {
    fun isUrlValid(url: String): Boolean = URLUtil.isValidUrl(url)

    fun isFacebookUrl(url: String): Boolean = isUrlValid(url) && url.contains("facebook.com")

    fun isInstagramUrl(url: String): Boolean = isUrlValid(url) && url.contains("instagram.com")
}
