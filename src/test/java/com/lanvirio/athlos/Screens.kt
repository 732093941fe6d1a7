package com.lanvirio.athlos

import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

/** The activity's WebView, found in its content view as a reader of the screen would. */
fun MainActivity.findWebView(): WebView {
    val content = findViewById<ViewGroup>(android.R.id.content)!!
    val root = content.getChildAt(0) as ViewGroup
    return root.getChildAt(0) as WebView
}

/**
 * Posts data to the app's bridge object as a frame of origin would, and returns the list that the
 * replies are added to, now or later.
 */
fun MainActivity.postToBridge(
    data: String,
    origin: String = "https://app.example",
    mainFrame: Boolean = true,
): List<String> = SupportLibReflectionUtil.page(findWebView()).post("athlosNative", origin, mainFrame, data)
    .also { ShadowLooper.idleMainLooper() }

/**
 * Forgets the roots that FileProvider keeps in a static cache: each Robolectric test has its own
 * cache directory, where a device keeps one for good.
 */
fun forgetFileProviderRoots() =
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
