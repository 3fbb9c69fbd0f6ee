/*
 * Tests AuditEngine's report directly on hand-built document objects, each carrying a type and one
 * field. The cases fix how name mismatches are graded by the pair of types and that DOB mismatches
 * are critical. They also fix which gender spellings count as equal, when biometric dates raise
 * alerts, how solutions are narrowed, and when a report is inactive.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AuditEngineTest {
    /**
     * Shared across tests and never reset, so ids and titles stay distinct for the whole run but
     * their numbers depend on test order.
     */
    private static int counter;

    private static JSONObject doc(String type, String field, String value) throws Exception {
        counter++;
        return new JSONObject().put("id", "d" + counter).put("title", type + " " + counter)
                .put("document_type", type).put(field, value);
    }

    private static JSONObject report(JSONObject... docs) {
        return AuditEngine.generateReport(new JSONArray(java.util.Arrays.asList(docs)));
    }

    private static String severity(String type1, String type2) throws Exception {
        // The two names still differ after trimming and case folding, so one discrepancy is
        // expected and its first entry is read.
        JSONArray found = report(doc(type1, "extracted_name", "Asha Rao"), doc(type2, "extracted_name", "Asha R")).getJSONArray("discrepancies");
        return found.getJSONObject(0).getString("severity");
    }

    private static String daysAgo(long days) {
        // One day is 86,400,000 ms; the date is formatted in the default time zone.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - days * 86_400_000L));
    }

    @Test
    public void nameSeverityDependsOnTheTypes() throws Exception {
        // Critical for PAN paired with Aadhaar or Passport in either order; Voter ID with Driving
        // License is Moderate.
        assertEquals("Critical", severity("PAN Card", "Aadhaar Card"));
        assertEquals("Critical", severity("Aadhaar Card", "PAN Card"));
        assertEquals("Critical", severity("Passport", "PAN Card"));
        assertEquals("Critical", severity("PAN Card", "Passport"));
        assertEquals("Moderate", severity("Voter ID", "Driving License"));
        // Names equal after trimming and case folding are no mismatch
        assertEquals(0, report(doc("PAN Card", "extracted_name", " asha rao"), doc("Aadhaar Card", "extracted_name", "ASHA RAO "))
                .getJSONArray("discrepancies").length());
    }

    @Test
    public void dobMismatchIsAlwaysCriticalAndGendersFoldToMOrF() throws Exception {
        // Read day first, 01/02/1990 is the same day as 1990-02-01, yet a critical discrepancy
        // with issue id 3 is expected.
        JSONObject dob = report(doc("Voter ID", "extracted_dob", "01/02/1990"), doc("Driving License", "extracted_dob", "1990-02-01"))
                .getJSONArray("discrepancies").getJSONObject(0);
        assertEquals("Critical", dob.getString("severity"));
        assertEquals(3, dob.getInt("issue_id"));

        // Male, m and MALE count as one value, as do Female and F.
        assertEquals(0, report(doc("PAN Card", "gender", "Male"), doc("Passport", "gender", "m"), doc("Voter ID", "gender", "MALE"))
                .getJSONArray("discrepancies").length());
        assertEquals(0, report(doc("PAN Card", "gender", "Female"), doc("Passport", "gender", "F")).getJSONArray("discrepancies").length());
        assertEquals(1, report(doc("PAN Card", "gender", "Male"), doc("Passport", "gender", "Female")).getJSONArray("discrepancies").length());
        // T is not folded, so it differs from Transgender.
        assertEquals(1, report(doc("PAN Card", "gender", "T"), doc("Passport", "gender", "Transgender")).getJSONArray("discrepancies").length());
    }

    @Test
    public void biometricDatesOlderThanTenYearsRaiseAnAlert() throws Exception {
        // 3660 days is just over ten years and 3000 is under; the unparseable date is expected to
        // raise nothing.
        String stale = daysAgo(3660);
        JSONArray alerts = report(doc("Aadhaar Card", "biometric_update_date", stale),
                doc("PAN Card", "biometric_update_date", daysAgo(3000)),
                doc("Voter ID", "biometric_update_date", "not a date")).getJSONArray("temporal_alerts");
        assertEquals(1, alerts.length());
        assertTrue(alerts.getJSONObject(0).getString("message").contains(stale));
    }

    @Test
    public void solutionsNarrowToTheTypesOrFallBackToAll() throws Exception {
        // Voter EPIC and DL are recognised, and the two solutions come back in argument order.
        JSONArray narrowed = AuditEngine.getRightSolutionsForDiscrepancy(1, "Voter EPIC", "DL");
        assertEquals(2, narrowed.length());
        assertEquals("Voter ID", narrowed.getJSONObject(0).getString("document_or_portal"));
        assertEquals("Driving License", narrowed.getJSONObject(1).getString("document_or_portal"));
        // Unrecognised, null or blank types give all ten solutions; the unknown issue id 99 gives
        // none.
        assertEquals(10, AuditEngine.getRightSolutionsForDiscrepancy(1, "Gas Bill", "Lease").length());
        assertEquals(10, AuditEngine.getRightSolutionsForDiscrepancy(1, null, " ").length());
        assertEquals(0, AuditEngine.getRightSolutionsForDiscrepancy(99, "PAN Card", null).length());
    }

    @Test
    public void fewerThanTwoDocumentsGiveAnInactiveReport() throws Exception {
        // One document, or a null array, leaves the report inactive and without guides.
        JSONObject single = report(doc("PAN Card", "extracted_name", "Asha"));
        assertFalse(single.getBoolean("is_active"));
        assertEquals(0, single.getJSONArray("guides").length());
        assertFalse(AuditEngine.generateReport(null).getBoolean("is_active"));
    }
}
