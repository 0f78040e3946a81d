/*
 * Builds a WebView on the context chosen by wrapContext, which lives in the companion because it
 * must run before the superclass constructor.
 */
package com.drasavik.facebook.webview

import android.annotation.TargetApi
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.webkit.WebView

/**
 * A WebView that, on API 21 and 22, is created with a fresh configuration context
 */
class CompatWebView(context: Context) : WebView(wrapContext(context)) {
    companion object {

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        fun wrapContext(baseContext: Context): Context {
            return if (Build.VERSION.SDK_INT in Build.VERSION_CODES.LOLLIPOP..Build.VERSION_CODES.LOLLIPOP_MR1) {
                baseContext.createConfigurationContext(Configuration())
            } else baseContext
        }
    }

}
