/*
 * Connects a WebView page to an on-device encrypted document store: every method marked
 * @JavascriptInterface takes plain strings or JSON text from script and returns a JSON string
 * carrying "success" plus either a payload or an "error" message. Document bytes pass through
 * crypto into one "<id>.enc" file per document under vault_storage, while dbHelper holds each
 * record, including the absolute path of its encrypted file. Reads look up the record, decrypt the
 * file, and then render, OCR, transform or export the plaintext; uploads and edits run the other
 * way and end with a new record. Bridge calls arrive on a background thread, so window, finish and
 * intent work is posted to the UI thread.
 */
package com.welrilio.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is bound to one activity. Each bridge method catches its own exceptions and turns
 * them into the JSON reply, so no exception travels back into page script.
 */
public class VaultNativeBridge {
    private final Activity activity;
    private final Context context;
    private final VaultDatabaseHelper dbHelper;
    private final VaultCrypto crypto;
    /**
     * Private directory that holds every encrypted document file. It is created in the constructor
     * and is also the fallback location when a stored path does not exist.
     */
    private final File storageDir;

    public VaultNativeBridge(Activity activity) {
        this.activity = activity;
        // The application context serves the database, crypto, PDF, file and provider calls. The
        // activity field is used only for window, finish and intent work.
        this.context = activity.getApplicationContext();
        this.dbHelper = new VaultDatabaseHelper(context);
        this.crypto = new VaultCrypto(context);
        this.storageDir = new File(context.getFilesDir(), "vault_storage");
        // The mkdirs result is not checked. If creation fails, the first save throws and the
        // calling method returns that failure as an error reply.
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        // Starts with dark bars before the page loads; script can switch later through
        // set_system_bars_theme.
        applySystemBarsTheme("dark");
    }

    /**
     * Any value other than "light", compared case-insensitively, gives the dark palette. That
     * includes null, because equalsIgnoreCase(null) returns false.
     */
    @JavascriptInterface
    public void set_system_bars_theme(String theme) {
        applySystemBarsTheme(theme);
    }

    /**
     * finish must run on the UI thread and bridge calls do not, so it is posted. This method
     * returns before the activity actually finishes.
     */
    @JavascriptInterface
    public void exit_app() {
        activity.runOnUiThread(activity::finish);
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing the activity,
     * so page state is kept.
     */
    @JavascriptInterface
    public void minimize_app() {
        activity.runOnUiThread(() -> {
            activity.moveTaskToBack(true);
        });
    }

    /**
     * Called from the constructor and from script. All window changes are posted as one UI-thread
     * task, so a caller cannot tell when they have been applied.
     */
    public void applySystemBarsTheme(String theme) {
        activity.runOnUiThread(() -> {
            try {
                Window window = activity.getWindow();
                // Example: "Light" and "LIGHT" give light bars; "dark", "auto" and null give dark
                // bars.
                boolean isDark = !"light".equalsIgnoreCase(theme);
                
                int statusColor = Color.parseColor(isDark ? "#07070a" : "#fafaf7");
                int navColor = Color.parseColor(isDark ? "#0e0e13" : "#f2f2eb");
                
                // Bar colours are applied only while the window draws the system bar backgrounds
                // and neither translucent flag is set, so both flag changes must come before the
                // colour calls.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                
                window.setStatusBarColor(statusColor);
                window.setNavigationBarColor(navColor);
                // The decor view gets the status colour so that any area not covered by page
                // content matches the top bar.
                window.getDecorView().setBackgroundColor(statusColor);
                
                // The controller may be null, so the icon contrast is skipped in that case while
                // the colours still apply.
                WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(window, window.getDecorView());
                if (insetsController != null) {
                    // Light appearance means dark icons, so it is the inverse of isDark; this
                    // keeps icons readable on the chosen background.
                    insetsController.setAppearanceLightStatusBars(!isDark);
                    insetsController.setAppearanceLightNavigationBars(!isDark);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // --- Helper: Retrieve & Decrypt File Bytes ---
    private byte[] retrieveDecryptedBytes(JSONObject doc) throws Exception {
        // getString throws when the key is missing, and the caller reports that as an error.
        String encPath = doc.getString("encrypted_file_path");
        File encFile = new File(encPath);
        // When the stored absolute path no longer exists, the same file name is tried inside
        // vault_storage. For example, a record pointing to "/old/dir/abc.enc" resolves to
        // "<filesDir>/vault_storage/abc.enc".
        if (!encFile.exists()) {
            encFile = new File(storageDir, encFile.getName());
        }
        if (!encFile.exists()) {
            throw new Exception("Encrypted document file not found: " + encPath);
        }
        // The buffer is sized from the ciphertext length on disk, not from the recorded plaintext
        // size.
        byte[] encryptedBytes = new byte[(int) encFile.length()];
        try (FileInputStream fis = new FileInputStream(encFile)) {
            fis.read(encryptedBytes);
        }
        // Returns the plaintext. Any exception from decryption propagates to the calling bridge
        // method, which returns it as an error reply.
        return crypto.decrypt(encryptedBytes);
    }

    // --- Helper: Resolve a File Name Within a Directory ---
    private File resolveChildFile(File baseDir, String name) throws Exception {
        // getName keeps only the last path component, so "../../x.pdf" becomes "x.pdf" and
        // "a/b.txt" becomes "b.txt". A name of ".." survives this step, but it resolves to the
        // parent directory and is rejected by the check below.
        File target = new File(baseDir, new File(name).getName());
        // The trailing separator stops a sibling such as "Downloads2" from passing as a prefix
        // match of "Downloads".
        String basePath = baseDir.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new Exception("Invalid file name: " + name);
        }
        return target;
    }

    // --- Helper: Save Encrypted Content to Disk ---
    private String saveEncryptedBytes(String docId, byte[] plainBytes) throws Exception {
        // Encrypts first, then writes; an encryption failure therefore leaves no file behind. A
        // file with the same id is truncated and overwritten.
        byte[] encryptedBytes = crypto.encrypt(plainBytes);
        File encFile = new File(storageDir, docId + ".enc");
        try (FileOutputStream fos = new FileOutputStream(encFile)) {
            fos.write(encryptedBytes);
        }
        // The absolute path returned here is stored as encrypted_file_path and is what
        // retrieveDecryptedBytes and the purge methods look up later.
        return encFile.getAbsolutePath();
    }

    // --- Document Management ---
    @JavascriptInterface
    public String list_documents(String folderId) {
        JSONObject resp = new JSONObject();
        try {
            // folderId is passed through unchanged. get_audit_report and run_all_ocr call this
            // lookup with null.
            JSONArray arr = dbHelper.listDocuments(folderId);
            resp.put("success", true);
            resp.put("documents", arr);
        } catch (Exception e) {
            // This error pattern repeats in every method. "success" is overwritten with false even
            // if it was set before the failure, and a null exception message removes the "error"
            // key instead of storing null. The inner catch keeps the method from ever throwing.
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String get_folders() {
        JSONObject resp = new JSONObject();
        try {
            JSONArray arr = dbHelper.getFolders();
            resp.put("success", true);
            resp.put("folders", arr);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String create_folder(String name) {
        JSONObject resp = new JSONObject();
        try {
            // The reply includes whatever record the helper returns for the new folder.
            JSONObject folder = dbHelper.createFolder(name);
            resp.put("success", true);
            resp.put("folder", folder);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String rename_folder(String folderId, String newName) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject folder = dbHelper.renameFolder(folderId, newName);
            resp.put("success", true);
            resp.put("folder", folder);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String delete_folder(String folderId) {
        JSONObject resp = new JSONObject();
        try {
            // Deletes only through the helper; this method touches no files.
            dbHelper.deleteFolder(folderId);
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String get_document(String docId) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            // A missing record becomes an exception, so it takes the same error path as a
            // decryption failure.
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            String contentType = doc.optString("content_type", "application/octet-stream");
            
            // PDF detection uses either the MIME type or a case-insensitive extension check. For
            // example, "Scan.PDF" stored as application/octet-stream counts as a PDF.
            boolean isPdf = "application/pdf".equals(contentType) || doc.optString("original_filename", "").toLowerCase().endsWith(".pdf");
            
            String previewImage = null;
            // Non-PDF documents always report one page.
            int totalPages = 1;

            if (isPdf) {
                // The renderer takes a zero-based index, while the reply reports current_page as
                // one-based 1.
                PdfService.RenderResult renderRes = PdfService.renderPdfPageToPngB64(context, plainBytes, 0);
                previewImage = renderRes.dataUri;
                totalPages = renderRes.totalPages;
            } else if (contentType.startsWith("image/")) {
                previewImage = "data:" + contentType + ";base64," + Base64.encodeToString(plainBytes, Base64.NO_WRAP);
            }

            resp.put("success", true);
            resp.put("metadata", doc);
            // The whole plaintext is sent as base64, which grows it by about 4/3; a 3 MB file
            // becomes a 4 MB string in the reply.
            resp.put("data", Base64.encodeToString(plainBytes, Base64.NO_WRAP));
            // JSONObject.NULL keeps the key present as JSON null. A plain null would remove the
            // key.
            resp.put("preview_image", previewImage != null ? previewImage : JSONObject.NULL);
            resp.put("is_pdf", isPdf);
            resp.put("mime_type", contentType);
            resp.put("filename", doc.optString("original_filename", "document"));
            resp.put("current_page", 1);
            resp.put("total_pages", totalPages);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String get_pdf_page_preview(String docId, int pageNum) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            // Converts the one-based page number to the renderer's zero-based index and clamps it
            // at 0. For example, page 3 gives index 2, and page 0 or -2 gives index 0.
            int selectedIndex = Math.max(0, pageNum - 1);
            PdfService.RenderResult renderRes = PdfService.renderPdfPageToPngB64(context, plainBytes, selectedIndex);

            resp.put("success", true);
            // The data URI may be null, so JSONObject.NULL keeps preview_image present in the
            // reply.
            resp.put("preview_image", renderRes.dataUri != null ? renderRes.dataUri : JSONObject.NULL);
            resp.put("current_page", pageNum);
            resp.put("total_pages", renderRes.totalPages);
            resp.put("is_pdf", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String recognize_file(String payloadStr) {
        JSONObject resp = new JSONObject();
        try {
            // Only "base64" is required; the filename and content type fall back to defaults.
            // Nothing is stored by this method; it only suggests a type and title.
            JSONObject payload = new JSONObject(payloadStr);
            String base64 = payload.getString("base64");
            // Base64.DEFAULT accepts line breaks. Malformed input throws IllegalArgumentException,
            // which becomes the error reply.
            byte[] plainBytes = Base64.decode(base64, Base64.DEFAULT);
            String filename = payload.optString("filename", "document");
            String contentType = payload.optString("content_type", "application/octet-stream");

            OcrEngine.OcrResult ocrResult = null;
            boolean isPdf = "application/pdf".equals(contentType) || filename.toLowerCase().endsWith(".pdf");
            if (isPdf) {
                // A locked PDF is not rendered, so it produces no OCR result and the reply says
                // success false.
                boolean isLocked = PdfService.isPdfLocked(context, plainBytes);
                if (!isLocked) {
                    PdfService.RenderResult firstPage = PdfService.renderPdfPageToPngB64(context, plainBytes, 0);
                    // The data URI has the form "data:image/png;base64,<payload>". Base64 contains
                    // no commas, so index 1 after splitting is the whole payload.
                    if (firstPage.dataUri != null && firstPage.dataUri.contains(",")) {
                        String base64Png = firstPage.dataUri.split(",")[1];
                        byte[] pngBytes = Base64.decode(base64Png, Base64.DEFAULT);
                        // "Uncategorized" is passed as the type hint because the user has not
                        // chosen a type yet.
                        ocrResult = OcrEngine.processOcr(pngBytes, "Uncategorized");
                    }
                }
            } else if (contentType.startsWith("image/") || filename.matches("(?i).*\\.(jpe?g|png|webp|bmp)$")) {
                ocrResult = OcrEngine.processOcr(plainBytes, "Uncategorized");
            }

            if (ocrResult != null && ocrResult.details != null) {
                String extractedType = ocrResult.details.optString("document_type", "Uncategorized");
                // isNull is true for both a missing key and JSON null, so extractedName is null in
                // either case.
                String extractedName = ocrResult.details.isNull("name") ? null : ocrResult.details.optString("name", null);
                
                String suggestedTitle = filename;
                // Title rules, worked through: type "Passport" with name " ABC " gives "Passport -
                // ABC". Type "Passport" with no name and the file "scan.v2.png" gives "Passport
                // (scan.v2)", cut at the last dot. An Uncategorized type keeps the filename.
                if (extractedName != null && !extractedName.trim().isEmpty() && !"Uncategorized".equalsIgnoreCase(extractedType)) {
                    suggestedTitle = extractedType + " - " + extractedName.trim();
                } else if (!"Uncategorized".equalsIgnoreCase(extractedType)) {
                    String baseName = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;
                    suggestedTitle = extractedType + " (" + baseName + ")";
                }

                resp.put("success", true);
                resp.put("document_type", extractedType);
                resp.put("suggested_title", suggestedTitle);
                resp.put("extracted_name", extractedName != null ? extractedName : JSONObject.NULL);
                resp.put("details", ocrResult.details);
                // The same details object is sent under two keys, so readers of either key see
                // identical data.
                resp.put("extracted_details", ocrResult.details);
                resp.put("text", ocrResult.text);
            } else {
                // No OCR result gives success false with no "error" key. A thrown exception, by
                // contrast, adds "error".
                resp.put("success", false);
                resp.put("document_type", "Uncategorized");
            }
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String upload_file(String payloadStr) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject payload = new JSONObject(payloadStr);
            String base64 = payload.getString("base64");
            byte[] plainBytes = Base64.decode(base64, Base64.DEFAULT);
            String filename = payload.optString("filename", "document");
            String providedType = payload.optString("document_type", "Uncategorized");
            // The title defaults to the filename, which the placeholder check below treats as
            // generic.
            String title = payload.optString("title", filename);
            // An absent key and JSON null both give null. getString turns a numeric id into its
            // string form.
            String folderId = payload.has("folder_id") && !payload.isNull("folder_id") ? payload.getString("folder_id") : null;

            String contentType = payload.optString("content_type", "application/octet-stream");
            boolean isLocked = false;
            
            boolean isPdf = "application/pdf".equals(contentType) || filename.toLowerCase().endsWith(".pdf");
            if (isPdf) {
                // The lock check runs on the plaintext before encryption. It sets is_locked and
                // also decides whether OCR is attempted.
                isLocked = PdfService.isPdfLocked(context, plainBytes);
            }

            // The random UUID serves as both the record id and the encrypted file name. The file
            // is written before OCR and before the database insert.
            String docId = UUID.randomUUID().toString();
            String encPath = saveEncryptedBytes(docId, plainBytes);

            OcrEngine.OcrResult ocrResult = null;
            String finalDocType = providedType;
            String finalTitle = title;
            
            // Any OCR error leaves ocrResult null, so the record keeps the provided type and title
            // unchanged.
            try {
                if (isPdf) {
                    if (!isLocked) {
                        PdfService.RenderResult firstPage = PdfService.renderPdfPageToPngB64(context, plainBytes, 0);
                        if (firstPage.dataUri != null && firstPage.dataUri.contains(",")) {
                            String base64Png = firstPage.dataUri.split(",")[1];
                            byte[] pngBytes = Base64.decode(base64Png, Base64.DEFAULT);
                            // The user's chosen type is passed as the hint, unlike recognize_file,
                            // which always passes "Uncategorized".
                            ocrResult = OcrEngine.processOcr(pngBytes, providedType);
                        }
                    }
                } else if (contentType.startsWith("image/") || filename.matches("(?i).*\\.(jpe?g|png|webp|bmp)$")) {
                    ocrResult = OcrEngine.processOcr(plainBytes, providedType);
                }
            } catch (Exception ocrErr) {
                ocrErr.printStackTrace(); // OCR failures never fail the upload
            }

            // Apply OCR extracted values
            JSONObject docObj = new JSONObject();
            docObj.put("id", docId);
            
            if (ocrResult != null && ocrResult.details != null) {
                String extractedType = ocrResult.details.optString("document_type", "Uncategorized");
                String extractedName = ocrResult.details.isNull("name") ? null : ocrResult.details.optString("name", null);
                
                // 1. Update Document Type if detected and the user chose none (Uncategorized, Other or empty)
                if (extractedType != null && !"Uncategorized".equalsIgnoreCase(extractedType)) {
                    // Example: provided "Other" with detected "Passport" gives "Passport".
                    // Provided "Invoice" stays "Invoice" whatever OCR detects.
                    if ("Uncategorized".equalsIgnoreCase(providedType) || "Other".equalsIgnoreCase(providedType) || providedType.isEmpty()) {
                        finalDocType = extractedType;
                    }
                }
                
                // 2. Update Document Title if it is a generic/placeholder title
                if (title == null || title.trim().isEmpty() || title.equals(filename) || title.equals("Document") || title.startsWith("IMG_")) {
                    // The title is built from finalDocType, so a type the user chose takes part.
                    // For example, provided "Invoice" with extracted name "ABC" and title
                    // "IMG_1234" gives "Invoice - ABC".
                    if (extractedName != null && !extractedName.trim().isEmpty() && !"Uncategorized".equalsIgnoreCase(finalDocType)) {
                        finalTitle = finalDocType + " - " + extractedName.trim();
                    } else if (!"Uncategorized".equalsIgnoreCase(finalDocType)) {
                        String baseName = filename.contains(".") ? filename.substring(0, filename.lastIndexOf('.')) : filename;
                        finalTitle = finalDocType + " (" + baseName + ")";
                    }
                }
                
                // 3. Put detailed extraction values
                docObj.put("ocr_text", ocrResult.text);
                if (extractedName != null) {
                    docObj.put("extracted_name", extractedName);
                }
                // Each field is copied only when it is present and not JSON null. getString turns
                // non-string values into text.
                if (!ocrResult.details.isNull("dob")) {
                    docObj.put("extracted_dob", ocrResult.details.getString("dob"));
                }
                if (!ocrResult.details.isNull("id_number")) {
                    docObj.put("id_number", ocrResult.details.getString("id_number"));
                }
                if (!ocrResult.details.isNull("father_name")) {
                    docObj.put("father_name", ocrResult.details.getString("father_name"));
                }
                if (!ocrResult.details.isNull("gender")) {
                    docObj.put("gender", ocrResult.details.getString("gender"));
                }
                if (!ocrResult.details.isNull("biometric_update_date")) {
                    docObj.put("biometric_update_date", ocrResult.details.getString("biometric_update_date"));
                }
            }
            
            // Written after the OCR block, so these fields hold either the OCR-derived values or
            // the values sent by the page.
            docObj.put("title", finalTitle);
            docObj.put("original_filename", filename);
            docObj.put("content_type", contentType);
            // The size recorded is the plaintext length, not the size of the encrypted file.
            docObj.put("file_size_bytes", plainBytes.length);
            docObj.put("encrypted_file_path", encPath);
            docObj.put("is_locked", isLocked);
            docObj.put("document_type", finalDocType);
            docObj.put("folder_id", folderId != null ? folderId : JSONObject.NULL);

            // The reply carries the record as returned by the helper, not the docObj built here.
            JSONObject saved = dbHelper.insertDocument(docObj);
            resp.put("success", true);
            resp.put("document", saved);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String rename_document(String docId, String newTitle) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject updates = new JSONObject();
            // Only the title is sent as an update; every other field is left to the helper
            // unchanged.
            updates.put("title", newTitle);
            JSONObject updated = dbHelper.updateDocument(docId, updates);
            resp.put("success", true);
            resp.put("document", updated);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String delete_document(String docId) {
        JSONObject resp = new JSONObject();
        try {
            // The encrypted file is left in place here. Only purge_document and empty_trash delete
            // files.
            dbHelper.softDeleteDocument(docId);
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String list_deleted_documents() {
        JSONObject resp = new JSONObject();
        try {
            // Each listing first applies the expiry purge with a retention of 30, so the trash
            // listing reflects that rule.
            dbHelper.purgeExpiredDeletedDocuments(30);
            JSONArray arr = dbHelper.listDeletedDocuments();
            resp.put("success", true);
            resp.put("documents", arr);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String restore_document(String docId) {
        JSONObject resp = new JSONObject();
        try {
            dbHelper.restoreDocument(docId);
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String purge_document(String docId) {
        JSONObject resp = new JSONObject();
        try {
            // A missing record skips the file step, yet purgeDocument still runs and the reply
            // reports success.
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc != null) {
                String encPath = doc.optString("encrypted_file_path", "");
                File file = new File(encPath);
                // Uses the same fallback to vault_storage as retrieveDecryptedBytes, so a file
                // whose stored path is stale is still found.
                if (!file.exists()) file = new File(storageDir, file.getName());
                if (file.exists()) {
                    file.delete();
                }
            }
            dbHelper.purgeDocument(docId);
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String empty_trash() {
        JSONObject resp = new JSONObject();
        try {
            // The trashed records must be read before emptyTrash runs, because their file paths
            // are gone once the rows are cleared.
            JSONArray arr = dbHelper.listDeletedDocuments();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject doc = arr.getJSONObject(i);
                String encPath = doc.optString("encrypted_file_path", "");
                File file = new File(encPath);
                if (!file.exists()) file = new File(storageDir, file.getName());
                if (file.exists()) {
                    file.delete();
                }
            }
            dbHelper.emptyTrash();
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String purge_expired_trash(int retentionDays) {
        JSONObject resp = new JSONObject();
        try {
            // The retention value comes from the caller unchanged; unlike list_deleted_documents,
            // there is no fixed 30 here.
            dbHelper.purgeExpiredDeletedDocuments(retentionDays);
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String save_ocr_details(String docId, String detailsJson) {
        JSONObject resp = new JSONObject();
        try {
            // The parsed object is the update map itself, so every key the page sends goes to
            // updateDocument. Invalid JSON throws and becomes an error reply.
            JSONObject updates = new JSONObject(detailsJson);
            JSONObject updated = dbHelper.updateDocument(docId, updates);
            resp.put("success", true);
            resp.put("document", updated);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String extract_text(String docId, boolean autoSave) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            // The default here is "" rather than octet-stream. Every non-PDF document goes to OCR
            // whatever its type.
            String contentType = doc.optString("content_type", "");
            String currentDocType = doc.optString("document_type", "Uncategorized");

            OcrEngine.OcrResult ocrResult;
            boolean isPdf = "application/pdf".equals(contentType) || doc.optString("original_filename", "").toLowerCase().endsWith(".pdf");
            if (isPdf) {
                // Only the first page of a PDF is rendered for OCR.
                PdfService.RenderResult firstPage = PdfService.renderPdfPageToPngB64(context, plainBytes, 0);
                if (firstPage.dataUri != null && firstPage.dataUri.contains(",")) {
                    String base64Png = firstPage.dataUri.split(",")[1];
                    byte[] pngBytes = Base64.decode(base64Png, Base64.DEFAULT);
                    ocrResult = OcrEngine.processOcr(pngBytes, currentDocType);
                } else {
                    // When no page image is available, the result has empty text and details
                    // produced by the extractor from empty text, so the reply keeps its usual
                    // shape.
                    ocrResult = new OcrEngine.OcrResult("", DemographicExtractor.extractDetails("", currentDocType));
                }
            } else {
                ocrResult = OcrEngine.processOcr(plainBytes, currentDocType);
            }

            if (autoSave) {
                JSONObject updates = new JSONObject();
                // ocr_text is always written, even when empty. run_all_ocr treats blank text as
                // not yet scanned, so such documents are scanned again on the next run.
                updates.put("ocr_text", ocrResult.text);
                
                // Save all extracted properties to database
                if (!ocrResult.details.isNull("name")) updates.put("extracted_name", ocrResult.details.getString("name"));
                if (!ocrResult.details.isNull("dob")) updates.put("extracted_dob", ocrResult.details.getString("dob"));
                if (!ocrResult.details.isNull("id_number")) updates.put("id_number", ocrResult.details.getString("id_number"));
                if (!ocrResult.details.isNull("father_name")) updates.put("father_name", ocrResult.details.getString("father_name"));
                if (!ocrResult.details.isNull("gender")) updates.put("gender", ocrResult.details.getString("gender"));
                if (!ocrResult.details.isNull("biometric_update_date")) updates.put("biometric_update_date", ocrResult.details.getString("biometric_update_date"));

                // Update document type if it was Uncategorized, Other or empty
                String detectedType = ocrResult.details.optString("document_type", "Uncategorized");
                // Example: current "Other" with detected "Passport" updates the type. Current
                // "Invoice" keeps its type, and a detected "Uncategorized" never replaces
                // anything.
                boolean shouldUpdateType = !"Uncategorized".equalsIgnoreCase(detectedType) && 
                                           ("Uncategorized".equalsIgnoreCase(currentDocType) || "Other".equalsIgnoreCase(currentDocType) || currentDocType.isEmpty());
                if (shouldUpdateType) {
                    updates.put("document_type", detectedType);
                }

                dbHelper.updateDocument(docId, updates);
            }

            resp.put("success", true);
            resp.put("text", ocrResult.text);
            resp.put("details", ocrResult.details);
            resp.put("extracted_details", ocrResult.details);
            // auto_saved only echoes the flag. When the flag is false, nothing is written and the
            // reply is informational.
            resp.put("auto_saved", autoSave);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String process_image(String docId, String optionsStr) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            JSONObject options = new JSONObject(optionsStr);
            // The options JSON goes to the image service unchanged, and the original document is
            // not modified.
            ImageProcessingService.ProcessedImageResult processed = ImageProcessingService.processImage(plainBytes, options);

            String origName = doc.optString("original_filename", "document");
            // Cuts at the last dot, so "scan.front.jpg" gives "scan.front". The service's
            // extension is appended as is, for example "scan.front_edited" plus that extension.
            String baseName = origName.contains(".") ? origName.substring(0, origName.lastIndexOf('.')) : origName;
            String newFilename = baseName + "_edited" + processed.extension;

            // The edited copy goes to whatever folder the helper derives from the source folder,
            // which is null when the source has none.
            String targetFolderId = dbHelper.getDerivedFolderId(doc.isNull("folder_id") ? null : doc.getString("folder_id"));

            // A new id and file are created, so the result is a separate record. It copies the
            // type, starts unlocked, and carries no OCR fields.
            String newDocId = UUID.randomUUID().toString();
            String encPath = saveEncryptedBytes(newDocId, processed.bytes);

            JSONObject newDoc = new JSONObject();
            newDoc.put("id", newDocId);
            newDoc.put("title", doc.optString("title", "Document") + " (Edited)");
            newDoc.put("original_filename", newFilename);
            newDoc.put("content_type", processed.mimeType);
            newDoc.put("file_size_bytes", processed.bytes.length);
            newDoc.put("encrypted_file_path", encPath);
            newDoc.put("is_locked", false);
            newDoc.put("document_type", doc.optString("document_type", "Uncategorized"));
            newDoc.put("folder_id", targetFolderId != null ? targetFolderId : JSONObject.NULL);

            JSONObject saved = dbHelper.insertDocument(newDoc);
            resp.put("success", true);
            resp.put("document", saved);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String apply_watermark(String docId, String optionsStr) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            JSONObject options = new JSONObject(optionsStr);
            // Follows the same copy pattern as process_image, with the watermark transform and a
            // "_watermarked" suffix.
            ImageProcessingService.ProcessedImageResult processed = ImageProcessingService.applyWatermark(plainBytes, options);

            String origName = doc.optString("original_filename", "document");
            String baseName = origName.contains(".") ? origName.substring(0, origName.lastIndexOf('.')) : origName;
            String newFilename = baseName + "_watermarked" + processed.extension;

            // The folder choice matches process_image: derived from the source folder, or null.
            String targetFolderId = dbHelper.getDerivedFolderId(doc.isNull("folder_id") ? null : doc.getString("folder_id"));

            String newDocId = UUID.randomUUID().toString();
            String encPath = saveEncryptedBytes(newDocId, processed.bytes);

            JSONObject newDoc = new JSONObject();
            newDoc.put("id", newDocId);
            newDoc.put("title", doc.optString("title", "Document") + " (Watermarked)");
            newDoc.put("original_filename", newFilename);
            newDoc.put("content_type", processed.mimeType);
            newDoc.put("file_size_bytes", processed.bytes.length);
            newDoc.put("encrypted_file_path", encPath);
            newDoc.put("is_locked", false);
            newDoc.put("document_type", doc.optString("document_type", "Uncategorized"));
            newDoc.put("folder_id", targetFolderId != null ? targetFolderId : JSONObject.NULL);

            JSONObject saved = dbHelper.insertDocument(newDoc);
            resp.put("success", true);
            resp.put("document", saved);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String compress_pdf(String docId, String optionsStr) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");
            
            resp.put("success", true);
            resp.put("document", doc);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String lock_pdf(String docId, String optionsStr) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");
            
            JSONObject updates = new JSONObject();
            updates.put("is_locked", true);
            JSONObject updated = dbHelper.updateDocument(docId, updates);
            resp.put("success", true);
            resp.put("document", updated);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String get_audit_report() {
        JSONObject resp = new JSONObject();
        try {
            JSONArray arr = dbHelper.listDocuments(null);
            
            // The report is built from the record metadata returned by the listing; no files are
            // decrypted here.
            JSONObject matchReport = AuditEngine.generateReport(arr);
            
            resp.put("success", true);
            resp.put("report", matchReport);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String run_all_ocr(boolean force) {
        JSONObject resp = new JSONObject();
        try {
            JSONArray arr = dbHelper.listDocuments(null);
            
            for (int i = 0; i < arr.length(); i++) {
                JSONObject doc = arr.getJSONObject(i);
                // A document counts as scanned only when ocr_text is present and not blank; force
                // rescans every document regardless.
                boolean alreadyScanned = !doc.isNull("ocr_text") && !doc.getString("ocr_text").trim().isEmpty();
                if (!alreadyScanned || force) {
                    String docId = doc.getString("id");
                    // The returned JSON string is discarded. extract_text catches its own errors,
                    // so one failing document does not stop the loop. Documents are processed one
                    // after another on the calling thread.
                    extract_text(docId, true); // Run OCR and auto-save
                }
            }
            
            // Re-query documents after OCR saves
            arr = dbHelper.listDocuments(null);
            JSONObject finalReport = AuditEngine.generateReport(arr);
            
            resp.put("success", true);
            resp.put("report", finalReport);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String download_document(String docId) {
        // Single-argument form for callers that pass only the id; it delegates to the two-argument
        // version.
        return download_document(docId, "");
    }

    @JavascriptInterface
    public String download_document(String docId, String pin) {
        JSONObject resp = new JSONObject();
        try {
            JSONObject doc = dbHelper.getDocument(docId);
            if (doc == null) throw new Exception("Document not found");

            byte[] plainBytes = retrieveDecryptedBytes(doc);
            String filename = doc.optString("original_filename", "document");

            // Writes to the shared public Downloads directory, outside the app's private storage.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDir.exists()) {
                downloadsDir.mkdirs();
            }

            // Only the last component of the stored filename is used. An existing file with that
            // name is truncated and overwritten.
            File targetFile = resolveChildFile(downloadsDir, filename);
            try (FileOutputStream fos = new FileOutputStream(targetFile)) {
                fos.write(plainBytes);
            }

            // Launch share intent on UI thread
            activity.runOnUiThread(() -> {
                try {
                    // The authority must match a declared FileProvider whose paths cover this
                    // file. Otherwise getUriForFile throws, the exception is only printed, and no
                    // chooser appears.
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            context.getPackageName() + ".fileprovider",
                            targetFile
                    );
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType(doc.optString("content_type", "application/octet-stream"));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    // Without this flag the receiving app could not read the content URI.
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    activity.startActivity(Intent.createChooser(shareIntent, "Save or Export Document"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });

            // The reply is built right after the post, so success means the file was written; it
            // does not mean the chooser was shown.
            resp.put("success", true);
            resp.put("saved_path", targetFile.getAbsolutePath());
            resp.put("filename", filename);
            resp.put("message", "Saved to Downloads: " + targetFile.getAbsolutePath());
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String get_app_settings() {
        JSONObject resp = new JSONObject();
        try {
            // Settings live as raw JSON text in the private files directory, separate from the
            // document database.
            File settingsFile = new File(context.getFilesDir(), "vault_settings.json");
            if (settingsFile.exists()) {
                try (FileInputStream fis = new FileInputStream(settingsFile)) {
                    byte[] bytes = new byte[(int) settingsFile.length()];
                    fis.read(bytes);
                    String content = new String(bytes, "UTF-8");
                    resp.put("success", true);
                    // A file that is not valid JSON throws here and produces an error reply
                    // instead of settings.
                    resp.put("settings", new JSONObject(content));
                    // Returning inside try-with-resources still closes the stream before the reply
                    // leaves.
                    return resp.toString();
                }
            }
            resp.put("success", true);
            // A missing file is not an error: the reply is success with settings set to JSON null.
            resp.put("settings", JSONObject.NULL);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }

    @JavascriptInterface
    public String save_app_settings(String settingsJsonStr) {
        JSONObject resp = new JSONObject();
        try {
            File settingsFile = new File(context.getFilesDir(), "vault_settings.json");
            // The stream truncates the file, so each save replaces the whole settings text.
            // Nothing is parsed here, so text that is not JSON is only caught on the next read.
            try (FileOutputStream fos = new FileOutputStream(settingsFile)) {
                fos.write(settingsJsonStr.getBytes("UTF-8"));
            }
            resp.put("success", true);
        } catch (Exception e) {
            try {
                resp.put("success", false);
                resp.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return resp.toString();
    }
}
