package com.lanvirio.athlos.example

import android.view.View
import com.lanvirio.athlos.MainActivity
import com.lanvirio.athlos.findWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: does the host's part only. Robolectric builds MainActivity from the manifest
 * and sets it going; this prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findWebView()
        println("Loaded URL: " + shadowOf(webView).lastLoadedUrl)
        println("Offline panel: " + if (activity.offlinePanel.visibility == View.VISIBLE) "visible" else "hidden")
        println("WebView: " + if (webView.visibility == View.VISIBLE) "visible" else "hidden (startup panel covers it)")
    }
}
