/*
 * Builds a document health report from a JSON array of document records and serves a fixed
 * catalogue of correction steps for each kind of record mismatch. generateReport turns each record
 * into a profile, then compares every pair of records on name, date of birth, father or spouse
 * name and gender, and lists one discrepancy per differing pair. For each discrepancy it calls
 * getRightSolutionsForDiscrepancy, which narrows the catalogue from getSolutionsForIssue to
 * entries for the two document types involved. It also flags biometric dates older than 3650 days
 * and attaches fourteen guides, each carrying its full solution list. All methods are static and
 * keep no shared state, so they can be called in any order and each call builds new JSON objects.
 */
package com.welrilio.app;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields, so no call affects another. The date formatter in generateReport is created
 * anew on each call, so callers on different threads share no formatter.
 */
public class AuditEngine {

    /**
     * Builds one catalogue entry with four keys. getRightSolutionsForDiscrepancy later matches on
     * the document_or_portal value.
     */
    private static JSONObject createSolution(String docOrPortal, String serviceDetails, String url, String stepsToFix) {
        JSONObject solution = new JSONObject();
        // Only String values are stored, so this catch is not expected to fire. If it does, the
        // entry is returned with whichever keys were already set.
        try {
            solution.put("document_or_portal", docOrPortal);
            solution.put("service_details", serviceDetails);
            // A null url is stored as JSONObject.NULL rather than as plain null, because
            // org.json's put with a null value drops the key. With NULL, every entry carries a url
            // key and serializes it as JSON null.
            if (url != null) {
                solution.put("url", url);
            } else {
                solution.put("url", JSONObject.NULL);
            }
            solution.put("steps_to_fix", stepsToFix);
        } catch (Exception ignored) {}
        return solution;
    }

    /**
     * Returns the issue's catalogue entries whose portal name shares a document keyword with
     * either document type. It falls back to the whole list when the types are blank or no entry
     * matches. For example, issue 8 with types "Ration Card" and "Electricity Bill" matches none
     * of the five gender entries, so all five are returned.
     */
    public static JSONArray getRightSolutionsForDiscrepancy(int issueId, String type1, String type2) {
        JSONArray allSolutions = getSolutionsForIssue(issueId);
        String t1 = type1 != null ? type1 : "";
        String t2 = type2 != null ? type2 : "";
        // Both types are joined into one lowercase string, so a keyword found in either document
        // selects an entry. For example, "PAN Card" and "Aadhaar Card" give "pan card aadhaar
        // card", which matches both the Aadhaar and the PAN entries of issue 1.
        String docCombined = (t1 + " " + t2).toLowerCase(Locale.US);
        // When both types are null or empty, the joined string is a single space. Trimming makes
        // it empty, so the unfiltered list is returned.
        if (docCombined.trim().isEmpty()) return allSolutions;

        JSONArray matched = new JSONArray();
        // getSolutionsForIssue returns a fresh array on every call, so entries placed into matched
        // belong only to this result.
        for (int i = 0; i < allSolutions.length(); i++) {
            JSONObject sol = allSolutions.optJSONObject(i);
            // optJSONObject yields null for any element that is not an object; such elements are
            // skipped rather than raising an error.
            if (sol == null) continue;
            String portalName = sol.optString("document_or_portal", "").toLowerCase(Locale.US);
            // Each branch requires both the portal keyword and a document keyword, so a failed
            // branch falls through to the next one. The else-if chain ensures an entry that
            // satisfies several branches is added only once. Some branches accept synonyms on the
            // document side, such as "epic" for voter or "uan" for EPF.
            if (portalName.contains("aadhaar") && docCombined.contains("aadhaar")) {
                matched.put(sol);
            } else if (portalName.contains("pan") && docCombined.contains("pan")) {
                matched.put(sol);
            } else if (portalName.contains("passport") && docCombined.contains("passport")) {
                matched.put(sol);
            } else if (portalName.contains("voter") && (docCombined.contains("voter") || docCombined.contains("epic"))) {
                matched.put(sol);
            } else if (portalName.contains("driving") && (docCombined.contains("driving") || docCombined.contains("dl") || docCombined.contains("licen"))) {
                matched.put(sol);
            } else if (portalName.contains("10th") && (docCombined.contains("10th") || docCombined.contains("secondary") || docCombined.contains("matric"))) {
                matched.put(sol);
            } else if (portalName.contains("12th") && (docCombined.contains("12th") || docCombined.contains("senior") || docCombined.contains("intermediate") || docCombined.contains("12"))) {
                matched.put(sol);
            } else if (portalName.contains("bank") && (docCombined.contains("bank") || docCombined.contains("passbook") || docCombined.contains("kyc"))) {
                matched.put(sol);
            } else if (portalName.contains("epf") && (docCombined.contains("epf") || docCombined.contains("epfo") || docCombined.contains("uan"))) {
                matched.put(sol);
            } else if (portalName.contains("marriage") && docCombined.contains("marriage")) {
                matched.put(sol);
            } else if (portalName.contains("birth") && docCombined.contains("birth")) {
                matched.put(sol);
            }
        }
        // An empty match never yields an empty result. The caller then sees the full list, which
        // for an unknown issue id is itself empty.
        return matched.length() > 0 ? matched : allSolutions;
    }

    /**
     * Maps an issue number from 1 to 14 to a new array of catalogue entries, in a fixed order per
     * issue. The numbers line up with the issue_id values generateReport writes (1 name, 3 date of
     * birth, 7 father name, 8 gender) and with the solution ids the guides use.
     */
    public static JSONArray getSolutionsForIssue(int issueId) {
        JSONArray sols = new JSONArray();
        // Every case builds new objects, so callers may modify the returned array without
        // affecting later calls.
        switch (issueId) {
            case 1: // Name Mismatch
                sols.put(createSolution("Aadhaar Card", "UIDAI myAadhaar Portal", "https://myaadhaar.uidai.gov.in/", "Log in via OTP > Select 'Update Aadhaar' > Name Update > Upload valid identity proof (Passport, PAN, Voter ID) > Pay Rs 50 fee."));
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for 'Changes/Correction in PAN Data' (Form 49A) > Enter accurate name matching Aadhaar > Authenticate via e-KYC or upload proof > Pay fee."));
                sols.put(createSolution("Passport", "Passport Seva Online Portal", "https://www.passportindia.gov.in/psp", "Apply for 'Re-issue of Passport' > Reason: 'Change in Personal Particulars (Name)' > Book appointment at PSK/POPSK > Present two public documents with amended name."));
                sols.put(createSolution("Voter ID", "Voters' Services Portal (ECI)", "https://voters.eci.gov.in/", "Log in to portal > Fill Form 8 ('Correction of Entries in Electoral Roll') > Select Name > Upload supporting document > Track via reference number."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Citizen Portal", "https://parivahan.gov.in/", "Select State > Apply for 'Services on DL' > Select 'Change of Name in DL' > Upload Aadhaar / Gazette notification > Pay prescribed fee."));
                sols.put(createSolution("10th Certificate/Marksheet", "CBSE e-Sanad / Respective State Board", "https://cbse.gov.in/", "Submit application via school forwardal or board portal > Attach School Admission Register extract & Gazette notification > Pay board fee."));
                sols.put(createSolution("12th Certificate/Marksheet", "CBSE Pariksha Sangam / Education Board", "https://cbse.gov.in/", "Apply for mark sheet correction through school principal > Attach Class 10 certificate as primary name benchmark > Board Regional Office issues amended certificate."));
                // Entries with no single online portal pass a null url, which createSolution
                // stores as explicit JSON null.
                sols.put(createSolution("Bank KYC", "Bank Home Branch / Internet Banking", null, "Submit Re-KYC Form with updated Aadhaar and PAN > Complete in-person or Video-KYC verification > Bank updates Core Banking System records."));
                sols.put(createSolution("EPF", "EPFO Unified Member Portal", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Profile > Joint Declaration > Request Name correction > Upload Aadhaar > Employer approves digitally > Cleared by EPFO Field Office."));
                sols.put(createSolution("Marriage Certificate", "State Inspector General of Registration / e-District", "https://services.india.gov.in/", "Submit joint rectification application before the Sub-Registrar / Marriage Officer > Attach Aadhaar of both spouses > Endorsement recorded in Marriage Register."));
                break;
            case 2: // Address Discrepancy
                sols.put(createSolution("Aadhaar Card", "UIDAI myAadhaar Portal", "https://myaadhaar.uidai.gov.in/", "Log in > Select 'Address Update' > Enter new address > Upload valid Proof of Address (Electricity bill, Rent deed, Bank passbook) > Authenticate via OTP."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Portal", "https://parivahan.gov.in/", "Apply for 'Change of Address in DL' > Enter present & permanent address > Authenticate via Aadhaar OTP (faceless service in most states)."));
                sols.put(createSolution("RC", "Parivahan Vahan Portal", "https://parivahan.gov.in/", "Select 'Change of Address in RC' (Form 33) > Enter Vehicle Reg No & Chassis No > Upload new address proof > Submit online or visit registering RTO."));
                sols.put(createSolution("Passport", "Passport Seva Portal", "https://www.passportindia.gov.in/psp", "Apply for 'Re-issue of Passport' > Select 'Change in Existing Personal Particulars - Address' > Upload utility bill or bank statement > Visit PSK."));
                sols.put(createSolution("Voter ID", "Voters' Services Portal (ECI)", "https://voters.eci.gov.in/", "Fill Form 8 ('Shifting of Residence') > Choose within or outside constituency > Upload proof of current address > Booth Level Officer (BLO) verifies."));
                sols.put(createSolution("Ration Card", "National Food Security Portal (NFSA) / State ePDS", "https://nfsa.gov.in/", "Access State Food & Civil Supplies portal > Select 'Ration Card Address Amendment' > Upload revised electricity bill or Aadhaar > Verified by Food Inspector."));
                sols.put(createSolution("Electricity Bill", "State Electricity Distribution Company (DISCOM)", null, "Log in to DISCOM consumer portal > Apply for 'Address / Premise Correction' > Attach municipal tax receipt or sale deed > Updated in subsequent bill."));
                sols.put(createSolution("Bank KYC", "Respective Bank Internet Banking / Branch", null, "Submit Address Update Request online via Digilocker/Aadhaar OTP or submit self-attested utility bill at nearest branch."));
                break;
            case 3: // DOB Mismatch
                sols.put(createSolution("Aadhaar Card", "myAadhaar Portal / Aadhaar Seva Kendra", "https://myaadhaar.uidai.gov.in/", "Log in > Select DOB update > Upload Birth Certificate or 10th Marksheet > Pay Rs 50 fee. (Note: Only one DOB update is permitted per Aadhaar lifetime)."));
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for Correction > Tick 'Date of Birth' box > Enter correct DD/MM/YYYY > Upload Birth Certificate or 10th Marksheet as proof > Pay fee."));
                sols.put(createSolution("Birth Certificate", "Civil Registration System (CRS) / Municipal Registrar", "https://crsorgi.gov.in/", "Apply at local Municipal Ward or Gram Panchayat with hospital discharge slip and parent affidavit > Registrar issues updated Form 5 Birth Certificate."));
                sols.put(createSolution("10th Certificate/Marksheet", "Secondary Education Examination Board", "https://cbse.gov.in/", "Class 10 mark sheet is statutory age proof. Apply through schooling institution with primary birth register record > Board issues corrected certificate."));
                sols.put(createSolution("Passport", "Passport Seva Portal", "https://www.passportindia.gov.in/psp", "Apply for 'Re-issue' > Reason: 'Change in Date of Birth' > Submit Birth Certificate issued under Registration of Births and Deaths Act > Visit PSK."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Portal", "https://parivahan.gov.in/", "Select 'DL Services' > Apply for 'Change of DOB' > Upload Class 10 certificate or Birth Certificate > Pay fee > Biometrics confirmed at RTO."));
                sols.put(createSolution("EPF", "EPFO Unified Member Portal", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Manage > Modify Basic Details > Enter DOB matching Aadhaar > Verify with Aadhaar OTP (differences up to 3 years auto-approved with Aadhaar)."));
                sols.put(createSolution("Voter ID", "Voters' Services Portal (ECI)", "https://voters.eci.gov.in/", "Fill Form 8 > Select 'Age / Date of Birth' > Upload Birth Certificate or 10th marksheet > Submitted to Electoral Registration Officer."));
                break;
            case 4: // Mobile / Email mismatch
                sols.put(createSolution("Aadhaar Card", "Aadhaar Seva Kendra or IPPB Postman", "https://uidai.gov.in/en/my-aadhaar", "Visit nearest ASK or book India Post (IPPB) postman for doorstep service > Provide biometric fingerprint auth > New number linked within 48 hours (No docs required)."));
                sols.put(createSolution("Income Tax", "e-Filing Portal", "https://www.incometax.gov.in/iec/foportal/", "Log in > My Profile > Contact Details > Edit > Enter primary mobile & email > Verify with OTP received on both phone and email."));
                sols.put(createSolution("EPF", "EPFO Member Interface", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Manage > Contact Details > Check 'Change Mobile No' > Enter Aadhaar-linked mobile number > Authenticate with Aadhaar OTP."));
                sols.put(createSolution("Bank KYC", "Bank ATM or Home Branch", null, "Insert Debit Card at Bank ATM > Select Registration > Mobile Number Update, or submit Mobile Change Mandate at home branch."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Portal", "https://parivahan.gov.in/", "Select State > Update Mobile Number in DL/LL > Enter License Number & DOB > Verify with OTP and submit."));
                sols.put(createSolution("RC", "Parivahan Vahan Citizen Portal", "https://parivahan.gov.in/", "Online Services > Update Mobile Number in RC > Enter Regn No, Chassis No & Engine No > Verify with OTP."));
                sols.put(createSolution("Ration Card", "State Food & Civil Supplies Portal", "https://nfsa.gov.in/", "Select 'Mobile Update in Ration Card' > Enter Ration Card No and Aadhaar number of HOF > Verify OTP."));
                break;
            case 5: // Signature mismatch
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for PAN Correction > Tick 'Signature Mismatch' > Upload scanned image of fresh signature (200 DPI, 20-50 KB) > Complete payment."));
                sols.put(createSolution("Bank KYC", "Respective Bank Home Branch", null, "Visit home branch > Fill Specimen Signature Card (SS Card) > Sign in presence of Bank Officer with original ID proof (PAN/Aadhaar)."));
                sols.put(createSolution("Passport", "Passport Seva Kendra", "https://www.passportindia.gov.in/psp", "Apply for Re-issue > Select 'Change in Signature' > Sign on digital signature pad in presence of Verifying Officer at PSK."));
                break;
            case 6: // Photo mismatch
                sols.put(createSolution("Aadhaar Card", "Aadhaar Seva Kendra (Offline Only)", "https://uidai.gov.in/en/my-aadhaar", "Visit ASK > Fill Aadhaar Enrolment/Correction form > Capture live photograph, 10 fingerprints, and iris scan > Pay Rs 100 fee."));
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for PAN Correction > Select 'Photo Mismatch' > Upload recent passport-size photograph (3.5x2.5cm, 200 DPI) > Submit."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Portal / RTO", "https://parivahan.gov.in/", "Apply for 'Change of Photo & Biometrics in DL' > Book slot at RTO > Undergo live photograph and signature capture."));
                sols.put(createSolution("Passport", "Passport Seva Kendra", "https://www.passportindia.gov.in/psp", "Apply for Re-issue > Reason: 'Change in Appearance' > Live photograph captured at the citizen processing counter."));
                sols.put(createSolution("Voter ID", "Voters' Services Portal (ECI)", "https://voters.eci.gov.in/", "Form 8 > Correction of entries > Select 'Photograph' > Upload clear recent front-facing photograph (less than 2MB, JPG)."));
                break;
            case 7: // Father Name Mismatch
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for Correction > Provide correct Father's Full Name (Father's name is mandatory on Indian PAN regardless of marital status) > Submit proof."));
                sols.put(createSolution("Aadhaar Card", "myAadhaar Portal", "https://myaadhaar.uidai.gov.in/", "Log in > Address Update > In Address Line 1 use 'C/O: [Father / Spouse Name]' > Upload Marriage Certificate or parent ID proof."));
                sols.put(createSolution("Passport", "Passport Seva Portal", "https://www.passportindia.gov.in/psp", "Apply for Re-issue > 'Change in Personal Details (Add/Change Spouse or Parents Name)' > Provide self-attested Marriage Certificate / parent identity."));
                sols.put(createSolution("10th Certificate/Marksheet", "Secondary Education Board", "https://cbse.gov.in/", "Apply for correction of Parent Name in Class 10 record > Attach school admission form and affidavit > Board issues corrected record."));
                sols.put(createSolution("12th Certificate/Marksheet", "Senior Secondary Board", "https://cbse.gov.in/", "Submit school principal forwarding letter with Class 10 certificate indicating true parent name spelling."));
                sols.put(createSolution("Driving License", "Parivahan Sarathi Portal", "https://parivahan.gov.in/", "DL Services > 'Change of Father / Spouse Name in DL' > Upload Marriage Certificate or Father's ID > Submit online."));
                sols.put(createSolution("EPF", "EPFO Member Portal", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Joint Declaration > Select 'Father / Husband Name' > Upload proof > Employer verifies with digital signature."));
                sols.put(createSolution("Marriage Certificate", "State Marriage Registrar", "https://services.india.gov.in/", "Apply for rectification in marriage certificate > Submit parents' Aadhaar / PAN for both parties > Registrar issues certified extract."));
                break;
            case 8: // Gender Mismatch
                sols.put(createSolution("Aadhaar Card", "UIDAI myAadhaar Portal", "https://myaadhaar.uidai.gov.in/", "Log in > Select 'Gender Update' > Choose correct gender > Upload valid ID/medical proof or authenticate via OTP (Allowed once in lifetime)."));
                sols.put(createSolution("PAN Card", "Protean (NSDL) / UTIITSL Portal", "https://tinpan.proteantech.in/services/pan/correction.html", "Apply for Correction > Select correct gender (Male / Female / Transgender) > Upload Aadhaar as supporting proof > Pay fee."));
                sols.put(createSolution("Passport", "Passport Seva Portal", "https://www.passportindia.gov.in/psp", "Apply for Re-issue > Select 'Change in Sex' > Upload sworn affidavit / medical certificate > Appointment at PSK."));
                sols.put(createSolution("Voter ID", "Voters' Services Portal (ECI)", "https://voters.eci.gov.in/", "Fill Form 8 > Select 'Gender' > Choose correct gender entry > Submit with supporting identity."));
                sols.put(createSolution("EPF", "EPFO Member Portal", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Joint Declaration Form > Change Gender > Upload Aadhaar copy > Employer and Field Officer sanction."));
                break;
            case 9: // Vehicle Details Mismatch
                sols.put(createSolution("Driving License", "Parivahan Sarathi Citizen Portal", "https://parivahan.gov.in/", "Apply for 'DL Services' > Choose 'Endorsement / Correction' > Upload identity proof > RTO issues smart card license."));
                sols.put(createSolution("RC", "Parivahan Vahan Citizen Portal", "https://parivahan.gov.in/", "Select 'Alteration / Correction in Registration Certificate' (Form 33) > Upload insurance, pollution certificate, and address proof > Pay fee."));
                break;
            case 10: // Educational Error
                sols.put(createSolution("10th Certificate/Marksheet", "CBSE e-Sanad / Board Portal", "https://cbse.gov.in/", "Submit online requisition on Board Student Portal > Upload school admission records and notary affidavit > Collect revised certificate."));
                sols.put(createSolution("12th Certificate/Marksheet", "CBSE Pariksha Sangam / Education Board", "https://cbse.gov.in/", "Apply for correction via school principal > Attach Class 10 marksheet as foundation > Board Regional Office delivers updated document."));
                break;
            case 11: // Ration Card Member mismatch
                sols.put(createSolution("Ration Card", "National Food Security Portal (NFSA) / State ePDS", "https://nfsa.gov.in/", "Log in to State Food & Civil Supplies portal > Select 'Add Member / Member Name Correction / Surrender Card' > Attach Aadhaar of member > Verified by Food Inspector."));
                break;
            case 12: // Civil Registration Mismatch
                sols.put(createSolution("Birth Certificate", "Civil Registration System (CRS) / Municipal Corporation", "https://crsorgi.gov.in/", "Apply at local Municipal Corporation / Registrar of Births and Deaths > Attach Hospital Discharge slip, Parents' Aadhaar, and Notarized Affidavit > Updated certificate issued."));
                sols.put(createSolution("Marriage Certificate", "State Inspector General of Registration", "https://services.india.gov.in/", "Submit joint application to Sub-Registrar / Marriage Officer under Hindu/Special Marriage Act > Provide marriage photograph and Aadhaar > Certified endorsement issued."));
                break;
            case 13: // Property/Utility details mismatch
                sols.put(createSolution("Property Deed", "State Registration and Stamps Department (Sub-Registrar)", null, "Execute a 'Rectification Deed' (Correction Deed) signed by both Buyer and Seller > Register at the Sub-Registrar Office with nominal stamp duty > Updates the Encumbrance Certificate."));
                sols.put(createSolution("Electricity Bill", "State Electricity Distribution Company (DISCOM)", null, "Apply for 'Name Change / Correction in Consumer Account' > Upload registered Sale Deed/Property Tax receipt and ID proof > Updated bill issued in next cycle."));
                break;
            case 14: // Employment/Financial record mismatch
                sols.put(createSolution("Salary Slip", "Employer HRMS Payroll Portal", null, "Raise payroll ticket with updated PAN, Bank Mandate, or Tax Declaration > Payroll issues an amended pay slip and Form 16 Part B Annexure."));
                sols.put(createSolution("Income Tax", "Income Tax e-Filing Portal", "https://www.incometax.gov.in/", "File a 'Revised Return' under section 139(5) before assessment year end, or submit 'Rectification Request' u/s 154 for clerical or TDS mismatches."));
                sols.put(createSolution("EPF", "EPFO Unified Member Portal", "https://unifiedportal-mem.epfindia.gov.in/memberinterface/", "Manage > Joint Declaration > Correct Establishment Date of Joining or Name > Verify with employer digital signature."));
                sols.put(createSolution("Other", "Centralized Public Grievance Redress System (CPGRAMS)", "https://pgportal.gov.in/", "Lodge formal online representation on CPGRAMS with relevant document proofs > Direct intervention from designated nodal officer."));
                break;
            // Any id outside 1 to 14 falls here and yields an empty array; no exception is thrown.
            default:
                break;
        }
        return sols;
    }

    /**
     * Builds one guide object. The same issue text is stored under both issue and title, and the
     * description under description, content and summary, so readers of any of these keys get the
     * same text.
     */
    private static JSONObject createCivicGuide(int id, String issue, String description, int solutionIssueId, String primaryUrl) {
        JSONObject guide = new JSONObject();
        try {
            guide.put("id", id);
            guide.put("issue", issue);
            guide.put("description", description);
            guide.put("title", issue);
            guide.put("content", description);
            guide.put("summary", description);
            // For a null primaryUrl, as the guide with id 13 passes, org.json's put leaves out the
            // link key rather than storing JSON null.
            guide.put("link", primaryUrl);
            // Nests the complete, unfiltered catalogue for the issue. Every id used by
            // generateReport (1 to 14) has a case, so each guide's solutions array is non-empty.
            guide.put("solutions", getSolutionsForIssue(solutionIssueId));
            
            // The dos and donts lists are the same for every guide; they do not depend on id or
            // issue.
            JSONArray dos = new JSONArray();
            dos.put("Follow standard procedures on designated government portals.");
            dos.put("Verify supporting identity documentation before payment.");
            guide.put("dos", dos);
            
            JSONArray donts = new JSONArray();
            donts.put("Do not share one-time passwords (OTPs) with unauthorized persons.");
            guide.put("donts", donts);
        } catch (Exception ignored) {}
        return guide;
    }

    /**
     * Needs at least two records to run the checks. Each record must be a JSON object with string
     * id and title fields. The optional fields document_type, original_filename, extracted_name,
     * extracted_dob, id_number, father_name, gender, biometric_update_date and ocr_text drive the
     * profile, the pair checks and the biometric alert.
     */
    public static JSONObject generateReport(JSONArray documents) {
        JSONObject report = new JSONObject();
        JSONArray discrepancies = new JSONArray();
        JSONArray temporalAlerts = new JSONArray();
        JSONArray auditedProfiles = new JSONArray();
        JSONArray howToGuides = new JSONArray();
        // Shared as the primary link by the guides whose remedy starts on the Aadhaar self-service
        // site (ids 1, 2, 3 and 8).
        String aadhaarUrl = "https://myaadhaar.uidai.gov.in/";

        // A null array, an empty one or a single record produces an inactive report with empty
        // lists and no guides. Pair comparison needs at least two documents, so nothing else is
        // computed in that case.
        if (documents == null || documents.length() <= 1) {
            try {
                report.put("is_active", false);
                report.put("status_message", "Document Health Check requires at least 2 documents in the vault to perform cross-document consistency auditing.");
                report.put("discrepancies", discrepancies);
                report.put("temporal_alerts", temporalAlerts);
                report.put("profiles", auditedProfiles);
                // Both keys of each pair refer to the same array instance, so they always
                // serialize identically.
                report.put("audited_profiles", auditedProfiles);
                report.put("guides", howToGuides);
                report.put("how_to_guides", howToGuides);
            } catch (Exception ignored) {}
            return report;
        }

        // These lists keep only the records that have a usable value for one field. Each pairwise
        // check then runs over its own list, so a record missing a field never takes part in that
        // field's comparison.
        List<JSONObject> namedDocs = new ArrayList<>();
        List<JSONObject> dobDocs = new ArrayList<>();
        List<JSONObject> fatherDocs = new ArrayList<>();
        List<JSONObject> genderDocs = new ArrayList<>();

        // One try covers the whole audit. A record without a string id or title, or an element
        // that is not an object, raises a JSONException that ends the audit at that point. The
        // report is then returned with is_active true and the status message, but without the
        // discrepancy, profile and guide keys, which are only set at the end.
        try {
            report.put("is_active", true);
            report.put("status_message", "Health audit active.");

            // 1. Process Documents & Profile mapping
            for (int i = 0; i < documents.length(); i++) {
                // getJSONObject throws for any non-object element, which ends the audit through
                // the outer catch.
                JSONObject doc = documents.getJSONObject(i);
                // A record counts as scanned when any one of the four fields is present and not
                // JSON null. An empty string still counts, because isNull only tests for absence
                // or NULL.
                boolean ocrDone = !doc.isNull("extracted_name") || !doc.isNull("extracted_dob") || !doc.isNull("id_number") || !doc.isNull("ocr_text");
                
                // Audited profile entry
                JSONObject profile = new JSONObject();
                // getString throws when id or title is missing, so these two fields are required
                // on every record, whereas the rest are read with opt and may be absent.
                profile.put("id", doc.getString("id"));
                profile.put("title", doc.getString("title"));
                // A record with no document_type key is shown as Uncategorized in its profile. The
                // pair checks instead read the type with an empty default.
                profile.put("document_type", doc.optString("document_type", "Uncategorized"));
                profile.put("original_filename", doc.optString("original_filename", ""));
                // Optional fields are copied by value with opt. An absent field returns null,
                // which put does not store, so the profile has the same missing keys as the
                // record.
                profile.put("extracted_name", doc.opt("extracted_name"));
                profile.put("extracted_dob", doc.opt("extracted_dob"));
                profile.put("id_number", doc.opt("id_number"));
                profile.put("father_name", doc.opt("father_name"));
                profile.put("gender", doc.opt("gender"));
                profile.put("biometric_update_date", doc.opt("biometric_update_date"));
                profile.put("ocr_text", doc.opt("ocr_text"));
                // The status depends only on whether OCR fields exist, not on whether they agree
                // with other documents.
                profile.put("status", ocrDone ? "Verified" : "Unscanned");
                profile.put("ocr_scanned", ocrDone);
                
                // Profiles keep the input order, one per record, including records that have no
                // data to compare.
                auditedProfiles.put(profile);

                // Track documents for cross-matching
                if (!doc.isNull("extracted_name") && !doc.getString("extracted_name").trim().isEmpty()) {
                    // A value that is blank after trimming is left out of the name comparison even
                    // though the profile may show it as Verified. The same rule applies to the
                    // date, father name and gender lists below.
                    namedDocs.add(doc);
                }
                if (!doc.isNull("extracted_dob") && !doc.getString("extracted_dob").trim().isEmpty()) {
                    dobDocs.add(doc);
                }
                if (!doc.isNull("father_name") && !doc.getString("father_name").trim().isEmpty()) {
                    fatherDocs.add(doc);
                }
                if (!doc.isNull("gender") && !doc.getString("gender").trim().isEmpty()) {
                    genderDocs.add(doc);
                }
            }

            // 2. Perform Cross-Document Consistency Auditing
            
            // Name mismatch check
            Set<String> namePairs = new HashSet<>();
            // Comparing index i only with later indexes j visits each unordered pair once. Three
            // named documents give the pairs (0,1), (0,2) and (1,2).
            for (int i = 0; i < namedDocs.size(); i++) {
                for (int j = i + 1; j < namedDocs.size(); j++) {
                    JSONObject d1 = namedDocs.get(i);
                    JSONObject d2 = namedDocs.get(j);

                    // Prevent double-checking the same pair
                    String pairKey = d1.getString("id").compareTo(d2.getString("id")) < 0 ? d1.getString("id") + "_" + d2.getString("id") : d2.getString("id") + "_" + d1.getString("id");
                    // Because the key sorts the two ids before joining them, it skips a pair only
                    // when two records share an id. For example, ids a, a, b give the keys a_a,
                    // a_b and a_b, so the second comparison with b is skipped.
                    if (namePairs.contains(pairKey)) continue;
                    namePairs.add(pairKey);

                    // Names are compared trimmed and lowercased, so values that differ only in
                    // letter case or surrounding spaces count as equal and produce no discrepancy.
                    String name1 = d1.getString("extracted_name").trim().toLowerCase(Locale.US);
                    String name2 = d2.getString("extracted_name").trim().toLowerCase(Locale.US);
                    // Equal names add nothing. A discrepancy is created only for pairs whose
                    // normalized names differ.
                    if (name1.equals(name2)) continue;

                    // The types are lowercased only for the keyword tests below. The title and the
                    // solution lookup use the original text.
                    String type1 = d1.optString("document_type", "").toLowerCase(Locale.US);
                    String type2 = d2.optString("document_type", "").toLowerCase(Locale.US);

                    // Determine severity
                    boolean isCritical = false;
                    // Critical applies to PAN with Aadhaar and to passport with PAN, in either
                    // order. Every other pairing of differing names is Moderate.
                    if ((type1.contains("pan") && type2.contains("aadhaar")) ||
                        (type1.contains("aadhaar") && type2.contains("pan")) ||
                        (type1.contains("passport") && type2.contains("pan")) ||
                        (type1.contains("pan") && type2.contains("passport"))) {
                        isCritical = true;
                    }

                    // Each discrepancy carries severity, title, description, issue_id, issue_type
                    // and solutions. The four checks fill these same keys.
                    JSONObject disc = new JSONObject();
                    disc.put("severity", isCritical ? "Critical" : "Moderate");
                    disc.put("title", "Name Inconsistency: " + d1.optString("document_type") + " vs " + d2.optString("document_type"));
                    // The description shows the names as stored, before trimming or lowercasing,
                    // so the user sees the exact text that was compared.
                    disc.put("description", "'" + d1.optString("title") + "' displays '" + d1.optString("extracted_name") + "', whereas '" + d2.optString("title") + "' displays '" + d2.optString("extracted_name") + "'.");
                    disc.put("issue_id", 1);
                    disc.put("issue_type", "Name Mismatch");
                    
                    // Issue 1 is the name catalogue, narrowed to the two documents' types. A pair
                    // such as "PAN Card" and "Aadhaar Card" receives just the PAN and Aadhaar
                    // entries.
                    JSONArray solutions = getRightSolutionsForDiscrepancy(1, d1.optString("document_type"), d2.optString("document_type"));
                    disc.put("solutions", solutions);
                    
                    // Discrepancies are appended in check order: all name pairs, then date of
                    // birth, father name and gender pairs. Within each check they follow the input
                    // order of the records.
                    discrepancies.put(disc);
                }
            }

            // DOB mismatch check
            Set<String> dobPairs = new HashSet<>();
            // Uses the same pair scheme as the name check, over the records that have a non-blank
            // extracted_dob.
            for (int i = 0; i < dobDocs.size(); i++) {
                for (int j = i + 1; j < dobDocs.size(); j++) {
                    JSONObject d1 = dobDocs.get(i);
                    JSONObject d2 = dobDocs.get(j);

                    // As with names, the set only skips a pair when two records share an id.
                    String pairKey = d1.getString("id").compareTo(d2.getString("id")) < 0 ? d1.getString("id") + "_" + d2.getString("id") : d2.getString("id") + "_" + d1.getString("id");
                    if (dobPairs.contains(pairKey)) continue;
                    dobPairs.add(pairKey);

                    // Dates are compared as trimmed text only, with no parsing or case folding.
                    // Any two strings that differ after trimming are reported.
                    String dob1 = d1.getString("extracted_dob").trim();
                    String dob2 = d2.getString("extracted_dob").trim();
                    if (dob1.equals(dob2)) continue;

                    JSONObject disc = new JSONObject();
                    // A date of birth difference is always Critical, whatever the two document
                    // types are.
                    disc.put("severity", "Critical");
                    disc.put("title", "DOB Mismatch: " + d1.optString("document_type") + " vs " + d2.optString("document_type"));
                    disc.put("description", "'" + d1.optString("title") + "' records birth as '" + dob1 + "', but '" + d2.optString("title") + "' records '" + dob2 + "'.");
                    disc.put("issue_id", 3);
                    disc.put("issue_type", "Date of Birth (DOB) Mismatch");
                    
                    // Issue 3 is the date of birth catalogue, narrowed to the pair's document
                    // types.
                    JSONArray solutions = getRightSolutionsForDiscrepancy(3, d1.optString("document_type"), d2.optString("document_type"));
                    disc.put("solutions", solutions);
                    
                    discrepancies.put(disc);
                }
            }

            // Father name mismatch check
            Set<String> fatherPairs = new HashSet<>();
            // Same pair scheme again, over the records that have a non-blank father_name.
            for (int i = 0; i < fatherDocs.size(); i++) {
                for (int j = i + 1; j < fatherDocs.size(); j++) {
                    JSONObject d1 = fatherDocs.get(i);
                    JSONObject d2 = fatherDocs.get(j);

                    String pairKey = d1.getString("id").compareTo(d2.getString("id")) < 0 ? d1.getString("id") + "_" + d2.getString("id") : d2.getString("id") + "_" + d1.getString("id");
                    if (fatherPairs.contains(pairKey)) continue;
                    fatherPairs.add(pairKey);

                    // Compared trimmed and lowercased, as names are. Spelling differences still
                    // produce a discrepancy.
                    String father1 = d1.getString("father_name").trim().toLowerCase(Locale.US);
                    String father2 = d2.getString("father_name").trim().toLowerCase(Locale.US);
                    if (father1.equals(father2)) continue;

                    JSONObject disc = new JSONObject();
                    disc.put("severity", "Moderate");
                    disc.put("title", "Parent/Spouse Name Inconsistency: " + d1.optString("document_type") + " vs " + d2.optString("document_type"));
                    // Shows the raw stored values rather than the normalized ones used in the
                    // comparison.
                    disc.put("description", "'" + d1.optString("title") + "' records '" + d1.getString("father_name") + "', whereas '" + d2.optString("title") + "' records '" + d2.getString("father_name") + "'.");
                    disc.put("issue_id", 7);
                    disc.put("issue_type", "Father's / Spouse's Name Mismatch");

                    // Issue 7 covers father or spouse name corrections, filtered by the two
                    // document types.
                    JSONArray solutions = getRightSolutionsForDiscrepancy(7, d1.optString("document_type"), d2.optString("document_type"));
                    disc.put("solutions", solutions);

                    discrepancies.put(disc);
                }
            }

            // Gender mismatch check
            Set<String> genderPairs = new HashSet<>();
            // Same pair scheme, over the records that have a non-blank gender.
            for (int i = 0; i < genderDocs.size(); i++) {
                for (int j = i + 1; j < genderDocs.size(); j++) {
                    JSONObject d1 = genderDocs.get(i);
                    JSONObject d2 = genderDocs.get(j);

                    String pairKey = d1.getString("id").compareTo(d2.getString("id")) < 0 ? d1.getString("id") + "_" + d2.getString("id") : d2.getString("id") + "_" + d1.getString("id");
                    if (genderPairs.contains(pairKey)) continue;
                    genderPairs.add(pairKey);

                    // Uppercasing first lets the prefix tests below treat "male", "Male" and "M"
                    // alike.
                    String g1 = d1.getString("gender").trim().toUpperCase(Locale.US);
                    String g2 = d2.getString("gender").trim().toUpperCase(Locale.US);

                    // Normalize M/F entries
                    g1 = g1.startsWith("M") ? "M" : (g1.startsWith("F") ? "F" : g1);
                    // Any value starting with M becomes M, and any starting with F becomes F;
                    // other values keep their uppercased text. So "male" matches "M", "Female"
                    // differs from "M", and a value such as "TRANSGENDER" matches only the same
                    // word.
                    g2 = g2.startsWith("M") ? "M" : (g2.startsWith("F") ? "F" : g2);

                    // Only values that still differ after this normalization produce a Gender
                    // Conflict.
                    if (g1.equals(g2)) continue;

                    JSONObject disc = new JSONObject();
                    disc.put("severity", "Moderate");
                    disc.put("title", "Gender Conflict: " + d1.optString("document_type") + " vs " + d2.optString("document_type"));
                    // The description quotes the stored values, so the user sees for example
                    // "Male" and "F" rather than the normalized letters.
                    disc.put("description", "'" + d1.optString("title") + "' indicates '" + d1.getString("gender") + "', while '" + d2.optString("title") + "' indicates '" + d2.getString("gender") + "'.");
                    disc.put("issue_id", 8);
                    disc.put("issue_type", "Gender Mismatch");

                    // Issue 8 is the gender catalogue, filtered by the document types.
                    JSONArray solutions = getRightSolutionsForDiscrepancy(8, d1.optString("document_type"), d2.optString("document_type"));
                    disc.put("solutions", solutions);

                    discrepancies.put(disc);
                }
            }

            // Older biometric check (>10 years = 3650 days)
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Captured once, so every record is measured against the same instant.
            Date today = new Date();
            // Walks the full input array rather than a filtered list, so any record with a
            // biometric_update_date is checked, whatever its document type.
            for (int i = 0; i < documents.length(); i++) {
                JSONObject doc = documents.getJSONObject(i);
                // The record's own try means a date that fails to parse drops only that record's
                // alert. The other records and the rest of the report carry on.
                if (!doc.isNull("biometric_update_date")) {
                    try {
                        // Expects year-month-day text. A string that does not start in this
                        // pattern makes parse throw, and the inner catch skips that record.
                        Date bioDate = sdf.parse(doc.getString("biometric_update_date"));
                        if (bioDate != null) {
                            // The millisecond difference is divided by 86,400,000 and truncated to
                            // whole days. A date 3651 days ago gives 3651 and raises an alert,
                            // while exactly 3650 days does not, and a future date gives a negative
                            // count.
                            long diffInDays = (today.getTime() - bioDate.getTime()) / (1000L * 60L * 60L * 24L);
                            if (diffInDays > 3650) {
                                JSONObject alert = new JSONObject();
                                alert.put("severity", "Warning");
                                // The alert is always labelled as an Aadhaar card, whatever
                                // document_type the record carries.
                                alert.put("document_type", "Aadhaar Card");
                                alert.put("title", "Aadhaar Biometric Refresh Recommended");
                                alert.put("message", "Biometrics for '" + doc.optString("title") + "' were updated on " + doc.getString("biometric_update_date") + " (>10 years ago).");
                                alert.put("description", "Biometrics for '" + doc.optString("title") + "' were updated on " + doc.getString("biometric_update_date") + " (>10 years ago).");
                                // Alerts go in a separate list from discrepancies and are stored
                                // under temporal_alerts.
                                temporalAlerts.put(alert);
                            }
                        }
                    } catch (Exception ignored) {}
                }
            }

            // 3. Populate How-To Guides (14 Categories)
            howToGuides.put(createCivicGuide(1, "Name Mismatch", "Variations in spelling, initials, middle names, or maiden/married names across IDs.", 1, aadhaarUrl));
            // The guides are added in a fixed order, with ids 1 to 14 matching the catalogue issue
            // passed as the fourth argument. The list is the same for every active report,
            // regardless of what the checks found.
            howToGuides.put(createCivicGuide(2, "Address Discrepancy", "Outdated addresses due to relocation preventing seamless proof-of-address verification.", 2, aadhaarUrl));
            howToGuides.put(createCivicGuide(3, "Date of Birth (DOB) Mismatch", "Incorrect birth dates or documents showing only birth year (YYYY) instead of exact date.", 3, aadhaarUrl));
            howToGuides.put(createCivicGuide(4, "Unlinked/Outdated Mobile & Email", "Old contact details preventing the delivery of mandatory OTPs and regulatory communications.", 4, "https://uidai.gov.in/en/my-aadhaar"));
            howToGuides.put(createCivicGuide(5, "Signature Mismatch", "Natural signature changes over time causing transaction or validation failures at financial institutions.", 5, "https://tinpan.proteantech.in/services/pan/correction.html"));
            howToGuides.put(createCivicGuide(6, "Photo & Biometric Mismatch", "Childhood photos, outdated appearances, or faded fingerprints failing automated KYC checks.", 6, "https://uidai.gov.in/en/my-aadhaar"));
            howToGuides.put(createCivicGuide(7, "Father's / Spouse's Name Mismatch", "Spelling variations, missing parentage, or maiden-to-married surname variations across documents.", 7, "https://tinpan.proteantech.in/services/pan/correction.html"));
            howToGuides.put(createCivicGuide(8, "Gender Mismatch", "Typographical gender errors made during initial enrollment causing verification conflicts.", 8, aadhaarUrl));
            howToGuides.put(createCivicGuide(9, "Vehicle & Transport Records Inconsistency", "Mismatch between Vehicle Registration (RC) and Driving License (DL) records.", 9, "https://parivahan.gov.in/"));
            howToGuides.put(createCivicGuide(10, "Education Certificate & Marksheet Typographical Errors", "Clerical mistakes in secondary school or higher secondary certificate grades, roll number, or subjects.", 10, "https://cbse.gov.in/"));
            howToGuides.put(createCivicGuide(11, "Food Security & Ration Card Member Discrepancy", "Omission of family members, incorrect beneficiary status (PHH/AAY), or fair price shop linkage issues.", 11, "https://nfsa.gov.in/"));
            howToGuides.put(createCivicGuide(12, "Civil Registration & Marital Records", "Clerical omissions or errors in officially registered Birth and Marriage records.", 12, "https://crsorgi.gov.in/"));
            // This guide passes a null link, so its object has no link key.
            howToGuides.put(createCivicGuide(13, "Property Title & Utility Record Discrepancy", "Discrepancy in property boundaries, owner name spelling, or power distribution consumer connection.", 13, null));
            howToGuides.put(createCivicGuide(14, "Employment & Financial Tax Records", "Inconsistencies between employer salary slips, filed Income Tax Returns (ITR), and EPF passbooks.", 14, "https://www.incometax.gov.in/"));

            // Assemble complete report object
            report.put("discrepancies", discrepancies);
            // These keys are written only after every check has run, so a report interrupted by an
            // exception lacks all of them.
            report.put("temporal_alerts", temporalAlerts);
            report.put("profiles", auditedProfiles);
            // Both profile keys, and the two guide keys below, point at the same array instance.
            report.put("audited_profiles", auditedProfiles); // Alias
            report.put("guides", howToGuides);
            report.put("how_to_guides", howToGuides); // Alias

        } catch (Exception e) {
            // The failure is printed and not thrown further, so callers always get a report object
            // back and must check for the missing keys themselves.
            e.printStackTrace();
        }

        // One object is returned on every path: inactive for fewer than two records, full when the
        // audit finishes, and partial when an exception stopped it.
        return report;
    }
}
