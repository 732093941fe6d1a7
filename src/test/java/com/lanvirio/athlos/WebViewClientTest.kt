/*
 * Robolectric tests of the main and popup WebView clients and how the activity reacts: revealing
 * the page, the offline panel with its detail and retry, the load timeout, link policy, system-bar
 * colour by route, and the back button. request and error build minimal WebResourceRequest and
 * WebResourceError objects. loadHome runs a start and a finish for the home page, and detailShown
 * opens the offline panel's details dialog and returns its message.
 */
package com.lanvirio.athlos

import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewClientTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findWebView()
    private val client: WebViewClient = shadowOf(webView).webViewClient

    /**
     * These requests are never redirects, so shouldOverrideUrlLoading here exercises only the
     * navigation policy.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(text: String) = object : WebResourceError() {
        // The error code is fixed, and only the description varies between tests.
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = text
    }

    @Test
    fun finishedLoadRevealsPageAndMainFrameErrorShowsOfflinePanel() {
        loadHome()
        assertEquals(View.VISIBLE, webView.visibility)

        // A subframe error leaves the offline panel hidden, while the main-frame error shows it.
        client.onReceivedError(webView, request(HOME, mainFrame = false), error("sub"))
        assertEquals(View.GONE, activity.offlinePanel.visibility)
        client.onReceivedError(webView, request(HOME), error("net::ERR_NAME_NOT_RESOLVED"))
        assertEquals(View.VISIBLE, activity.offlinePanel.visibility)
    }

    @Test
    fun httpAndTlsErrorsShowTheirDetail() {
        loadHome()
        val response = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
        client.onReceivedHttpError(webView, request(HOME), response)
        assertEquals("HTTP 503 Service Unavailable", detailShown())

        // The home page is started again before the TLS error is reported.
        client.onPageStarted(webView, HOME, null)
        var cancelled = false
        val handler = object : SslErrorHandler() { override fun cancel() { cancelled = true } }
        // The certificate is null, and only the error's URL is passed on.
        client.onReceivedSslError(webView, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, HOME))
        assertTrue(cancelled)
        assertEquals(activity.getString(R.string.offline_tls_error), detailShown())
    }

    private fun detailShown(): String {
        assertEquals(View.VISIBLE, activity.offlinePanel.visibility)
        // The offline_details button is found by its text. It opens a dialog whose message is the
        // error detail.
        activity.offlinePanel.findViewWithText(activity.getString(R.string.offline_details)).performClick()
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun timeoutShowsOfflinePanelAndRetryLoadsAgain() {
        // No page finishes, so 21 seconds of idle time pass the load timeout, show the panel and
        // stop loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(View.VISIBLE, activity.offlinePanel.visibility)
        val retry = activity.offlinePanel.findViewWithText(activity.getString(R.string.retry))
        assertFalse(activity.pageLoad.isLoading)
        // Retry starts a new load of HOME and hides the panel.
        retry.performClick()
        assertTrue(activity.pageLoad.isLoading)
        assertEquals(HOME, activity.pageLoad.attemptedUrl)
        assertEquals(View.GONE, activity.offlinePanel.visibility)
    }

    @Test
    fun appLinksStayAndOthersLeaveOrAreBlocked() {
        // false keeps app URLs in the WebView, and true means the activity handled the URL itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/#/team")))
        // Another https site is opened through an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/page")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://other.example/page", opened.dataString)

        assertTrue(client.shouldOverrideUrlLoading(webView, request("javascript:alert(1)")))
        assertEquals(activity.getString(R.string.external_link_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun barsFollowTheRoute() {
        loadHome()
        client.doUpdateVisitedHistory(webView, "https://app.example/#/calender", false)
        // The calender route gives the root view this fixed colour, and the login route gives
        // athlos_navy.
        assertEquals(0xfff5f5f7.toInt(), rootColor())
        client.doUpdateVisitedHistory(webView, "https://app.example/#/login", false)
        assertEquals(activity.getColor(R.color.athlos_navy), rootColor())
    }

    @Test
    fun popupLinksFollowTheSamePolicy() {
        val chrome = shadowOf(webView).webChromeClient
        val transport = webView.WebViewTransport()
        // onCreateWindow fills the transport with the popup WebView, and the popup's own client
        // applies the same policy.
        chrome.onCreateWindow(webView, false, true, Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView
        val popupClient = shadowOf(popup).webViewClient
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://app.example/#/help")))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("https://other.example/help")))
        assertEquals("https://other.example/help", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun backLeavesFullscreenThenWalksHistoryThenFinishes() {
        var hidden = false
        // A fullscreen custom view is shown, and its callback records when it is hidden.
        shadowOf(webView).webChromeClient.onShowCustomView(View(activity)) { hidden = true }
        shadowOf(webView).pushEntryToHistory("https://app.example/")
        shadowOf(webView).pushEntryToHistory("https://app.example/#/team")

        // Back presses in turn: the first only hides the custom view, the second calls goBack
        // once, and the third finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(hidden)
        assertEquals(0, shadowOf(webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    private fun loadHome() {
        client.onPageStarted(webView, HOME, null)
        client.onPageFinished(webView, HOME)
        // Idles the main looper so that work posted by the callbacks has run before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun rootColor() =
        ((webView.parent as View).background as android.graphics.drawable.ColorDrawable).color

    private fun View.findViewWithText(text: String): View {
        val found = ArrayList<View>()
        findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
        return found.first()
    }

    private companion object {
        const val HOME = "https://app.example/"
    }
}
