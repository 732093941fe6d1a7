package com.lanvirio.athlos

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/** A popup window's client: its navigations follow the main window's policy. */
class PopupWebViewClient(private val activity: MainActivity) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
        activity.handleNavigation(request.url.toString())
}
