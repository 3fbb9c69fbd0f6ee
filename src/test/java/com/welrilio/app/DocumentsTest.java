/*
 * Tests the document calls of the bridge end to end. Each test uploads bytes through the shared
 * base class, then reads them back through get_document, extract_text, recognize_file, lock_pdf,
 * compress_pdf or download_document, and checks the JSON answer. An upload encrypts the file into
 * vault_storage and runs OCR to fill in the type, title and identity fields. get_document decrypts
 * the file and builds a data-URI preview; for a PDF it renders pages to PNG. Answers report
 * failure through success and error fields rather than by throwing.
 */
package com.welrilio.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class DocumentsTest extends AppTestBase {
    /**
     * Text lines of a PAN card scan, used both as image text and as PDF page text; the plain-PDF
     * check searches OCR text for the number line, and the name line feeds the suggested title
     * "PAN Card - <name>".
     */
    static final String[] PAN = {"INCOME TAX DEPARTMENT", "Name", "PRIYA VERMA", "Permanent Account Number", "ABCDE1234F"};

    @Test
    public void uploadStoresEncryptedAndTitlesByOcr() throws Exception {
        // Renders the AADHAAR lines as a PNG so OCR has text to read; every field assert below
        // depends on what those lines contain.
        byte[] png = textPng(AADHAAR);
        JSONObject doc = upload(png, "IMG_0001.png", "image/png", null);
        // Reads the stored file straight from disk, without the bridge, to see what is actually
        // kept at rest.
        byte[] stored = Files.readAllBytes(new File(doc.getString("encrypted_file_path")).toPath());
        // The stored file is named after the document id plus ".enc" inside vault_storage, so the
        // id alone locates the encrypted copy.
        assertTrue(doc.getString("encrypted_file_path").endsWith("vault_storage/" + doc.getString("id") + ".enc"));
        // The stored bytes differ from the upload, and read as Latin-1 (one char per byte) they
        // don't contain "PNG", so the image header was not written in the clear.
        assertFalse(Arrays.equals(png, stored));
        assertFalse(new String(stored, "ISO-8859-1").contains("PNG"));
        assertEquals("Aadhaar Card", doc.getString("document_type"));
        // The title joins the detected type and the extracted name with " - ".
        assertEquals("Aadhaar Card - Rahul Kumar Sharma", doc.getString("title"));
        assertEquals("Rahul Kumar Sharma", doc.getString("extracted_name"));
        assertEquals("15/08/1990", doc.getString("extracted_dob"));
        assertEquals("1234 5678 9012", doc.getString("id_number"));
        assertEquals("Male", doc.getString("gender"));

        // A first argument of "secret" builds a password-protected PDF; the upload succeeds and
        // flags it is_locked instead of failing.
        JSONObject locked = upload(pdf("secret", new String[]{"Private"}), "locked.pdf", "application/pdf", null);
        assertTrue(locked.getBoolean("is_locked"));
        JSONObject lockedDoc = call(() -> bridge.get_document(locked.getString("id")));
        assertTrue(lockedDoc.getBoolean("success"));
        assertTrue(lockedDoc.getBoolean("is_pdf"));
        // A locked PDF can't be rendered without its password, so there is no preview, yet
        // get_document still succeeds and reports is_pdf.
        assertTrue(lockedDoc.isNull("preview_image"));
        // Text extraction on a locked PDF succeeds with empty text rather than an error, even when
        // saving is requested.
        JSONObject lockedText = call(() -> bridge.extract_text(locked.getString("id"), true));
        assertTrue(lockedText.getBoolean("success"));
        assertEquals("", lockedText.getString("text"));

        // With a null password the PDF opens, its page text reaches ocr_text, and type detection
        // works on PDFs as well as images.
        JSONObject plainPdf = upload(pdf(null, PAN), "scan.pdf", "application/pdf", null);
        assertFalse(plainPdf.getBoolean("is_locked"));
        assertTrue(plainPdf.getString("ocr_text").contains("ABCDE1234F"));
        assertEquals("PAN Card", plainPdf.getString("document_type"));
    }

    @Test
    public void recognizeSuggestsTypeAndTitleWithoutSaving() throws Exception {
        // recognize_file takes a JSON string with base64 bytes encoded NO_WRAP (no line breaks), a
        // filename and a content type.
        JSONObject payload = new JSONObject().put("base64", Base64.encodeToString(textPng(PAN), Base64.NO_WRAP))
                .put("filename", "scan.png").put("content_type", "image/png");
        JSONObject answer = call(() -> bridge.recognize_file(payload.toString()));
        assertTrue(answer.getBoolean("success"));
        assertEquals("PAN Card", answer.getString("document_type"));
        assertEquals("PAN Card - PRIYA VERMA", answer.getString("suggested_title"));
        assertEquals("PRIYA VERMA", answer.getString("extracted_name"));
        // The document list is still empty after recognition, so recognize_file only analyses and
        // never stores.
        assertEquals(0, call(() -> bridge.list_documents(null)).getJSONArray("documents").length());

        // For plain text the call reports failure but still returns document_type "Uncategorized",
        // so the caller always gets a type to show.
        payload.put("base64", Base64.encodeToString("plain words".getBytes("UTF-8"), Base64.NO_WRAP))
                .put("filename", "notes.txt").put("content_type", "text/plain");
        JSONObject text = call(() -> bridge.recognize_file(payload.toString()));
        assertFalse(text.getBoolean("success"));
        assertEquals("Uncategorized", text.getString("document_type"));
    }

    @Test
    public void getDocumentAnswersDataAndPreview() throws Exception {
        byte[] png = textPng("Hello");
        String imageId = upload(png, "hello.png", "image/png", null).getString("id");
        JSONObject image = call(() -> bridge.get_document(imageId));
        // The data field holds the decrypted upload, byte for byte.
        assertArrayEquals(png, Base64.decode(image.getString("data"), Base64.DEFAULT));
        // For an image the preview is the same bytes as a data URI, using the upload's content
        // type.
        assertEquals("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), image.getString("preview_image"));
        assertFalse(image.getBoolean("is_pdf"));

        // Two pages: the PAN lines, then a single line of text.
        String pdfId = upload(pdf(null, PAN, new String[]{"Second page"}), "two.pdf", "application/pdf", null).getString("id");
        JSONObject pdf = call(() -> bridge.get_document(pdfId));
        assertTrue(pdf.getBoolean("is_pdf"));
        assertEquals(2, pdf.getInt("total_pages"));
        // The PDF preview is a rendered PNG image of the first page, not the PDF bytes.
        assertTrue(pdf.getString("preview_image").startsWith("data:image/png;base64,iVBOR"));

        // Pages here are numbered from 1: page 2 of 2 succeeds and echoes current_page, while page
        // 3 fails. PdfService.renderPdfPageToPngB64 instead takes a zero-based index.
        JSONObject page2 = call(() -> bridge.get_pdf_page_preview(pdfId, 2));
        assertTrue(page2.getBoolean("success"));
        assertEquals(2, page2.getInt("current_page"));
        // A different image shows that page 2 was actually rendered, not page 1 again.
        assertNotEquals(pdf.getString("preview_image"), page2.getString("preview_image"));
        assertFalse(call(() -> bridge.get_pdf_page_preview(pdfId, 3)).getBoolean("success"));

        assertEquals("Document not found", call(() -> bridge.get_document("missing")).getString("error"));
    }

    @Test
    public void extractTextSavesOnlyWhenAsked() throws Exception {
        String id = upload(textPng(AADHAAR), "card.png", "image/png", null).getString("id");
        // Clears the type, name and OCR text first, so the later asserts show what extract_text
        // changes rather than what the upload already filled in.
        call(() -> bridge.save_ocr_details(id, "{\"document_type\":\"Uncategorized\",\"extracted_name\":null,\"ocr_text\":null}"));

        // With saving off, the details come back under "details" (name key "name") while the
        // stored metadata keeps its cleared values.
        JSONObject preview = call(() -> bridge.extract_text(id, false));
        assertEquals("Rahul Kumar Sharma", preview.getJSONObject("details").getString("name"));
        JSONObject unchanged = call(() -> bridge.get_document(id)).getJSONObject("metadata");
        assertTrue(unchanged.isNull("ocr_text"));
        assertEquals("Uncategorized", unchanged.getString("document_type"));

        // With saving on, the answer reports auto_saved, and ocr_text, extracted_name and
        // document_type are written back to the record.
        assertTrue(call(() -> bridge.extract_text(id, true)).getBoolean("auto_saved"));
        JSONObject saved = call(() -> bridge.get_document(id)).getJSONObject("metadata");
        assertTrue(saved.getString("ocr_text").contains("1234 5678 9012"));
        assertEquals("Rahul Kumar Sharma", saved.getString("extracted_name"));
        assertEquals("Aadhaar Card", saved.getString("document_type"));
    }

    @Test
    public void lockAndCompressPdf() throws Exception {
        String id = upload(pdf(null, new String[]{"Lease"}), "lease.pdf", "application/pdf", null).getString("id");
        // Empty options "{}" are enough to lock; the answer carries the updated document.
        assertTrue(call(() -> bridge.lock_pdf(id, "{}")).getJSONObject("document").getBoolean("is_locked"));
        JSONObject compressed = call(() -> bridge.compress_pdf(id, "{}"));
        assertTrue(compressed.getBoolean("success"));
        // Compression answers with the same document id rather than a new one.
        assertEquals(id, compressed.getJSONObject("document").getString("id"));
    }

    @Test
    public void downloadWritesTheDecryptedFileAndSharesIt() throws Exception {
        byte[] png = textPng("Receipt");
        String id = upload(png, "receipt.png", "image/png", null).getString("id");
        JSONObject answer = call(() -> bridge.download_document(id));
        // saved_path names the written file: it keeps the original filename and sits in a folder
        // named Download.
        File saved = new File(answer.getString("saved_path"));
        assertEquals("receipt.png", saved.getName());
        assertEquals("Download", saved.getParentFile().getName());
        // The file on disk equals the upload, so downloading writes decrypted bytes.
        assertArrayEquals(png, Files.readAllBytes(saved.toPath()));

        // A download also starts a share chooser; Robolectric records started activities, so the
        // next one is the chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared through a content URI under the app's FileProvider authority, typed
        // with the document's content type.
        assertEquals("content", stream.getScheme());
        assertEquals("com.welrilio.app.fileprovider", stream.getAuthority());
        assertEquals("image/png", share.getType());

        // An unknown id gives success false instead of throwing.
        assertFalse(call(() -> bridge.download_document("missing")).getBoolean("success"));
    }
}
