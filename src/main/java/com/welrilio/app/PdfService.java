/*
 * Handles PDFs with the platform PdfRenderer, which needs a file, so incoming bytes are written to
 * a cache file that each call deletes again. One method renders a chosen page to a PNG data URI
 * and counts the pages, and another only tests for a password. A third builds a one-page PDF
 * around JPEG bytes by hand, recording object offsets for its cross-reference table.
 */
package com.welrilio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PdfService {
    /**
     * dataUri is null for a locked document, and totalPages is then 1.
     */
    public static class RenderResult {
        public String dataUri;
        public int totalPages;

        public RenderResult(String dataUri, int totalPages) {
            this.dataUri = dataUri;
            this.totalPages = totalPages;
        }
    }

    // Page images are rendered at twice the page size in points so that text stays readable
    private static final int RENDER_SCALE = 2;

    // PdfRenderer reads from a file descriptor, so the bytes go through a temporary cache file
    private static File writeTempPdf(Context context, byte[] pdfBytes) throws Exception {
        // createTempFile gives each call its own name, so concurrent calls do not collide.
        File temp = File.createTempFile("render_", ".pdf", context.getCacheDir());
        try (FileOutputStream fos = new FileOutputStream(temp)) {
            fos.write(pdfBytes);
        }
        return temp;
    }

    public static RenderResult renderPdfPageToPngB64(Context context, byte[] pdfBytes, int pageIndex) throws Exception {
        File temp = writeTempPdf(context, pdfBytes);
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int totalPages = renderer.getPageCount();
            Bitmap bitmap;
            // An index outside 0 to totalPages-1 makes openPage throw, and the exception reaches
            // the caller after the file is deleted.
            try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
                // For example, a 612 by 792 point page becomes a 1224 by 1584 bitmap.
                bitmap = Bitmap.createBitmap(page.getWidth() * RENDER_SCALE, page.getHeight() * RENDER_SCALE, Bitmap.Config.ARGB_8888);
                // render draws the page over the bitmap's existing pixels, so this fill gives the
                // PNG a white rather than a transparent background.
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            // The pixels are freed once compressed; the bitmap is unusable afterwards.
            bitmap.recycle();
            // NO_WRAP keeps the Base64 on one line, as the data URI needs.
            String dataUri = "data:image/png;base64," + Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            return new RenderResult(dataUri, totalPages);
        } catch (SecurityException e) {
            // A password-protected document has no page to show; its callers go on without one
            return new RenderResult(null, 1);
        } finally {
            temp.delete();
        }
    }

    // A document that PdfRenderer refuses for its password counts as locked
    public static boolean isPdfLocked(Context context, byte[] pdfBytes) {
        File temp = null;
        try {
            temp = writeTempPdf(context, pdfBytes);
            new PdfRenderer(ParcelFileDescriptor.open(temp, ParcelFileDescriptor.MODE_READ_ONLY)).close();
            return false;
        } catch (SecurityException e) {
            return true;
        } catch (Exception e) {
            // Any other failure, such as bytes that are not a PDF, counts as unlocked.
            return false;
        } finally {
            if (temp != null) temp.delete();
        }
    }

    // A one-page PDF, the size of the image, that embeds the JPEG bytes as they are (DCTDecode)
    public static byte[] convertImageToPdf(byte[] jpegBytes) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read for the size; no pixels are decoded and the call returns null.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, bounds);
        int width = bounds.outWidth;
        int height = bounds.outHeight;
        // Bytes that cannot be decoded leave both sizes at -1.
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Failed to read image size.");

        // The cm matrix stretches the unit image square to width by height points, so one pixel
        // maps to one point and the image fills the MediaBox.
        String content = "q " + width + " 0 0 " + height + " 0 0 cm /Im0 Do Q";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();

        writeAscii(out, "%PDF-1.4\n");
        // Each offset is taken just before its object is written, in object order 1 to 5, because
        // the xref lists byte positions by object number.
        offsets.add(out.size());
        writeAscii(out, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets.add(out.size());
        writeAscii(out, "2 0 obj\n<< /Type /Pages /Kids [3 0 R] /Count 1 >>\nendobj\n");
        offsets.add(out.size());
        writeAscii(out, "3 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + width + " " + height + "] "
                + "/Resources << /XObject << /Im0 4 0 R >> >> /Contents 5 0 R >>\nendobj\n");
        offsets.add(out.size());
        writeAscii(out, "4 0 obj\n<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
                + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpegBytes.length + " >>\nstream\n");
        out.write(jpegBytes);
        writeAscii(out, "\nendstream\nendobj\n");
        offsets.add(out.size());
        writeAscii(out, "5 0 obj\n<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream\nendobj\n");

        int xrefOffset = out.size();
        // Size counts the five objects plus the free object 0, so it is 6; each entry is exactly
        // 20 bytes, including its trailing space and newline.
        StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        xref.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        writeAscii(out, xref.toString());
        return out.toByteArray();
    }

    private static void writeAscii(ByteArrayOutputStream out, String text) throws Exception {
        // All the text is ASCII, so one char is one byte and the recorded offsets stay exact.
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }
}
