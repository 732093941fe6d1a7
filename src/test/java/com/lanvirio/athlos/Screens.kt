package com.lanvirio.athlos

import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.util.ReflectionHelpers

/** The activity's WebView, found in its content view as a reader of the screen would. */
fun MainActivity.findWebView(): WebView {
    val content = findViewById<ViewGroup>(android.R.id.content)!!
    val root = content.getChildAt(0) as ViewGroup
    return root.getChildAt(0) as WebView
}

/**
 * Forgets the roots that FileProvider keeps in a static cache: each Robolectric test has its own
 * cache directory, where a device keeps one for good.
 */
fun forgetFileProviderRoots() =
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
