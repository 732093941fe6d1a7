/*
 * Connects a WebView page to native features through a JSON request and reply channel. install
 * registers onMessage under a fixed object name and injects a document-start script, both limited
 * to one origin. If either WebView feature is missing, it registers nothing and returns false.
 * Each message is parsed into id, method and payload, then sent to the session vault or a
 * constructor callback. The answer goes back through the reply proxy as id and ok, plus result or
 * error.
 */
package com.lanvirio.athlos

import android.net.Uri
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

class WebBridge(
    private val webView: WebView,
    private val sessionVault: SessionVault,
    private val appInfo: () -> JSONObject,
    private val updateState: () -> JSONObject,
    private val checkForUpdates: () -> Unit,
    private val savePdf: (JSONObject, (JSONObject) -> Unit) -> Unit
) {
    fun install(script: String): Boolean {
        val listener = WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        val documentStart = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (!listener || !documentStart) return false
        WebViewCompat.addWebMessageListener(
            webView,
            NATIVE_OBJECT,
            setOf(TRUSTED_ORIGIN),
            ::onMessage
        )
        WebViewCompat.addDocumentStartJavaScript(webView, script, setOf(TRUSTED_ORIGIN))
        return true
    }

    private fun onMessage(
        view: WebView,
        message: WebMessageCompat,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: JavaScriptReplyProxy
    ) {
        // Only the top frame of the trusted origin may talk to the native side.
        if (!isMainFrame || sourceOrigin.toString().trimEnd('/') != TRUSTED_ORIGIN) {
            replyProxy.postMessage(error("", "untrusted-origin").toString())
            return
        }
        // Malformed or absent data gets an invalid-request reply with an empty id.
        val request = try {
            JSONObject(message.data ?: "")
        } catch (_: Exception) {
            replyProxy.postMessage(error("", "invalid-request").toString())
            return
        }
        // A missing id or method reads as an empty string, so an empty method falls through to
        // unsupported-method.
        val id = request.optString("id")
        val method = request.optString("method")
        val payload = request.optJSONObject("payload") ?: JSONObject()
        try {
            // savePdf answers through a callback, and that reply is posted to the view's queue.
            // Every other branch replies immediately.
            when (method) {
                "saveCurrentPageAsPdf" -> savePdf(payload) { result ->
                    view.post { reply(replyProxy, id, result) }
                }
                "storeSession" -> reply(replyProxy, id, sessionVault.store(payload))
                "restoreSession" -> reply(replyProxy, id, sessionVault.restore())
                "clearSession" -> reply(replyProxy, id, sessionVault.clear())
                "checkForUpdates" -> {
                    // The state is read after checkForUpdates returns, so the reply reflects what
                    // that call left behind.
                    checkForUpdates()
                    reply(replyProxy, id, updateState())
                }
                "getUpdateState" -> reply(replyProxy, id, updateState())
                "getAppInfo" -> reply(replyProxy, id, appInfo())
                else -> replyProxy.postMessage(error(id, "unsupported-method").toString())
            }
        } catch (error: Exception) {
            // An exception from any handler becomes an error reply with the request's id.
            replyProxy.postMessage(error(id, error.message ?: "native-error").toString())
        }
    }

    private fun reply(proxy: JavaScriptReplyProxy, id: String, result: Any?) {
        // A null result is sent as JSON null, so the result key is always present.
        proxy.postMessage(
            JSONObject()
                .put("id", id)
                .put("ok", true)
                .put("result", result ?: JSONObject.NULL)
                .toString()
        )
    }

    private fun error(id: String, message: String): JSONObject =
        JSONObject().put("id", id).put("ok", false).put("error", message)

    private companion object {
        const val NATIVE_OBJECT = "athlosNative"
        const val TRUSTED_ORIGIN = "https://app.example"
    }
}
