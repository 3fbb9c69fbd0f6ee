/*
 * Keeps a local SQLite record of vault folders and document metadata, and hands rows back as
 * org.json objects for the caller to pass on. onCreate builds the two tables and seeds the default
 * folders, and onOpen adds the soft-delete columns to older tables on every open. Documents move
 * from live to trash by setting is_deleted and deleted_at; restore clears both, and purge,
 * emptyTrash or the retention sweep remove rows for good. Every read goes through
 * cursorToDocument, so all document lists return the same JSON shape. Timestamps are fixed-width
 * UTC strings, so comparing them as text also orders them in time.
 */
package com.welrilio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each public method opens the database through getReadableDatabase or getWritableDatabase itself,
 * so callers never hold a handle and need not call them in any order.
 */
public class VaultDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "vault_metadata.db";
    /**
     * The version stays at 1, so SQLiteOpenHelper never calls onUpgrade; schema additions for
     * existing installs are made in onOpen instead.
     */
    private static final int DATABASE_VERSION = 1;

    public VaultDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not exist yet. The documents table here already has
     * is_deleted and deleted_at, so the later onOpen check finds both and adds nothing.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create folders table
        db.execSQL("CREATE TABLE folders (" +
                "id TEXT PRIMARY KEY," +
                "name TEXT UNIQUE," +
                "is_immutable INTEGER DEFAULT 0," +
                "created_at TEXT" +
                ");");

        // Create documents table
        db.execSQL("CREATE TABLE documents (" +
                "id TEXT PRIMARY KEY," +
                "title TEXT," +
                "original_filename TEXT," +
                "content_type TEXT," +
                "file_size_bytes INTEGER," +
                "encrypted_file_path TEXT," +
                "is_locked INTEGER DEFAULT 0," +
                "document_type TEXT DEFAULT 'Uncategorized'," +
                "folder_id TEXT," +
                "extracted_name TEXT," +
                "extracted_dob TEXT," +
                "biometric_update_date TEXT," +
                "id_number TEXT," +
                "father_name TEXT," +
                "gender TEXT," +
                "ocr_text TEXT," +
                "is_deleted INTEGER DEFAULT 0," +
                "deleted_at TEXT," +
                "created_at TEXT," +
                "updated_at TEXT," +
                "FOREIGN KEY(folder_id) REFERENCES folders(id)" +
                ");");

        // Seed default folders
        seedDefaultFolders(db);
    }

    /**
     * Runs on every open, after onCreate on a fresh install, so a table from a build without the
     * soft-delete columns gets them before any query uses them.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Add the soft-delete columns if the existing table lacks them
        try {
            Cursor cursor = db.rawQuery("PRAGMA table_info(documents)", null);
            boolean hasIsDeleted = false;
            boolean hasDeletedAt = false;
            while (cursor.moveToNext()) {
                String colName = cursor.getString(1);
                if ("is_deleted".equalsIgnoreCase(colName)) hasIsDeleted = true;
                if ("deleted_at".equalsIgnoreCase(colName)) hasDeletedAt = true;
            }
            cursor.close();
            
            if (!hasIsDeleted) {
                // ADD COLUMN with DEFAULT 0 gives every existing row is_deleted = 0, so all of
                // them stay visible in listDocuments.
                db.execSQL("ALTER TABLE documents ADD COLUMN is_deleted INTEGER DEFAULT 0;");
            }
            if (!hasDeletedAt) {
                db.execSQL("ALTER TABLE documents ADD COLUMN deleted_at TEXT;");
            }
            
            // Rename the old system folder to its current name
            db.execSQL("UPDATE folders SET name = 'Original Documents' WHERE name = 'Vault Source (Immutable)'");
        } catch (Exception e) {
            // Failures here are only printed; opening the database still succeeds.
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Builds a new formatter on each call, so no SimpleDateFormat instance is shared between
     * threads. The fraction field is the millisecond count padded to six digits (42 ms gives
     * 000042), which keeps every timestamp the same length.
     */
    private String getIsoTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * Inserts each default folder only when no row has that name yet, so calling it again adds
     * nothing. A new folder gets a random UUID as its id. The second entry of each pair is the
     * is_immutable flag, parsed from text: "1" marks the original-documents folder as immutable.
     */
    public void seedDefaultFolders(SQLiteDatabase db) {
        String[][] defaultFolders = {
            {"Original Documents", "1"},
            {"Processed & Exported", "0"},
            {"Identity & KYC", "0"}
        };

        for (String[] df : defaultFolders) {
            Cursor c = db.rawQuery("SELECT id FROM folders WHERE name = ?", new String[]{df[0]});
            if (!c.moveToFirst()) {
                ContentValues cv = new ContentValues();
                cv.put("id", UUID.randomUUID().toString());
                cv.put("name", df[0]);
                cv.put("is_immutable", Integer.parseInt(df[1]));
                cv.put("created_at", getIsoTimestamp());
                db.insert("folders", null, cv);
            }
            c.close();
        }
        
        // Safely auto-rename if old name exists
        try {
            // The same rename as in onOpen. It throws when "Original Documents" was just seeded
            // next to the old name, and the empty catch ignores that.
            db.execSQL("UPDATE folders SET name = 'Original Documents' WHERE name = 'Vault Source (Immutable)'");
        } catch (Exception e) {}
    }

    // --- Folder Operations ---
    public JSONArray getFolders() throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        // Sorting by created_at text puts the seeded folders first and user folders after them in
        // the order they were created.
        Cursor c = db.rawQuery("SELECT * FROM folders ORDER BY created_at ASC", null);
        JSONArray list = new JSONArray();
        while (c.moveToNext()) {
            JSONObject obj = new JSONObject();
            obj.put("id", c.getString(c.getColumnIndexOrThrow("id")));
            obj.put("name", c.getString(c.getColumnIndexOrThrow("name")));
            // The INTEGER flag becomes a JSON boolean; only the value 1 counts as true.
            obj.put("is_immutable", c.getInt(c.getColumnIndexOrThrow("is_immutable")) == 1);
            obj.put("created_at", c.getString(c.getColumnIndexOrThrow("created_at")));
            list.put(obj);
        }
        c.close();
        return list;
    }

    public JSONObject createFolder(String name) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        String id = UUID.randomUUID().toString();
        String now = getIsoTimestamp();
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("name", name);
        cv.put("is_immutable", 0);
        cv.put("created_at", now);
        // insertOrThrow raises an SQLException on failure, including a duplicate name under the
        // UNIQUE constraint. The caller therefore gets an exception and never a half-built result.
        long result = db.insertOrThrow("folders", null, cv);
        if (result == -1) throw new Exception("Failed to insert folder");

        JSONObject obj = new JSONObject();
        obj.put("id", id);
        obj.put("name", name);
        obj.put("is_immutable", false);
        obj.put("created_at", now);
        return obj;
    }

    /**
     * The update throws on a name already held by another folder. It throws "Folder not found"
     * when no row has the id. After the update the row is read back, so the returned object
     * reflects what is stored.
     */
    public JSONObject renameFolder(String folderId, String newName) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("name", newName);
        int rows = db.update("folders", cv, "id = ?", new String[]{folderId});
        if (rows == 0) throw new Exception("Folder not found");

        Cursor c = db.rawQuery("SELECT * FROM folders WHERE id = ?", new String[]{folderId});
        JSONObject obj = new JSONObject();
        if (c.moveToFirst()) {
            obj.put("id", c.getString(c.getColumnIndexOrThrow("id")));
            obj.put("name", c.getString(c.getColumnIndexOrThrow("name")));
            obj.put("is_immutable", c.getInt(c.getColumnIndexOrThrow("is_immutable")) == 1);
            obj.put("created_at", c.getString(c.getColumnIndexOrThrow("created_at")));
        }
        c.close();
        return obj;
    }

    /**
     * Removes the folder's documents outright, trashed ones included, without passing through the
     * trash. Documents go first so that no row is left pointing at a folder id that no longer
     * exists.
     */
    public void deleteFolder(String folderId) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // Delete all documents in the folder
        db.delete("documents", "folder_id = ?", new String[]{folderId});
        // Delete the folder itself
        db.delete("folders", "id = ?", new String[]{folderId});
    }

    // --- Document Operations ---
    public JSONArray listDocuments(String folderId) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        // A null or empty folderId lists live documents from all folders. Rows whose is_deleted is
        // NULL also count as live. Newest documents come first.
        if (folderId != null && !folderId.isEmpty()) {
            c = db.rawQuery("SELECT * FROM documents WHERE folder_id = ? AND (is_deleted = 0 OR is_deleted IS NULL) ORDER BY created_at DESC", new String[]{folderId});
        } else {
            c = db.rawQuery("SELECT * FROM documents WHERE (is_deleted = 0 OR is_deleted IS NULL) ORDER BY created_at DESC", null);
        }
        JSONArray list = new JSONArray();
        while (c.moveToNext()) {
            list.put(cursorToDocument(c));
        }
        c.close();
        return list;
    }

    public JSONArray listDeletedDocuments() throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        // Only rows flagged exactly 1 are returned, most recently trashed first.
        Cursor c = db.rawQuery("SELECT * FROM documents WHERE is_deleted = 1 ORDER BY deleted_at DESC", null);
        JSONArray list = new JSONArray();
        while (c.moveToNext()) {
            list.put(cursorToDocument(c));
        }
        c.close();
        return list;
    }

    /**
     * Returns null when no row has this id. A trashed document is still returned, with is_deleted
     * true.
     */
    public JSONObject getDocument(String docId) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM documents WHERE id = ?", new String[]{docId});
        JSONObject obj = null;
        if (c.moveToFirst()) {
            obj = cursorToDocument(c);
        }
        c.close();
        return obj;
    }

    public JSONObject insertDocument(JSONObject doc) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A caller-supplied id is kept; otherwise a random UUID is used. A duplicate id makes
        // insertOrThrow throw.
        String id = doc.optString("id", UUID.randomUUID().toString());
        String now = getIsoTimestamp();

        cv.put("id", id);
        cv.put("title", doc.optString("title", "Document"));
        cv.put("original_filename", doc.optString("original_filename", "document"));
        cv.put("content_type", doc.optString("content_type", "application/octet-stream"));
        cv.put("file_size_bytes", doc.optLong("file_size_bytes", 0));
        cv.put("encrypted_file_path", doc.optString("encrypted_file_path", ""));
        cv.put("is_locked", doc.optBoolean("is_locked", false) ? 1 : 0);
        cv.put("document_type", doc.optString("document_type", "Uncategorized"));
        // folder_id is stored only when the key is present and not JSON null. Any other case
        // leaves the document outside every folder.
        cv.put("folder_id", doc.has("folder_id") && !doc.isNull("folder_id") ? doc.optString("folder_id") : null);

        // isNull is true both for a missing key and for JSON null, so either leaves the extracted
        // field NULL in the row.
        cv.put("extracted_name", doc.isNull("extracted_name") ? null : doc.optString("extracted_name"));
        cv.put("extracted_dob", doc.isNull("extracted_dob") ? null : doc.optString("extracted_dob"));
        cv.put("biometric_update_date", doc.isNull("biometric_update_date") ? null : doc.optString("biometric_update_date"));
        cv.put("id_number", doc.isNull("id_number") ? null : doc.optString("id_number"));
        cv.put("father_name", doc.isNull("father_name") ? null : doc.optString("father_name"));
        cv.put("gender", doc.isNull("gender") ? null : doc.optString("gender"));
        cv.put("ocr_text", doc.isNull("ocr_text") ? null : doc.optString("ocr_text"));
        
        // New rows always start live, and created_at and updated_at get the same timestamp.
        cv.put("is_deleted", 0);
        cv.put("created_at", now);
        cv.put("updated_at", now);

        db.insertOrThrow("documents", null, cv);
        // Reads the row back so the result carries the stored defaults and timestamps, in the same
        // shape as every listing.
        return getDocument(id);
    }

    public JSONObject updateDocument(String docId, JSONObject fields) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        // Only keys present in fields are changed. For the nullable columns, a JSON null clears
        // the column; title and document_type keep their value.
        if (!fields.isNull("title")) cv.put("title", fields.getString("title"));
        if (!fields.isNull("document_type")) cv.put("document_type", fields.getString("document_type"));
        if (fields.has("folder_id")) {
            cv.put("folder_id", fields.isNull("folder_id") ? null : fields.getString("folder_id"));
        }
        if (fields.has("extracted_name")) cv.put("extracted_name", fields.isNull("extracted_name") ? null : fields.getString("extracted_name"));
        if (fields.has("extracted_dob")) cv.put("extracted_dob", fields.isNull("extracted_dob") ? null : fields.getString("extracted_dob"));
        if (fields.has("biometric_update_date")) cv.put("biometric_update_date", fields.isNull("biometric_update_date") ? null : fields.getString("biometric_update_date"));
        if (fields.has("id_number")) cv.put("id_number", fields.isNull("id_number") ? null : fields.getString("id_number"));
        if (fields.has("father_name")) cv.put("father_name", fields.isNull("father_name") ? null : fields.getString("father_name"));
        if (fields.has("gender")) cv.put("gender", fields.isNull("gender") ? null : fields.getString("gender"));
        if (fields.has("ocr_text")) cv.put("ocr_text", fields.isNull("ocr_text") ? null : fields.getString("ocr_text"));
        // getBoolean throws a JSONException when the value cannot be read as a boolean, and then
        // nothing is updated.
        if (fields.has("is_locked")) cv.put("is_locked", fields.getBoolean("is_locked") ? 1 : 0);

        // updated_at is always set, so the ContentValues are never empty even when fields has no
        // known keys; SQLiteDatabase.update rejects empty values.
        cv.put("updated_at", getIsoTimestamp());

        db.update("documents", cv, "id = ?", new String[]{docId});
        // The update's row count is not checked; an unknown docId simply makes getDocument return
        // null.
        return getDocument(docId);
    }

    public void softDeleteDocument(String docId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 1);
        cv.put("deleted_at", getIsoTimestamp());
        // An unknown id updates nothing and raises no error. Calling it again on a trashed
        // document moves deleted_at forward, which restarts its retention period.
        db.update("documents", cv, "id = ?", new String[]{docId});
    }

    public void deleteDocument(String docId) {
        softDeleteDocument(docId);
    }

    public void restoreDocument(String docId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", 0);
        // deleted_at is cleared, so a restored document no longer counts toward the retention
        // cutoff.
        cv.putNull("deleted_at");
        db.update("documents", cv, "id = ?", new String[]{docId});
    }

    public void purgeDocument(String docId) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("documents", "id = ?", new String[]{docId});
    }

    public void emptyTrash() {
        SQLiteDatabase db = getWritableDatabase();
        // Permanently removes every trashed row in all folders, whatever its age.
        db.delete("documents", "is_deleted = 1", null);
    }

    public void purgeExpiredDeletedDocuments(int retentionDays) {
        // Zero or a negative value falls back to 30 days.
        if (retentionDays <= 0) retentionDays = 30;
        // The 24L makes the product a long. For 30 days it is 2,592,000,000 ms, which is above
        // Integer.MAX_VALUE (2,147,483,647), so int arithmetic would wrap around.
        long cutoffMs = System.currentTimeMillis() - (retentionDays * 24L * 60L * 60L * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String cutoffIso = sdf.format(new Date(cutoffMs));
        
        SQLiteDatabase db = getWritableDatabase();
        // The cutoff uses the same fixed-width format as deleted_at, so a text comparison is also
        // a time comparison. A trashed row with a NULL deleted_at never matches, because NULL < ?
        // is not true.
        db.delete("documents", "is_deleted = 1 AND deleted_at < ?", new String[]{cutoffIso});
    }

    // Folder for derived files: the export folder when the original folder is immutable
    public String getDerivedFolderId(String originalFolderId) {
        if (originalFolderId == null || originalFolderId.isEmpty()) return null;
        SQLiteDatabase db = getReadableDatabase();
        
        // If current folder is immutable, return the exported folder id
        Cursor c = db.rawQuery("SELECT is_immutable FROM folders WHERE id = ?", new String[]{originalFolderId});
        boolean isImmutable = false;
        if (c.moveToFirst()) {
            isImmutable = c.getInt(0) == 1;
        }
        c.close();

        if (isImmutable) {
            // The export folder is found by its name. If that folder has been renamed or removed,
            // the original folder id is returned even though that folder is immutable.
            Cursor cProc = db.rawQuery("SELECT id FROM folders WHERE name = 'Processed & Exported'", null);
            String procId = originalFolderId;
            if (cProc.moveToFirst()) {
                procId = cProc.getString(0);
            }
            cProc.close();
            return procId;
        }
        return originalFolderId;
    }

    /**
     * Required columns use getColumnIndexOrThrow, so a cursor without them throws. is_deleted and
     * deleted_at use getColumnIndex, which returns -1 when the column is missing; those values
     * then become false and JSON null.
     */
    private JSONObject cursorToDocument(Cursor c) throws Exception {
        JSONObject obj = new JSONObject();
        obj.put("id", c.getString(c.getColumnIndexOrThrow("id")));
        obj.put("title", c.getString(c.getColumnIndexOrThrow("title")));
        obj.put("original_filename", c.getString(c.getColumnIndexOrThrow("original_filename")));
        obj.put("content_type", c.getString(c.getColumnIndexOrThrow("content_type")));
        obj.put("file_size_bytes", c.getLong(c.getColumnIndexOrThrow("file_size_bytes")));
        obj.put("encrypted_file_path", c.getString(c.getColumnIndexOrThrow("encrypted_file_path")));
        obj.put("is_locked", c.getInt(c.getColumnIndexOrThrow("is_locked")) == 1);
        obj.put("document_type", c.getString(c.getColumnIndexOrThrow("document_type")));
        
        int fIdx = c.getColumnIndexOrThrow("folder_id");
        // JSONObject.NULL keeps the key present in the output, whereas putting a plain Java null
        // would remove the key.
        obj.put("folder_id", c.isNull(fIdx) ? JSONObject.NULL : c.getString(fIdx));

        int nIdx = c.getColumnIndexOrThrow("extracted_name");
        obj.put("extracted_name", c.isNull(nIdx) ? JSONObject.NULL : c.getString(nIdx));
        
        int dIdx = c.getColumnIndexOrThrow("extracted_dob");
        obj.put("extracted_dob", c.isNull(dIdx) ? JSONObject.NULL : c.getString(dIdx));
        
        int bIdx = c.getColumnIndexOrThrow("biometric_update_date");
        obj.put("biometric_update_date", c.isNull(bIdx) ? JSONObject.NULL : c.getString(bIdx));
        
        int idIdx = c.getColumnIndexOrThrow("id_number");
        obj.put("id_number", c.isNull(idIdx) ? JSONObject.NULL : c.getString(idIdx));
        
        int fnIdx = c.getColumnIndexOrThrow("father_name");
        obj.put("father_name", c.isNull(fnIdx) ? JSONObject.NULL : c.getString(fnIdx));
        
        int gIdx = c.getColumnIndexOrThrow("gender");
        obj.put("gender", c.isNull(gIdx) ? JSONObject.NULL : c.getString(gIdx));
        
        int oIdx = c.getColumnIndexOrThrow("ocr_text");
        obj.put("ocr_text", c.isNull(oIdx) ? JSONObject.NULL : c.getString(oIdx));
        
        int delIdx = c.getColumnIndex("is_deleted");
        obj.put("is_deleted", delIdx != -1 && c.getInt(delIdx) == 1);
        
        int delAtIdx = c.getColumnIndex("deleted_at");
        obj.put("deleted_at", delAtIdx != -1 && !c.isNull(delAtIdx) ? c.getString(delAtIdx) : JSONObject.NULL);
        
        obj.put("created_at", c.getString(c.getColumnIndexOrThrow("created_at")));
        obj.put("updated_at", c.getString(c.getColumnIndexOrThrow("updated_at")));
        
        return obj;
    }
}
