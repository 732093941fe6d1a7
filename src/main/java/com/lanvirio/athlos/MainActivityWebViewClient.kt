/*
 * Connects the main WebView's callbacks to MainActivity. Every resource request is offered first
 * to the asset loader. Navigations, page starts, finishes, errors and history changes go to the
 * activity's pageLoad tracker and to its show, reveal, fail and system-bar methods. A main-frame
 * load runs pageStarted and showPageLoading, then revealPage when it finishes, or failPageLoad on
 * a main-frame network, HTTP or TLS error. The client keeps no state of its own.
 */
package com.lanvirio.athlos

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * The main WebView's client: serves the bundled assets, routes navigations through the activity's
 * policy, and drives the activity's page-load cycle and system bars.
 */
class MainActivityWebViewClient(
    private val localAssets: WebViewAssetLoader,
    private val activity: MainActivity,
) : WebViewClient() {
    /**
     * A null from the asset loader lets WebView fetch the request as usual, so only URLs the
     * loader maps are answered from bundled files.
     */
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        localAssets.shouldInterceptRequest(request.url)

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        // Only main-frame redirects are reported to pageLoad.followRedirect, and this happens
        // before the navigation policy is asked.
        if (request.isForMainFrame && request.isRedirect) activity.pageLoad.followRedirect(url)
        // The activity's answer is returned as it is: true stops WebView from loading the URL, and
        // false lets it load in place.
        return activity.handleNavigation(url)
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        // Pages that DomainPolicy would not load inside the app neither start the page-load cycle
        // nor show the loading state.
        if (!DomainPolicy.shouldLoadInside(url)) return
        activity.pageLoad.pageStarted(url)
        activity.showPageLoading(url)
    }

    override fun onPageFinished(view: WebView, url: String) = activity.revealPage(url, view.url)

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource failures are ignored, so only a failure of the main document reaches
        // failPageLoad.
        if (!request.isForMainFrame) return
        activity.failPageLoad(request.url.toString(), error.description?.toString(), view.url, confirmedMainFrame = true)
    }

    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        if (!request.isForMainFrame) return
        // Example: status 503 with reason Service Unavailable gives HTTP 503 Service Unavailable.
        // With no reason the string ends in a space, which trim removes.
        val detail = "HTTP ${errorResponse.statusCode} ${errorResponse.reasonPhrase.orEmpty()}".trim()
        activity.failPageLoad(request.url.toString(), detail, view.url, confirmedMainFrame = true)
    }

    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The handler is cancelled, so the load is aborted rather than carried on. The user sees
        // the fixed offline_tls_error text, not the error's own detail.
        handler.cancel()
        activity.failPageLoad(error.url, activity.getString(R.string.offline_tls_error), view.url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        // This also runs for hash-route changes inside one page, so the tracked route and the bar
        // colours follow in-page navigation.
        activity.pageLoad.updateRoute(url)
        activity.applySystemBars(url)
    }
}
