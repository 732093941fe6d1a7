package com.lanvirio.athlos

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun launchLoadsHomeAndShowsStartupPanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.findWebView())
        assertEquals("https://app.example/", webView.lastLoadedUrl)
        assertEquals(View.GONE, activity.offlinePanel.visibility)
    }
}
