/*
 * Tests folders, document listing, renaming and the trash through the bridge, using small text
 * notes as documents. Trash state is kept in the deleted_at column of the documents table.
 * setDeletedDaysAgo rewrites that column directly through VaultDatabaseHelper, so retention can be
 * tested without waiting. The store starts with three seeded folders, so one created folder makes
 * four. VaultDatabaseHelper is also called directly to check folder redirection for derived files
 * and null handling on insert.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FoldersAndTrashTest extends AppTestBase {
    /**
     * Uploads a UTF-8 text note whose filename is the name plus ".txt"; a null folderId leaves it
     * outside any folder.
     */
    private JSONObject note(String name, Object folderId) throws Exception {
        return upload(("notes of " + name).getBytes(StandardCharsets.UTF_8), name + ".txt", "text/plain", folderId);
    }

    /**
     * Collects the ids from an answer's "documents" array in answer order, so comparing with
     * List.of also checks which ids appear.
     */
    private static List<String> ids(JSONObject answer) throws Exception {
        JSONArray documents = answer.getJSONArray("documents");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < documents.length(); i++) ids.add(documents.getJSONObject(i).getString("id"));
        return ids;
    }

    /**
     * Stamps deleted_at with a UTC time the given number of days ago, written by SQL past the
     * bridge, even on a document never put in the trash. 24L keeps the product in long: 400 days
     * is 34,560,000,000 ms, past int range.
     */
    private void setDeletedDaysAgo(String docId, int days) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = sdf.format(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
        new VaultDatabaseHelper(activity).getWritableDatabase()
                .execSQL("UPDATE documents SET deleted_at = ? WHERE id = ?", new Object[]{stamp, docId});
    }

    @Test
    public void foldersAreCreatedRenamedAndDeletedWithTheirDocuments() throws Exception {
        // Creating a second folder with the same name is refused, and the count is the three
        // seeded folders plus "Bank".
        JSONObject created = call(() -> bridge.create_folder("Bank"));
        assertTrue(created.getBoolean("success"));
        String folderId = created.getJSONObject("folder").getString("id");
        assertFalse(call(() -> bridge.create_folder("Bank")).getBoolean("success"));
        assertEquals(4, call(bridge::get_folders).getJSONArray("folders").length());

        // Renaming answers with the updated folder; an unknown id gives success false and the
        // error "Folder not found".
        assertEquals("Bank KYC", call(() -> bridge.rename_folder(folderId, "Bank KYC")).getJSONObject("folder").getString("name"));
        JSONObject unknown = call(() -> bridge.rename_folder("no-such-id", "X"));
        assertFalse(unknown.getBoolean("success"));
        assertEquals("Folder not found", unknown.getString("error"));

        // One note goes inside the folder and one outside, to show that deleting the folder takes
        // only its own documents.
        JSONObject inFolder = note("statement", folderId);
        JSONObject elsewhere = note("other", null);
        assertTrue(call(() -> bridge.delete_folder(folderId)).getBoolean("success"));
        // Back to the three seeded folders; the note in the deleted folder can no longer be
        // fetched, while the other note stays listed.
        assertEquals(3, call(bridge::get_folders).getJSONArray("folders").length());
        assertEquals(List.of(elsewhere.getString("id")), ids(call(() -> bridge.list_documents(null))));
        assertTrue(call(() -> bridge.get_document(inFolder.getString("id"))).getString("error").contains("not found"));
    }

    @Test
    public void documentsAreListedByFolderOrAllAndRenamed() throws Exception {
        String kyc = folderId("Identity & KYC");
        JSONObject a = note("a", kyc);
        JSONObject b = note("b", null);

        assertEquals(List.of(a.getString("id")), ids(call(() -> bridge.list_documents(kyc))));
        assertEquals(2, ids(call(() -> bridge.list_documents(null))).size());
        // An empty-string folder id lists everything, the same as null.
        assertEquals(2, ids(call(() -> bridge.list_documents(""))).size());

        // The new title shows both in the rename answer and in the stored metadata.
        JSONObject renamed = call(() -> bridge.rename_document(b.getString("id"), "Lease"));
        assertEquals("Lease", renamed.getJSONObject("document").getString("title"));
        assertEquals("Lease", call(() -> bridge.get_document(b.getString("id"))).getJSONObject("metadata").getString("title"));
    }

    @Test
    public void trashDeletesRestoresAndPurges() throws Exception {
        String a = note("a", null).getString("id");
        String b = note("b", null).getString("id");
        String live = note("live", null).getString("id");

        // Deleting is a soft delete: the note leaves the normal list and shows up in
        // list_deleted_documents with deleted_at set.
        call(() -> bridge.delete_document(a));
        assertFalse(ids(call(() -> bridge.list_documents(null))).contains(a));
        JSONObject trashed = call(bridge::list_deleted_documents).getJSONArray("documents").getJSONObject(0);
        assertEquals(a, trashed.getString("id"));
        assertFalse(trashed.isNull("deleted_at"));

        // Restoring clears deleted_at and puts the note back in the normal list.
        call(() -> bridge.restore_document(a));
        assertTrue(ids(call(() -> bridge.list_documents(null))).contains(a));
        assertTrue(call(() -> bridge.get_document(a)).getJSONObject("metadata").isNull("deleted_at"));

        // The encrypted file path is read before purging so the test can check that purge removes
        // the file from disk as well as the record.
        File encA = new File(call(() -> bridge.get_document(a)).getJSONObject("metadata").getString("encrypted_file_path"));
        call(() -> bridge.delete_document(a));
        call(() -> bridge.purge_document(a));
        assertFalse(encA.exists());
        assertFalse(call(() -> bridge.get_document(a)).getBoolean("success"));

        call(() -> bridge.delete_document(b));
        // Emptying the trash purges only the trashed note b; the live note remains and the trash
        // ends up empty.
        call(bridge::empty_trash);
        assertEquals(List.of(live), ids(call(() -> bridge.list_documents(null))));
        assertEquals(0, call(bridge::list_deleted_documents).getJSONArray("documents").length());
    }

    @Test
    public void expiredTrashIsPurgedByItsRetentionDays() throws Exception {
        String old = note("old", null).getString("id");
        String recent = note("recent", null).getString("id");
        String liveOld = note("live", null).getString("id");
        call(() -> bridge.delete_document(old));
        call(() -> bridge.delete_document(recent));
        setDeletedDaysAgo(old, 10);
        setDeletedDaysAgo(recent, 3);
        // The never-deleted note gets a 400-day-old stamp; it stays listed after the purge, so the
        // stamp alone neither hides nor expires a live document.
        setDeletedDaysAgo(liveOld, 400);

        // Retention 7: the note deleted 10 days ago is purged, and the one deleted 3 days ago
        // stays.
        call(() -> bridge.purge_expired_trash(7));
        assertEquals(List.of(recent), ids(call(bridge::list_deleted_documents)));
        assertTrue(ids(call(() -> bridge.list_documents(null))).contains(liveOld));

        // A retention of zero or less means 30 days
        setDeletedDaysAgo(recent, 29);
        // At the 30-day default, a 29-day-old deletion is kept; once it is moved to 31 days, the
        // next purge removes it.
        call(() -> bridge.purge_expired_trash(0));
        assertEquals(List.of(recent), ids(call(bridge::list_deleted_documents)));
        setDeletedDaysAgo(recent, 31);
        call(() -> bridge.purge_expired_trash(0));
        assertEquals(0, ids(call(bridge::list_deleted_documents)).size());
    }

    @Test
    public void derivedFolderRedirectsOnlyFromTheImmutableFolder() throws Exception {
        VaultDatabaseHelper db = new VaultDatabaseHelper(activity);
        String originals = folderId("Original Documents");
        String processed = folderId("Processed & Exported");
        String kyc = folderId("Identity & KYC");

        // Only the immutable originals folder redirects, to "Processed & Exported". Any other id,
        // including an unknown one, comes back unchanged, and null gives null.
        assertEquals(processed, db.getDerivedFolderId(originals));
        assertEquals(kyc, db.getDerivedFolderId(kyc));
        assertNull(db.getDerivedFolderId(null));
        assertEquals("unknown", db.getDerivedFolderId("unknown"));

        // With the export folder renamed, derived files stay beside the original
        call(() -> bridge.rename_folder(processed, "Exports"));
        // The redirect depends on the export folder keeping its seeded name; once it is renamed,
        // the helper falls back to the given folder.
        assertEquals(originals, db.getDerivedFolderId(originals));
    }

    @Test
    public void savedDetailsChangeOnlyTheGivenFieldsAndNullClears() throws Exception {
        String id = note("card", null).getString("id");
        // Saving details changes only the keys present: an explicit null clears a field, and
        // absent keys such as gender and title keep their values.
        call(() -> bridge.save_ocr_details(id, "{\"extracted_name\":\"Asha Rao\",\"gender\":\"Female\"}"));
        JSONObject doc = call(() -> bridge.save_ocr_details(id, "{\"extracted_name\":null}")).getJSONObject("document");
        assertTrue(doc.isNull("extracted_name"));
        assertEquals("Female", doc.getString("gender"));
        assertEquals("card.txt", doc.getString("title"));
        // Inserting through the helper stores JSONObject.NULL as a real null, not as the text
        // "null".
        JSONObject inserted = new VaultDatabaseHelper(activity).insertDocument(new JSONObject().put("extracted_name", JSONObject.NULL));
        assertTrue(inserted.isNull("extracted_name"));
    }
}
