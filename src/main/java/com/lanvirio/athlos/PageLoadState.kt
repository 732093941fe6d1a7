package com.lanvirio.athlos

class PageLoadState {
    var attemptedUrl: String? = null
        private set
    private enum class Phase { Idle, Loading, Visible, Failed }

    private var phase = Phase.Idle
    val isLoading get() = phase == Phase.Loading

    fun start(url: String) {
        attemptedUrl = url
        phase = Phase.Loading
    }

    fun pageStarted(url: String) = start(withKnownFragment(url))

    fun followRedirect(url: String) {
        if (isLoading && DomainPolicy.shouldLoadInside(url)) {
            attemptedUrl = withKnownFragment(url)
        }
    }

    fun updateRoute(url: String) {
        if (phase == Phase.Visible) {
            attemptedUrl = url
        }
    }

    fun finish(url: String, currentUrl: String? = null): Boolean {
        if (!isLoading || !matches(url, currentUrl)) return false

        remember(url, currentUrl)
        phase = Phase.Visible
        return true
    }

    fun fail(
        url: String,
        currentUrl: String? = null,
        confirmedMainFrame: Boolean = false
    ): Boolean {
        if (!isLoading && !(confirmedMainFrame && phase == Phase.Visible)) return false
        if (!matches(url, currentUrl)) return false

        remember(url, currentUrl)
        phase = Phase.Failed
        return true
    }

    private fun matches(url: String, currentUrl: String?) =
        DomainPolicy.shouldLoadInside(url) &&
            (sameDocument(url, attemptedUrl) || sameDocument(url, currentUrl))

    // Prefers the reported URL when it carries a fragment for the same document.
    private fun remember(url: String, currentUrl: String?) {
        val reportedHasFragment = currentUrl?.contains('#') == true
        val knownUrl = currentUrl?.takeIf { reportedHasFragment && sameDocument(url, it) } ?: url
        attemptedUrl = withKnownFragment(knownUrl)
    }

    private fun withKnownFragment(url: String): String {
        val attempted = attemptedUrl
        return if (!url.contains('#') && attempted != null && sameDocument(url, attempted)) {
            attempted
        } else {
            url
        }
    }

    private fun sameDocument(first: String, second: String?) =
        first.substringBefore('#').trimEnd('/') ==
            second?.substringBefore('#')?.trimEnd('/')
}
