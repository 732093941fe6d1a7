package com.lanvirio.athlos

import android.webkit.WebChromeClient

data class FileChooserPolicy(
    val acceptsImages: Boolean,
    val acceptsVideos: Boolean,
    val acceptsOtherFiles: Boolean,
    val allowsMultiple: Boolean
) {
    val acceptsVisualMedia: Boolean
        get() = acceptsImages || acceptsVideos

    companion object {
        fun from(params: WebChromeClient.FileChooserParams): FileChooserPolicy =
            from(
                params.acceptTypes?.toList().orEmpty(),
                params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
            )

        internal fun from(
            acceptTypes: List<String>,
            allowsMultiple: Boolean
        ): FileChooserPolicy {
            // No usable accept types means any file may be chosen.
            val types = acceptTypes.flatMap { it.split(',') }
                .map { it.trim().lowercase() }
                .filter { it.isNotBlank() }
                .ifEmpty { listOf("*/*") }
            if (types.any { it == "*/*" }) {
                return FileChooserPolicy(true, true, true, allowsMultiple)
            }

            return FileChooserPolicy(
                acceptsImages = types.any { it == "image/*" || it.startsWith("image/") },
                acceptsVideos = types.any { it == "video/*" || it.startsWith("video/") },
                acceptsOtherFiles = types.any { !it.startsWith("image/") && !it.startsWith("video/") },
                allowsMultiple = allowsMultiple
            )
        }
    }
}
