/*
 * Exports what a WebView shows to a PDF written through a content URI. It first runs a script in
 * the page that hides print-excluded elements and counts the visible report sheets. If there are
 * sheets, each one is staged alone and captured onto its own page. Otherwise the whole page is
 * scaled to the page width and cut into vertical slices. Both paths write the document on a
 * background thread and then run a restore script in the page before calling the caller's
 * callback. The in-page state object made by the begin script must exist before any stage call,
 * and the end script removes it.
 */
package com.lanvirio.athlos

import android.content.ContentResolver
import android.content.Context
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.ceil

/** Exports a WebView's report sheets, or the whole page in slices, to a PDF document. */
class PdfExporter(context: Context) {
    /**
     * Taken from the application context, so the exporter keeps no reference to the Context it was
     * given.
     */
    private val contentResolver: ContentResolver = context.applicationContext.contentResolver

    fun export(
        webView: WebView,
        target: Uri,
        fileName: String,
        landscape: Boolean,
        finished: (Result<Unit>) -> Unit,
    ) {
        // The begin script returns pages.length, which arrives as a string such as "3". A
        // non-numeric result like "null" or "0" gives a page count of 0, which falls back to
        // slicing the whole page.
        webView.evaluateJavascript(BEGIN_EXPORT_SCRIPT) { result ->
            // The delay lets the page lay out again after the hiding stylesheet is added and
            // before anything is measured.
            webView.postDelayed({
                val pageCount = result.toIntOrNull() ?: 0
                if (pageCount > 0) renderSheets(webView, target, landscape, pageCount, finished)
                else render(webView, target, landscape, finished)
            }, EXPORT_LAYOUT_DELAY_MS)
        }
    }

    /**
     * Stages each report sheet in the WebView one at a time and draws it onto its own
     * PDF page, scaled to fit inside the page margins.
     */
    private fun renderSheets(
        webView: WebView,
        target: Uri,
        landscape: Boolean,
        pageCount: Int,
        finished: (Result<Unit>) -> Unit,
    ) {
        val document = PdfDocument()
        // Landscape gives an 842 by 595 page with a 794 by 547 content box. Portrait swaps these
        // to 595 by 842 with a 547 by 794 box.
        val pageLongEdge = if (landscape) A4_LONG_EDGE else A4_SHORT_EDGE
        val pageShortEdge = if (landscape) A4_SHORT_EDGE else A4_LONG_EDGE
        val maxContentWidth = pageLongEdge - PAGE_MARGIN * 2
        val maxContentHeight = pageShortEdge - PAGE_MARGIN * 2
        // Every callback here runs on the UI thread, so a plain flag is enough to stop drawing or
        // reporting after success, a failure or the timeout.
        var completed = false
        // Declared lateinit because complete refers to timeout before the Runnable is assigned.
        lateinit var timeout: Runnable

        // Used only on failure. It closes the document itself because writeDocument, which closes
        // it on success, is never reached.
        fun complete(result: Result<Unit>) {
            if (completed) return
            completed = true
            webView.removeCallbacks(timeout)
            document.close()
            finishExportMode(webView) { finished(result) }
        }

        timeout = Runnable { complete(Result.failure(IllegalStateException("PDF page rendering timed out"))) }
        // One 120-second limit covers the whole export, not each sheet.
        webView.postDelayed(timeout, 120_000L)

        // Sheets are drawn in a chain of callbacks. The next sheet is staged only after the
        // previous page is finished, so two sheets are never staged at once.
        fun drawSheet(index: Int) {
            if (completed) return
            // With pageCount 3, sheets 0, 1 and 2 are drawn, and the call with index 3 writes the
            // file.
            if (index == pageCount) {
                completed = true
                webView.removeCallbacks(timeout)
                writeDocument(document, target) { result ->
                    finishExportMode(webView) { finished(result) }
                }
                return
            }
            webView.evaluateJavascript("window.__athlosPdfPages.stage($index)") { metrics ->
                if (completed) return@evaluateJavascript
                val (sheetWidth, sheetHeight) = try {
                    // The stage result is JSON text. If stage throws, the result is "null",
                    // JSONObject fails, and the catch reports the error.
                    val value = JSONObject(metrics)
                    val viewportWidth = value.getDouble("viewportWidth")
                    // Converts CSS pixels to view pixels using the ratio of the view width to the
                    // viewport width. For example, a sheet 400 CSS px wide in a 400 px viewport on
                    // a 1080 px view becomes 1080.
                    Pair(
                        value.getDouble("width") * webView.width / viewportWidth,
                        value.getDouble("height") * webView.width / viewportWidth,
                    )
                } catch (error: Exception) {
                    complete(Result.failure(error))
                    return@evaluateJavascript
                }
                // A zero viewportWidth produces infinity or NaN here, so those values are rejected
                // along with sizes of zero or less.
                if (sheetWidth <= 0 || sheetHeight <= 0 || !sheetWidth.isFinite() || !sheetHeight.isFinite()) {
                    complete(Result.failure(IllegalStateException("Report sheet is not ready for PDF export")))
                    return@evaluateJavascript
                }
                // The callback fires once the staged DOM is ready to draw. postOnAnimation then
                // puts the drawing on the next frame.
                val callback = object : WebView.VisualStateCallback() {
                    override fun onComplete(requestId: Long) {
                        webView.postOnAnimation {
                            // Skip drawing once the export has already been completed or failed.
                            if (completed) return@postOnAnimation
                            try {
                                // Fits the sheet inside the content box and keeps its aspect
                                // ratio. In landscape, a 1080 by 1500 sheet gives min(794/1080,
                                // 547/1500), which is about 0.365.
                                val scale = minOf(maxContentWidth / sheetWidth, maxContentHeight.toDouble() / sheetHeight).toFloat()
                                val page = document.startPage(
                                    PdfDocument.PageInfo.Builder(
                                        pageLongEdge,
                                        pageShortEdge,
                                        index + 1,
                                    ).create(),
                                )
                                try {
                                    // The stage script pins the sheet at the top-left of the
                                    // viewport. Clipping to the sheet size after scaling therefore
                                    // leaves out the rest of the WebView.
                                    page.canvas.drawColor(Color.WHITE)
                                    page.canvas.save()
                                    page.canvas.translate(PAGE_MARGIN.toFloat(), PAGE_MARGIN.toFloat())
                                    page.canvas.scale(scale, scale)
                                    page.canvas.clipRect(0f, 0f, sheetWidth.toFloat(), sheetHeight.toFloat())
                                    webView.draw(page.canvas)
                                    page.canvas.restore()
                                } finally {
                                    // A page must be finished before the next page is started or
                                    // the document is closed, even if drawing throws.
                                    document.finishPage(page)
                                }
                                drawSheet(index + 1)
                            } catch (error: Exception) {
                                complete(Result.failure(error))
                            }
                        }
                    }
                }
                try {
                    // The request id is the sheet index.
                    webView.postVisualStateCallback(index.toLong(), callback)
                    // Force a redraw so the visual state callback fires.
                    webView.invalidate()
                } catch (error: Exception) {
                    complete(Result.failure(error))
                }
            }
        }

        drawSheet(0)
    }

    private fun render(
        webView: WebView,
        target: Uri,
        landscape: Boolean,
        finished: (Result<Unit>) -> Unit,
    ) {
        // No document exists yet, so this failure only restores the page and does not wait for the
        // script to finish.
        if (webView.width <= 0 || webView.contentHeight <= 0) {
            finishExportMode(webView)
            finished(Result.failure(IllegalStateException("Page is not ready for PDF export")))
            return
        }

        val document = PdfDocument()
        val pageLongEdge = if (landscape) A4_LONG_EDGE else A4_SHORT_EDGE
        val pageShortEdge = if (landscape) A4_SHORT_EDGE else A4_LONG_EDGE
        val contentWidth = (pageLongEdge - PAGE_MARGIN * 2).toFloat()
        val contentHeight = pageShortEdge - PAGE_MARGIN * 2
        try {
            // Scale the WebView's width to the page's content width and slice its
            // height into as many pages as needed.
            val sourceWidth = webView.width.toFloat()
            // Portrait example: a 547-point content width on a 1080 px view gives a scale of about
            // 0.506. That makes each slice about 1568 view px tall, so a 4000 px page needs
            // ceil(2.55), which is 3 pages.
            val scale = contentWidth / sourceWidth
            // contentHeight is in CSS pixels, so it is multiplied by the view scale to get view
            // pixels. The larger of that and the view's own height is used.
            val measuredHeight = maxOf(
                webView.height,
                (webView.contentHeight * webView.scale).toInt(),
            )
            val sourceSliceHeight = contentHeight / scale
            val pageCount = ceil(measuredHeight / sourceSliceHeight).toInt().coerceAtLeast(1)
            repeat(pageCount) { index ->
                val page = document.startPage(
                    PdfDocument.PageInfo.Builder(pageLongEdge, pageShortEdge, index + 1).create(),
                )
                try {
                    page.canvas.drawColor(Color.WHITE)
                    page.canvas.save()
                    page.canvas.translate(PAGE_MARGIN.toFloat(), PAGE_MARGIN.toFloat())
                    // The clip is applied before scaling, so it is in page points. The translate
                    // after scaling is in view pixels and moves each slice up to the page origin.
                    page.canvas.clipRect(0f, 0f, contentWidth, contentHeight.toFloat())
                    page.canvas.scale(scale, scale)
                    page.canvas.translate(0f, -index * sourceSliceHeight)
                    webView.draw(page.canvas)
                    page.canvas.restore()
                } finally {
                    document.finishPage(page)
                }
            }
        } catch (error: Exception) {
            // writeDocument is skipped, so the document is closed here.
            document.close()
            finishExportMode(webView) { finished(Result.failure(error)) }
            return
        }

        writeDocument(document, target) { result ->
            finishExportMode(webView) { finished(result) }
        }
    }

    /**
     * The single-thread executor runs writes one after another, including writes from different
     * exporters. The document is closed after writing whether or not the write succeeded, and the
     * result is posted back to the main thread.
     */
    private fun writeDocument(document: PdfDocument, target: Uri, finished: (Result<Unit>) -> Unit) {
        io.execute {
            val result = runCatching {
                // openOutputStream can return null, which is turned into an error here. Mode "w"
                // writes the file from the start.
                contentResolver.openOutputStream(target, "w")?.use(document::writeTo)
                    ?: error("Unable to open PDF destination")
            }
            document.close()
            Handler(Looper.getMainLooper()).post { finished(result) }
        }
    }

    /**
     * A detached view skips the script and calls restored directly. The default empty callback is
     * used where nothing has to wait.
     */
    private fun finishExportMode(webView: WebView, restored: () -> Unit = {}) {
        if (webView.isAttachedToWindow) webView.evaluateJavascript(END_EXPORT_SCRIPT) { restored() }
        else restored()
    }

    private companion object {
        /**
         * A4 size in PDF points, at 72 points to the inch.
         */
        const val A4_LONG_EDGE = 842
        const val A4_SHORT_EDGE = 595
        const val PAGE_MARGIN = 24
        const val EXPORT_LAYOUT_DELAY_MS = 180L
        /**
         * Shared by all instances.
         */
        val io: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Adds a stylesheet that hides .no-print and html2canvas-ignored elements, then collects
         * the visible sheets and saves the scroll position and body style. stage moves one sheet
         * into hidden shallow copies of its ancestors so that scoped styles still apply. It fixes
         * the sheet at the top-left and scales it to the viewport. It hides the body while keeping
         * the sheet visible and returns the sheet's scaled size. restore puts the sheet back at
         * its marker comment.
         */
        const val BEGIN_EXPORT_SCRIPT = """
            (function(){
              var id='athlos-android-pdf-style';
              var style=document.getElementById(id);
              if(!style){
                style=document.createElement('style');
                style.id=id;
                style.textContent='.no-print,[data-html2canvas-ignore]{display:none!important}';
                document.head.appendChild(style);
              }
              document.documentElement.classList.add('athlos-android-pdf-export');
              var selector=document.querySelector('.new-report-export')
                ? '.new-report-export [data-report-export-sheet]' : '.brief-report-sheet';
              var pages=Array.prototype.filter.call(document.querySelectorAll(selector),function(node){
                return node.offsetWidth>0 && node.offsetHeight>0;
              });
              var state={x:window.scrollX,y:window.scrollY,bodyStyle:document.body.getAttribute('style'),active:null};
              state.restore=function(){
                if(!state.active)return;
                var item=state.active;
                if(item.marker.isConnected)item.marker.parentNode.insertBefore(item.node,item.marker);
                else item.node.remove();
                item.marker.remove();
                item.host.remove();
                if(item.style===null)item.node.removeAttribute('style');
                else item.node.setAttribute('style',item.style);
                state.active=null;
              };
              state.stage=function(index){
                state.restore();
                var node=pages[index],width=node.offsetWidth,height=node.offsetHeight;
                var marker=document.createComment('athlos-pdf-sheet');
                node.parentNode.insertBefore(marker,node);
                var font=window.getComputedStyle(node).font;
                // Keep scoped/ancestor report styles without copying other sheets or canvases.
                var host=document.createElement('div'),parent=host,ancestors=[],ancestor=node.parentNode;
                while(ancestor&&ancestor!==document.body){ancestors.unshift(ancestor);ancestor=ancestor.parentNode;}
                ancestors.forEach(function(original){
                  var copy=original.cloneNode(false);
                  copy.removeAttribute('id');
                  copy.style.cssText+=';position:static!important;transform:none!important;filter:none!important;perspective:none!important;contain:none!important;overflow:visible!important;visibility:hidden!important;';
                  parent.appendChild(copy);parent=copy;
                });
                state.active={node:node,marker:marker,style:node.getAttribute('style'),host:host};
                document.body.appendChild(host);
                parent.appendChild(node);
                var fit=Math.min(window.innerWidth/width,window.innerHeight/height);
                node.style.cssText+=';position:fixed!important;top:0!important;left:0!important;right:auto!important;bottom:auto!important;margin:0!important;max-width:none!important;box-sizing:border-box!important;visibility:visible!important;z-index:2147483647!important;transform-origin:0 0!important;';
                node.style.setProperty('width',width+'px','important');
                node.style.setProperty('height',height+'px','important');
                node.style.setProperty('transform','scale('+fit+')','important');
                if(font)node.style.font=font;
                document.body.style.setProperty('visibility','hidden','important');
                window.scrollTo(0,0);
                var rect=node.getBoundingClientRect();
                return {width:rect.width,height:rect.height,viewportWidth:window.innerWidth};
              };
              window.__athlosPdfPages=state;
              window.scrollTo(0,0);
              return pages.length;
            })();
        """
        /**
         * Puts the staged sheet back, restores the body style and scroll position, and removes the
         * state, the class and the stylesheet. Steps that need the state object are skipped if it
         * is missing.
         */
        const val END_EXPORT_SCRIPT = """
            (function(){
              var state=window.__athlosPdfPages;
              if(state){
                state.restore();
                if(state.bodyStyle===null)document.body.removeAttribute('style');
                else document.body.setAttribute('style',state.bodyStyle);
                window.scrollTo(state.x,state.y);
                delete window.__athlosPdfPages;
              }
              document.documentElement.classList.remove('athlos-android-pdf-export');
              var style=document.getElementById('athlos-android-pdf-style');
              if(style) style.remove();
            })();
        """
    }
}
