/*
 * Robolectric tests of how the activity's download listener handles files the page starts to
 * download. download feeds the listener a fixed user agent, Content-Disposition, MIME type and
 * length. The tests read back requests queued on the shadow DownloadManager and the latest toast.
 * https URLs are queued with the user agent and the site's cookie, blob and plain http URLs are
 * not queued, and on Android 9 the storage permission is asked for first.
 */
package com.lanvirio.athlos

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findWebView()
    private val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))

    private fun download(url: String) {
        // The file name report.pdf comes from this attachment header, as the request title check
        // shows.
        shadowOf(webView).downloadListener.onDownloadStart(
            url, "ua/1", "attachment; filename=\"report.pdf\"", "application/pdf", 1024,
        )
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun httpsDownloadGoesToDownloadManager() {
        // The cookie is set for the download's site so that it is copied into the request's Cookie
        // header.
        CookieManager.getInstance().setCookie("https://app.example/", "sid=42")
        download("https://app.example/files/7")
        assertEquals(1, downloads.requestCount)
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", request.title)
        assertEquals("https://app.example/files/7", request.uri.toString())
        // The order is checked as well: User-Agent comes before Cookie.
        assertEquals(listOf("User-Agent" to "ua/1", "Cookie" to "sid=42"), request.requestHeaders.map { it.first to it.second })
        assertEquals(activity.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun blobAndOtherSchemesAreNotDownloaded() {
        // A blob URL shows blob_download_pending and an http URL shows download_failed. Neither is
        // queued.
        download("blob:https://app.example/5f1c")
        assertEquals(activity.getString(R.string.blob_download_pending), ShadowToast.getTextOfLatestToast())
        download("http://app.example/files/7")
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun android9AsksForStorageFirst() {
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is forced to Android 9 (P) and restored in finally, so other tests see the real
        // level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            val answers = listOf(
                PackageManager.PERMISSION_DENIED to R.string.download_failed,
                PackageManager.PERMISSION_GRANTED to R.string.download_started,
            )
            // The first round is denied and the second granted. Each round starts the download
            // again, checks that nothing is queued while the request is open, and then answers it.
            for ((answer, toast) in answers) {
                download("https://app.example/files/7")
                val asked = shadowOf(activity).nextStartedActivityForResult.intent
                val permissions = asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), permissions.toList())
                assertEquals(0, downloads.requestCount)
                // The result is answered as the permission screen would answer it, with one grant
                // result for each name.
                shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer)))
                ShadowLooper.idleMainLooper()
                assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast())
            }
            // Only the granted round queued a request, so there is one in total.
            assertEquals(1, downloads.requestCount)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
