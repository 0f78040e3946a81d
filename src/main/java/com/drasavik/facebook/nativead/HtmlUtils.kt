/*
 * Offers two string helpers for ad text: one turns a fixed set of HTML entities back into
 * characters, and the other returns one capture group from the first regex match in a string. Both
 * return an empty string for null or empty input.
 */
package com.drasavik.facebook.nativead

import java.util.regex.Matcher
import java.util.regex.Pattern

object HtmlUtils {

    fun unescapeHtml(unescaped: String?): String {
        if (unescaped.isNullOrEmpty()) {
            return ""
        }
        // "&amp;" is replaced after the other entities, so "&amp;lt;" ends up as "&lt;".
        return unescaped
            .replace("&#123;", "{")
            .replace("&#125;", "}")
            .replace("&gt;", ">")
            .replace("&lt;", "<")
            .replace("&quot;", "\"")
            .replace("&apos;","'")
            .replace("&#039;","'")
            .replace("&#39;","'")
            .replace("&amp;", "&")
    }

    fun extractGroup(url: String?, regex: String, groupIndex: Int = 1): String {
        if(url.isNullOrEmpty()) return ""
        val pattern: Pattern = Pattern.compile(regex)
        val match: Matcher = pattern.matcher(url)
        // Only the first match is used, and any later matches in the string are ignored.
        return if (match.find()) {
            match.group(groupIndex)
        } else ""
    }
}
