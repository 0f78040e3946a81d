/*
 * The fragment owns one WebView, which onCreateView builds with JavaScript on and keeps in webView
 * for loadVideoUrl. After every page load, its client copies the cookies for that URL into the
 * private prefs file "facebook-downloader", the same file the tests read through prefs().
 */
package com.drasavik.facebook.browser

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.drasavik.facebook.webview.CompatWebView

/**
 * The Facebook tab: m.facebook.com in a CompatWebView whose links open inside it. The session
 * cookie of each finished page is kept under "cookie", which the link extraction sends.
 */
class FacebookFragment : Fragment() {
    private var webView: WebView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val web = CompatWebView(requireContext())
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // getCookie gives null when the URL has no cookies, and the early return then
                // leaves the last stored value in place.
                val cookie = CookieManager.getInstance().getCookie(url) ?: return
                view.context.getSharedPreferences("facebook-downloader", Context.MODE_PRIVATE).edit()
                    .putString("cookie", cookie).apply()
            }
        }
        web.loadUrl("https://m.facebook.com/")
        webView = web
        return web
    }

    fun loadVideoUrl(url: String) {
        webView?.loadUrl(url)
    }
}
