package com.lanvirio.athlos

import android.view.ViewGroup
import android.webkit.WebView

/** The activity's WebView, found in its content view as a reader of the screen would. */
fun MainActivity.findWebView(): WebView {
    val content = findViewById<ViewGroup>(android.R.id.content)!!
    val root = content.getChildAt(0) as ViewGroup
    return root.getChildAt(0) as WebView
}
