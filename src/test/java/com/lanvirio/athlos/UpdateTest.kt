/*
 * Robolectric tests of the in-app update check against a local ReleaseServer that publishes the
 * build's APK as release 0.2.0. serve starts a server for a version code and a download location,
 * and launch builds an activity. bridge and settledState read the update state through the
 * JavaScript bridge, polling while the worker thread is checking or downloading. One test follows
 * a newer release through download, the ready dialog, the unknown-sources settings screen, the
 * installer and the four-hour recheck. The other covers an up-to-date release and three failing
 * ones.
 */
package com.lanvirio.athlos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import release.ReleaseServer

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /** The build's signed package, published as release 0.2.0. */
    private val apk = File(File.createTempFile("release", "").apply { delete(); mkdirs() }, "ATHLOS-0.2.0.apk")
    /**
     * The built APK is copied fresh into apk on each serve, so a change made by one case does not
     * carry into the next.
     */
    private val build = File("target/aapt/athlos.apk")
    private var server: ReleaseServer? = null

    @Before
    fun setUp() = forgetFileProviderRoots()

    @After
    fun stopServer() {
        // Closes the last server started, if there is one.
        server?.close()
    }

    private fun serve(versionCode: Int, downloads: String = ReleaseServer.STABLE_DOWNLOADS) {
        // Each serve closes the previous server before it starts a new one.
        server?.close()
        build.copyTo(apk, overwrite = true)
        server = ReleaseServer(apk.toPath(), versionCode, "0.2.0", "Faster sync", downloads)
    }

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.bridge(method: String): JSONObject {
        val request = JSONObject().put("id", "1").put("method", method).toString()
        return JSONObject(postToBridge(request).single()).getJSONObject("result")
    }

    /** The update state once the check on the worker thread has come to an end. */
    private fun MainActivity.settledState(): JSONObject {
        // Polls up to 500 times at 20 ms, about ten seconds, and returns the first state that is
        // neither checking nor downloading.
        repeat(500) {
            val state = bridge("getUpdateState")
            if (state.getString("status") !in setOf("checking", "downloading")) return state
            Thread.sleep(20)
        }
        error("the update check did not end")
    }

    @Test
    fun newerReleaseIsDownloadedVerifiedAndOfferedForInstall() {
        serve(versionCode = 7)
        val activity = launch()
        // Right after launch nothing has run yet. The check is scheduled on the main looper, and
        // the 10-second idle lets it start.
        assertEquals("idle", activity.bridge("getUpdateState").getString("status"))
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        // Version code 7 is above the app's 6, so the release is downloaded.
        assertEquals("""{"status":"downloaded","version":"0.2.0"}""", activity.settledState().toString())
        val update = File(activity.cacheDir, "updates/ATHLOS-0.2.0.apk")
        // The cached update must match the served APK byte for byte.
        assertArrayEquals(build.readBytes(), update.readBytes())

        // Waits up to about a second for the ready dialog, which appears after the download
        // completes.
        repeat(100) {
            if (ShadowAlertDialog.getLatestAlertDialog() == null) Thread.sleep(10).also { ShadowLooper.idleMainLooper() }
        }
        val ready = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("Update ready", ready.title)
        assertEquals("ATHLOS 0.2.0 is ready to install.\n\nFaster sync", ready.message)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        // Installs from this app are not allowed yet: the settings screen is offered first.
        assertEquals("Permission needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.lanvirio.athlos", settings.dataString)
        // The permission is granted before returning from settings. Even with RESULT_CANCELED the
        // installer starts, because the permission is now present.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null)
        ShadowLooper.idleMainLooper()

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The APK reaches the installer through the app's FileProvider authority under updates/.
        assertEquals("content://com.lanvirio.athlos.files/updates/ATHLOS-0.2.0.apk", installer.dataString)

        // The check runs again every four hours.
        ShadowLooper.idleMainLooper(4, TimeUnit.HOURS)
        // Four hours of idle time start a new check, which is seen as checking before it settles.
        assertEquals("checking", activity.bridge("getUpdateState").getString("status"))
        activity.settledState()
    }

    @Test
    fun checksThatFindNothingToInstallEndAsTheCodeSays() {
        // Version code 6 equals the installed one, so the check ends up-to-date and reports the
        // installed version 0.1.4.
        serve(versionCode = 6)
        var activity = launch()
        assertEquals("checking", activity.bridge("checkForUpdates").getString("status"))
        assertEquals("""{"status":"up-to-date","version":"0.1.4"}""", activity.settledState().toString())

        // Each case serves 7 and then alters the release: one byte changed mid-file, one byte
        // appended, or a download location other than the default. Each alteration must end in its
        // paired error.
        val cases = listOf(
            "Update integrity check failed" to { apk.writeBytes(build.readBytes().also { it[it.size / 2]++ }) },
            "Update size mismatch" to { apk.appendBytes(ByteArray(1)) },
            "Untrusted Android update URL" to { serve(7, "https://downloads.example/athlos-android/stable/") },
        )
        for ((error, change) in cases) {
            serve(versionCode = 7)
            change()
            // Each case launches its own activity before asking for a check.
            activity = launch()
            activity.bridge("checkForUpdates")
            assertEquals(JSONObject().put("status", "error").put("error", error).toString(), activity.settledState().toString())
        }
    }
}
