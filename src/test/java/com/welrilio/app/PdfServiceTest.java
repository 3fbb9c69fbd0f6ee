/*
 * Tests PdfService directly with the Robolectric application context, without an activity or the
 * bridge. It renders pages to PNG data URIs, detects password protection, and converts a JPEG into
 * a one-page PDF, which PDFBox then opens to inspect. Test PDFs come from the AppTestBase.pdf
 * helper.
 */
package com.welrilio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Strips the data-URI prefix and decodes the PNG so pixels can be checked.
     */
    private static Bitmap image(PdfService.RenderResult result) {
        byte[] png = Base64.decode(result.dataUri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void rendersTheAskedPageAndCountsPages() throws Exception {
        byte[] pdf = AppTestBase.pdf(null, new String[]{"First"}, new String[]{"Second", "page"});
        // Page indexes here start at 0: 0 and 1 are valid for two pages, and 2 throws
        // IllegalArgumentException.
        PdfService.RenderResult first = PdfService.renderPdfPageToPngB64(context, pdf, 0);
        PdfService.RenderResult second = PdfService.renderPdfPageToPngB64(context, pdf, 1);
        assertEquals(2, second.totalPages);
        assertTrue(second.dataUri.startsWith("data:image/png;base64,"));
        assertNotEquals(first.dataUri, second.dataUri);
        Bitmap page = image(second);
        // Pages are rendered at twice their size in points: 612 × 792 gives 1224 × 1584 pixels,
        // with an opaque white corner.
        assertEquals(612 * 2, page.getWidth());
        assertEquals(792 * 2, page.getHeight());
        assertEquals(0xFFFFFFFF, page.getPixel(5, 5));
        assertThrows(IllegalArgumentException.class, () -> PdfService.renderPdfPageToPngB64(context, pdf, 2));
        // After rendering, including the failed call, no .pdf file is left in the cache directory.
        assertEquals(0, context.getCacheDir().listFiles((dir, name) -> name.endsWith(".pdf")).length);
    }

    @Test
    public void onlyAPasswordProtectedPdfIsLocked() throws Exception {
        byte[] locked = AppTestBase.pdf("secret", new String[]{"Private"});
        assertTrue(PdfService.isPdfLocked(context, locked));
        // A locked PDF is not rendered: dataUri is null, yet totalPages still reports 1 instead of
        // throwing.
        PdfService.RenderResult unrendered = PdfService.renderPdfPageToPngB64(context, locked, 0);
        assertNull(unrendered.dataUri);
        assertEquals(1, unrendered.totalPages);
        assertFalse(PdfService.isPdfLocked(context, AppTestBase.pdf(null, new String[]{"Open"})));
        // Bytes that are not a PDF don't count as locked, but rendering them throws.
        assertFalse(PdfService.isPdfLocked(context, "not a pdf".getBytes("UTF-8")));
        assertThrows(Exception.class, () -> PdfService.renderPdfPageToPngB64(context, "not a pdf".getBytes("UTF-8"), 0));
    }

    @Test
    public void imagePdfEmbedsTheJpegOnAPageOfItsSize() throws Exception {
        byte[] jpeg = AppTestBase.encode(AppTestBase.textBitmap("Scan"), Bitmap.CompressFormat.JPEG);
        // The page's media box matches the image's pixel size, 900 × 120. The JPEG is embedded
        // as-is, so the raw stream equals the input and the suffix is jpg, and the renderer can
        // read the result.
        byte[] pdf = PdfService.convertImageToPdf(jpeg);
        try (PDDocument document = Loader.loadPDF(pdf)) {
            assertEquals(1, document.getNumberOfPages());
            assertEquals(900f, document.getPage(0).getMediaBox().getWidth(), 0f);
            assertEquals(120f, document.getPage(0).getMediaBox().getHeight(), 0f);
            PDImageXObject embedded = (PDImageXObject) document.getPage(0).getResources()
                    .getXObject(document.getPage(0).getResources().getXObjectNames().iterator().next());
            assertEquals("jpg", embedded.getSuffix());
            assertArrayEquals(jpeg, embedded.getCOSObject().createRawInputStream().readAllBytes());
        }
        assertEquals(1, PdfService.renderPdfPageToPngB64(context, pdf, 0).totalPages);
    }
}
