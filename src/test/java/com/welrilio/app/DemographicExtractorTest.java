/*
 * Checks DemographicExtractor on OCR-like text built from lines. The cases cover the Aadhaar name
 * fallback, detection and number reading for each of the five types, and the hint and
 * Uncategorized fallbacks with every key present.
 */
package com.welrilio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class DemographicExtractorTest {
    private static JSONObject extract(String hint, String... lines) {
        // Lines are joined with newlines, as in OCR output.
        return DemographicExtractor.extractDetails(String.join("\n", lines), hint);
    }

    @Test
    public void aadhaarNameIsTheLineAboveTheDobAndTheBiometricDateIsIso() throws Exception {
        // There is no Name label, so the name is the line above DOB. S/O supplies the father's
        // name up to the comma, FEMALE is recapitalised, and the day-first issue date 5/6/2012
        // becomes 2012-06-05.
        JSONObject d = extract(null, "GOVERNMENT OF INDIA", "Meera Nair", "DOB: 02/03/1985", "FEMALE",
                "S/O: Gopal Nair, Kochi", "Aadhaar no. issued: 5/6/2012", "4321 8765 2109");
        assertEquals("Aadhaar Card", d.getString("document_type"));
        assertEquals("Meera Nair", d.getString("name"));
        assertEquals("02/03/1985", d.getString("dob"));
        assertEquals("Female", d.getString("gender"));
        assertEquals("Gopal Nair", d.getString("father_name"));
        assertEquals("4321 8765 2109", d.getString("id_number"));
        assertEquals("2012-06-05", d.getString("biometric_update_date"));
        // Without its 12-digit number the words alone do not make an Aadhaar card
        assertEquals("Uncategorized", extract(null, "Government of India", "Meera Nair").getString("document_type"));
    }

    @Test
    public void eachTypeIsDetectedWithItsNumberAndLabels() throws Exception {
        // Labels stand alone on their lines here, so each name comes from the next line, and the
        // DOB pattern reaches the date on the line below its label.
        JSONObject pan = extract(null, "INCOME TAX DEPARTMENT", "Name", "ARJUN MEHTA", "Father's Name", "VIKRAM MEHTA",
                "Date of Birth", "11/11/1991", "Permanent Account Number", "BQZPM4821K");
        assertEquals("PAN Card", pan.getString("document_type"));
        assertEquals("ARJUN MEHTA", pan.getString("name"));
        assertEquals("VIKRAM MEHTA", pan.getString("father_name"));
        assertEquals("11/11/1991", pan.getString("dob"));
        assertEquals("BQZPM4821K", pan.getString("id_number"));

        // K7654321 fits the passport pattern of one capital and seven digits.
        JSONObject passport = extract(null, "REPUBLIC OF INDIA", "Passport No. K7654321", "Name: Sara Khan", "Year of Birth: 1979");
        assertEquals("Passport", passport.getString("document_type"));
        assertEquals("K7654321", passport.getString("id_number"));
        assertEquals("Sara Khan", passport.getString("name"));
        assertEquals("1979", passport.getString("dob"));

        // EPIC matches as a whole word, and a space before the colon is allowed.
        JSONObject voter = extract(null, "ELECTION COMMISSION OF INDIA", "EPIC XYZ1234567", "Name : Ravi Das", "Gender: Male");
        assertEquals("Voter ID", voter.getString("document_type"));
        assertEquals("XYZ1234567", voter.getString("id_number"));
        assertEquals("Ravi Das", voter.getString("name"));

        // The Licence spelling is accepted, W/O fills father_name, and a year-first issue date is
        // kept as it is.
        JSONObject licence = extract(null, "Driving Licence", "DL No: MH12 20110012345", "Name: Anil Patil",
                "W/O Sunita Patil", "Issue Date: 2015-04-09");
        assertEquals("Driving License", licence.getString("document_type"));
        assertEquals("MH12 20110012345", licence.getString("id_number"));
        assertEquals("Sunita Patil", licence.getString("father_name"));
        assertEquals("2015-04-09", licence.getString("biometric_update_date"));
    }

    @Test
    public void nothingDetectedFallsBackToTheHintOrUncategorized() throws Exception {
        // Nothing in the text detects a type, so the hint is used and selects the PAN number
        // pattern.
        JSONObject hinted = extract("PAN Card", "scanned receipt", "ABCDE1234F");
        assertEquals("PAN Card", hinted.getString("document_type"));
        assertEquals("ABCDE1234F", hinted.getString("id_number"));

        // Empty text still yields every key, each holding JSONObject.NULL.
        JSONObject empty = DemographicExtractor.extractDetails("", null);
        assertEquals("Uncategorized", empty.getString("document_type"));
        for (String key : new String[]{"name", "dob", "id_number", "father_name", "gender", "biometric_update_date"}) {
            assertTrue(key, empty.isNull(key));
            assertTrue(key, empty.has(key));
        }
        assertEquals("Passport", DemographicExtractor.extractDetails("", "Passport").getString("document_type"));
    }
}
