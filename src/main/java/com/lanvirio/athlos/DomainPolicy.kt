package com.lanvirio.athlos

import java.net.URI

object DomainPolicy {
    const val APP_HOST = "app.example"
    const val HOME_URL = "https://app.example/"
    const val AUTHENTICATED_HOME_URL = "https://app.example/#/calender"

    fun shouldLoadInside(url: String) = runCatching {
        val uri = URI(url)
        uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(APP_HOST, ignoreCase = true)
    }.getOrDefault(false)

    fun mayOpenExternally(url: String) = runCatching {
        val scheme = URI(url).scheme
        scheme.equals("https", ignoreCase = true) || scheme.equals("http", ignoreCase = true)
    }.getOrDefault(false)
}
