/*
 * Runs the audit end to end through the bridge: images of an Aadhaar card and a PAN card are
 * uploaded and read by OCR, and the report must flag their differing names. A second test clears
 * the OCR fields and checks that run_all_ocr scans both documents again.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AuditTest extends AppTestBase {
    /**
     * The Name label stands alone, so the name is read from the next line; it differs from the
     * name in the Aadhaar lines.
     */
    private static final String[] PAN = {"INCOME TAX DEPARTMENT", "Name", "RAHUL K SHARMA", "Permanent Account Number", "ABCDE1234F"};

    @Test
    public void auditReportsTheNameMismatchBetweenPanAndAadhaar() throws Exception {
        upload(textPng(AADHAAR), "aadhaar.png", "image/png", null);
        JSONObject single = call(bridge::get_audit_report).getJSONObject("report");
        // A single document gives no active report.
        assertFalse(single.getBoolean("is_active"));

        upload(textPng(PAN), "pan.png", "image/png", null);
        JSONObject report = call(bridge::get_audit_report).getJSONObject("report");
        assertTrue(report.getBoolean("is_active"));
        // An active report is expected to list 14 guides.
        assertEquals(14, report.getJSONArray("guides").length());
        JSONArray discrepancies = report.getJSONArray("discrepancies");
        assertEquals(1, discrepancies.length());
        JSONObject mismatch = discrepancies.getJSONObject(0);
        assertEquals("Name Mismatch", mismatch.getString("issue_type"));
        assertEquals("Critical", mismatch.getString("severity"));
        JSONArray solutions = mismatch.getJSONArray("solutions");
        // Solutions narrow to the two types involved, Aadhaar first and then PAN.
        assertEquals(2, solutions.length());
        assertEquals("Aadhaar Card", solutions.getJSONObject(0).getString("document_or_portal"));
        assertEquals("PAN Card", solutions.getJSONObject(1).getString("document_or_portal"));
    }

    @Test
    public void runAllOcrScansUnscannedDocumentsAndReports() throws Exception {
        // Nulling these fields leaves both documents unscanned, so the report has nothing to
        // compare.
        String clear = "{\"ocr_text\":null,\"extracted_name\":null,\"extracted_dob\":null,\"id_number\":null,\"gender\":null}";
        String a = upload(textPng(AADHAAR), "aadhaar.png", "image/png", null).getString("id");
        String p = upload(textPng(PAN), "pan.png", "image/png", null).getString("id");
        call(() -> bridge.save_ocr_details(a, clear));
        call(() -> bridge.save_ocr_details(p, clear));
        JSONObject before = call(bridge::get_audit_report).getJSONObject("report");
        assertEquals("Unscanned", before.getJSONArray("profiles").getJSONObject(0).getString("status"));
        assertEquals(0, before.getJSONArray("discrepancies").length());

        // run_all_ocr answers with the report built after its scans.
        JSONObject report = call(() -> bridge.run_all_ocr(false)).getJSONObject("report");
        assertEquals("Verified", report.getJSONArray("profiles").getJSONObject(0).getString("status"));
        assertEquals("Verified", report.getJSONArray("profiles").getJSONObject(1).getString("status"));
        assertEquals("Name Mismatch", report.getJSONArray("discrepancies").getJSONObject(0).getString("issue_type"));
    }
}
