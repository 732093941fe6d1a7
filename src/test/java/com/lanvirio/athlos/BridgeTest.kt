/*
 * Robolectric tests of the JavaScript bridge that MainActivity exposes as athlosNative: session
 * storage, app info, origin and frame checks, error replies and saving the page as a PDF. call and
 * postToBridge post a JSON request as a chosen origin and frame and read back the JSON replies.
 * The PDF tests drive a scripted exchange: savePdf answers the document picker and the begin
 * script, runScript answers each evaluated script, and endExport waits for writing to end before
 * it answers the cleanup script. The login test runs the document-start script in Rhino against an
 * in-memory localStorage.
 */
package com.lanvirio.athlos

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import java.io.File
import java.util.concurrent.TimeUnit
import org.apache.pdfbox.Loader
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit makes a new instance for each test, so each test launches its own activity.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findWebView()
    private val page = SupportLibReflectionUtil.page(webView)

    /** Sends one bridge call as a frame of origin would, and returns the replies it has got. */
    private fun call(
        method: String,
        payload: JSONObject = JSONObject(),
        origin: String = "https://app.example",
        mainFrame: Boolean = true,
    ): List<JSONObject> {
        // The id 7 is echoed back in replies, as sessionIsStoredRestoredAndCleared checks.
        val request = JSONObject().put("id", "7").put("method", method).put("payload", payload)
        // Each reply arrives as a JSON string and is parsed here. The list holds the replies
        // produced by the time postToBridge has idled the main looper.
        return activity.postToBridge(request.toString(), origin, mainFrame).map(::JSONObject)
    }

    @Test
    fun loginScriptKeepsLocalStorageAndTheSessionInStep() {
        // The vault is filled before the script runs, so the script has a session to copy into
        // localStorage.
        val vault = SessionVault(RuntimeEnvironment.getApplication())
        vault.store(JSONObject().put("values", JSONObject().put("token", "t-0").put("locale", "de")))
        // Rhino in ES6 mode runs the scripts. Context.enter binds it to this thread, which is why
        // Context.exit is called in finally.
        val js = Context.enter().apply { languageVersion = Context.VERSION_ES6 }
        try {
            // The page: its localStorage, and the object that WebView injects for the listener.
            val window = js.initStandardObjects()
            window.put("page", window, Context.javaToJS(page, window))
            // processMicrotasks after each evaluation lets promise callbacks in the scripts settle
            // before the next line.
            val run = { script: String -> js.evaluateString(window, script, "page", 1, null).also { js.processMicrotasks() } }
            // postMessage hands the data to page.post as the app origin's main frame. It then
            // feeds each reply back to the script's onmessage, so a bridge call finishes inside
            // the same run.
            run("""var window = this, items = {};
                window.localStorage = {getItem: function (k) { return k in items ? items[k] : null; },
                  setItem: function (k, v) { items[k] = String(v); }, removeItem: function (k) { delete items[k]; },
                  clear: function () { items = {}; }};
                window.athlosNative = {postMessage: function (data) {
                  var replies = page.post('athlosNative', 'https://app.example', true, data);
                  for (var i = 0; i < replies.size(); i++) this.onmessage({data: String(replies.get(i))});
                }};""")
            // The bridge and login scripts, joined, are what the app's origin gets at document start.
            val (script, origins) = page.scripts.entries.single()
            assertEquals(listOf("https://app.example"), origins)
            run(script)
            // The vault's values are copied into localStorage at start, so the page reads token
            // t-0 and locale de.
            assertEquals("t-0 de", run("localStorage.getItem('token') + ' ' + localStorage.getItem('locale')"))

            // Writing token updates the vault to t-1 while locale stays de. The new key draft does
            // not appear in the stored values.
            run("localStorage.setItem('token', 't-1'); localStorage.setItem('draft', 'x')")
            assertEquals("""{"token":"t-1","locale":"de"}""", vault.restore()!!.getJSONObject("values").toString())
            // Removing token makes restore return null.
            run("localStorage.removeItem('token')")
            assertEquals(null, vault.restore())
        } finally {
            Context.exit()
        }
    }

    @Test
    fun sessionIsStoredRestoredAndCleared() {
        val values = JSONObject().put("token", "t-1").put("locale", "de")
        // storeSession answers with the result true when it succeeds.
        assertEquals(true, call("storeSession", JSONObject().put("values", values)).single().get("result"))
        val restored = call("restoreSession").single()
        assertEquals("7", restored.getString("id"))
        assertEquals(values.toString(), restored.getJSONObject("result").getJSONObject("values").toString())
        assertEquals(true, call("clearSession").single().get("result"))
        // After clearSession, the result of restoreSession is JSON null rather than a missing key.
        assertEquals(JSONObject.NULL, call("restoreSession").single().get("result"))
    }

    @Test
    fun appInfoCarriesTheAppsFacts() {
        val info = call("getAppInfo").single().getJSONObject("result")
        // These are the build's fixed facts. Only arch depends on the machine that runs the test,
        // so it is only checked for being non-empty.
        assertEquals("ATHLOS", info.getString("name"))
        assertEquals("0.1.4", info.getString("version"))
        assertEquals(6, info.getInt("versionCode"))
        assertEquals("android", info.getString("platform"))
        assertEquals("stable", info.getString("profile"))
        assertTrue(info.getString("arch").isNotEmpty())
    }

    @Test
    fun otherOriginsAndSubframesAreRefused() {
        // There are two refused cases: a foreign origin in the main frame, and the app's own
        // origin in a subframe.
        for ((origin, mainFrame) in listOf("https://evil.example" to true, "https://app.example" to false)) {
            val reply = call("getAppInfo", origin = origin, mainFrame = mainFrame).single()
            // The refusal carries an empty id instead of the request's 7, and it has no result.
            assertEquals(JSONObject().put("id", "").put("ok", false).put("error", "untrusted-origin").toString(), reply.toString())
        }
    }

    @Test
    fun badRequestsGetErrorReplies() {
        // Unparsable JSON gets invalid-request. postToBridge is used directly because call would
        // always build valid JSON.
        assertEquals("invalid-request", JSONObject(activity.postToBridge("{").single()).getString("error"))
        assertEquals("unsupported-method", call("format").single().getString("error"))
        // storeSession with an empty values object fails with the message Session token is
        // required.
        assertEquals("Session token is required", call("storeSession", JSONObject().put("values", JSONObject())).single().getString("error"))
    }

    @Test
    fun pageIsSavedAsPdfThenOfferedToOpenOrShare() {
        layOutLoadedPage(2000)
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "Q3-report.pdf")
        // The slash in Q3/report becomes a dash in the suggested name Q3-report.pdf, which savePdf
        // asserts. A sheet count of 0 makes the whole page be sliced into pages.
        val replies = savePdf("Q3/report", target, sheets = "0")
        endExport()

        // The reply keeps the request id 9, and its result names the picked file as a file URI.
        assertEquals(JSONObject().put("id", "9").put("ok", true)
            .put("result", JSONObject().put("ok", true).put("uri", Uri.fromFile(target).toString())).toString(),
            replies.single())
        // 2000 px sliced into landscape pages of 547 pt at 794 / 320 pt per px: ceil(9.07) pages.
        Loader.loadPDF(target).use { pdf ->
            assertEquals(10, pdf.numberOfPages)
            assertEquals(842f, pdf.getPage(0).mediaBox.width)
        }
        // After saving, a dialog titled PDF saved offers the file, and its neutral button shares
        // it.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("PDF saved", shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        ShadowLooper.idleMainLooper()
        // The share is a chooser that wraps a send intent whose EXTRA_STREAM is the saved file's
        // URI.
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        val send = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Uri.fromFile(target), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun reportSheetsAreSavedOnePerPageUnlessOneIsNotReady() {
        layOutLoadedPage(1500)
        val target = File(RuntimeEnvironment.getApplication().cacheDir, "Match report.pdf")
        val replies = savePdf("Match report", target, sheets = "2")
        // With two sheets the bridge evaluates stage(0) and then stage(1), staging the next sheet
        // only after the previous answer. Each answer gives the sheet's size and viewport width.
        for (index in 0..1) {
            assertEquals("window.__athlosPdfPages.stage($index)", shadowOf(webView).lastEvaluatedJavascript)
            runScript("""{"width":800,"height":1100,"viewportWidth":400}""")
        }
        endExport()

        assertEquals(JSONObject().put("ok", true).put("uri", Uri.fromFile(target).toString()).toString(),
            JSONObject(replies.single()).getJSONObject("result").toString())
        Loader.loadPDF(target).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // Each sheet becomes exactly one landscape page of 842 by 595 pt, whatever the sheet's
            // 800 by 1100 size.
            for (sheet in pdf.pages) assertEquals(842f to 595f, sheet.mediaBox.width to sheet.mediaBox.height)
        }
        assertEquals("PDF saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)

        // The same target is reused. A viewportWidth of 0 for the first sheet fails the export,
        // but endExport still waits for the cleanup script. The failure sits inside result, and a
        // pdf_save_failed toast is shown.
        val failed = savePdf("Match report", target, sheets = "2")
        runScript("""{"width":800,"height":1100,"viewportWidth":0}""")
        endExport()
        assertEquals(JSONObject().put("ok", false).put("error", "Report sheet is not ready for PDF export").toString(),
            JSONObject(failed.single()).getJSONObject("result").toString())
        assertEquals(activity.getString(R.string.pdf_save_failed), ShadowToast.getTextOfLatestToast())
    }

    /** Loads the page and lets the renderer stand-in lay it out contentHeight CSS px tall. */
    private fun layOutLoadedPage(contentHeight: Int) {
        // Runs the WebView's page-load callbacks and lets the activity reveal the page before
        // layout.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        page.layOut(contentHeight)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * Asks the bridge to save the page as filename, picks target, as named by the app, in the file
     * picker, and answers the begin script with the page's sheet count. Returns the save's replies.
     */
    private fun savePdf(filename: String, target: File, sheets: String): List<String> {
        // The list is returned at once. The reply to id 9 is added only when the export ends,
        // which is why callers read it after endExport.
        val replies = activity.postToBridge(
            JSONObject().put("id", "9").put("method", "saveCurrentPageAsPdf")
                .put("payload", JSONObject().put("filename", filename)).toString())
        // The save first opens the create-document picker, with the adjusted file name as its
        // title.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals(target.name, picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // A second save sent while the first waits on the picker is refused with
        // pdf-save-in-progress in its result.
        assertEquals("pdf-save-in-progress", call("saveCurrentPageAsPdf").single().getJSONObject("result").getString("error"))
        // Answering the picker with the target's file URI lets the export go on. The begin script
        // it evaluates next is answered with the sheet count.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        runScript(sheets)
        return replies
    }

    /** Waits for the PDF to be written and the end script to run, and answers that script. */
    private fun endExport() {
        // Writing ends asynchronously, so this polls for up to 10 seconds, sleeping 10 ms and
        // idling the main looper each time. It stops once the script that deletes
        // window.__athlosPdfPages has been evaluated.
        val deadline = System.currentTimeMillis() + 10_000
        while (!shadowOf(webView).lastEvaluatedJavascript.contains("delete window.__athlosPdfPages") &&
            System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
        // The cleanup script is answered with null.
        runScript("null")
    }

    /** Answers the script the WebView last ran with the page's result. */
    private fun runScript(result: String) {
        // Only the callback of the last evaluated script is answered, so each call must come right
        // after the script it answers.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }
}
