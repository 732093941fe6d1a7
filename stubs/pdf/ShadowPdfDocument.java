/*
 * Stand-in for the platform's PDF writer behind android.graphics.pdf.PdfDocument, whose native
 * part Robolectric lacks: each started page is kept with its size, and writeTo writes a real PDF
 * of those pages through Apache PDFBox. Robolectric's canvases do not rasterise, so the pages
 * carry no drawn content. Registered for every run by the shadows setting in
 * src/test/resources/robolectric.properties.
 */
package pdf;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final AtomicLong HANDLES = new AtomicLong();
    /** The page sizes, width and height in points, of each open document. */
    private static final Map<Long, List<int[]>> DOCUMENTS = new ConcurrentHashMap<>();

    @Implementation
    protected long nativeCreateDocument() {
        long handle = HANDLES.incrementAndGet();
        DOCUMENTS.put(handle, new ArrayList<>());
        return handle;
    }

    /** Returns the native handle of a fresh canvas for the page. */
    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
            int contentLeft, int contentTop, int contentRight, int contentBottom) {
        DOCUMENTS.get(document).add(new int[] {pageWidth, pageHeight});
        return new Canvas().getNativeCanvasWrapper();
    }

    @Implementation
    protected void nativeFinishPage(long document) {}

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        try (PDDocument pdf = new PDDocument()) {
            for (int[] size : DOCUMENTS.get(document)) {
                pdf.addPage(new PDPage(new PDRectangle(size[0], size[1])));
            }
            pdf.save(out);
        }
    }

    @Implementation
    protected void nativeClose(long document) {
        DOCUMENTS.remove(document);
    }
}
