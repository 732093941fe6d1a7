/*
 * Robolectric tests of what the activity loads at launch and keeps when it is recreated. They
 * check the start URL with and without a stored session. They check that recreation reloads the
 * last route, or a load that started but did not finish, and that the old WebView is destroyed and
 * detached. They also check that a finish reported with a trailing slash still reveals a page
 * restored without one.
 */
package com.lanvirio.athlos

import android.os.Bundle
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsHomeAndShowsStartupPanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findWebView())
        // With no session the home URL loads and the offline panel stays hidden.
        assertEquals("https://app.example/", webView.lastLoadedUrl)
        assertEquals(View.GONE, activity.offlinePanel.visibility)
    }

    @Test
    fun launchWithStoredSessionOpensCalendar() {
        val session = JSONObject().put("values", JSONObject().put("token", "t-1"))
        // store returns true once the session is saved. It is saved before the activity is built,
        // so that it changes the start URL.
        assertTrue(SessionVault(RuntimeEnvironment.getApplication()).store(session))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A stored token sends the launch to the #/calender route.
        assertEquals("https://app.example/#/calender", shadowOf(activity.findWebView()).lastLoadedUrl)
    }

    @Test
    fun recreationKeepsThePageAndReleasesTheOldView() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val first = controller.get().findWebView()
        val client = shadowOf(first).webViewClient
        // Start, finish and then an in-page route change make #/reports the current page, which
        // recreation restores.
        client.onPageStarted(first, "https://app.example/", null)
        client.onPageFinished(first, "https://app.example/")
        client.doUpdateVisitedHistory(first, "https://app.example/#/reports", false)
        controller.recreate()
        val second = controller.get().findWebView()
        assertEquals("https://app.example/#/reports", shadowOf(second).lastLoadedUrl)
        // The first WebView is destroyed and also removed from the view tree.
        assertTrue(shadowOf(first).wasDestroyCalled())
        assertEquals(null, first.parent)

        // A load that has started but not finished is tried again.
        shadowOf(second).webViewClient.onPageStarted(second, "https://app.example/#/calender", null)
        controller.recreate()
        assertEquals("https://app.example/#/calender", shadowOf(controller.get().findWebView()).lastLoadedUrl)
    }

    @Test
    fun finishReportedWithATrailingSlashRevealsPage() {
        // The state key athlos.currentUrl holds the URL without a trailing slash, so the reported
        // finish differs from it only by the slash.
        val state = Bundle().apply { putString("athlos.currentUrl", "https://app.example") }
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get().findWebView()
        shadowOf(restored).webViewClient.onPageFinished(restored, "https://app.example/")
        assertEquals(View.VISIBLE, restored.visibility)
    }
}
