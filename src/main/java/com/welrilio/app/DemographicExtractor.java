/*
 * Turns the OCR text of an Indian identity card into a JSON object of the holder's details. The
 * card type is settled first, from printed words or a caller's hint. That type then picks the
 * number pattern and decides whether the Aadhaar name fallback runs. Every other field is the
 * trimmed first match of its own regex over the whole text.
 */
package com.welrilio.app;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class DemographicExtractor {
    private static final String AADHAAR = "Aadhaar Card";
    private static final String PAN = "PAN Card";
    private static final String PASSPORT = "Passport";
    private static final String VOTER_ID = "Voter ID";
    private static final String DRIVING_LICENSE = "Driving License";

    // Document types in the order they are tried: the words printed on the card, and its number
    private static final String[] TYPES = {AADHAAR, PAN, PASSPORT, VOTER_ID, DRIVING_LICENSE};
    /**
     * Entry i here and in ID_NUMBERS belongs to TYPES[i]; the loops index all three arrays by
     * TYPES.length, so a new type needs an entry in each at the same position.
     */
    private static final Pattern[] TYPE_WORDS = {
        Pattern.compile("(?i)aadhaar|uidai|government of india"),
        Pattern.compile("(?i)income tax department|permanent account number"),
        Pattern.compile("(?i)republic of india|passport"),
        Pattern.compile("(?i)election commission|\\bepic\\b"),
        Pattern.compile("(?i)driving licen[cs]e")
    };
    /**
     * These are case-sensitive, so letters must be capitals; MH12 20110012345 matches the last one
     * as MH, 12, a space, 2011 and 0012345, with the optional separators left out.
     */
    private static final Pattern[] ID_NUMBERS = {
        Pattern.compile("\\b\\d{4} \\d{4} \\d{4}\\b"),
        Pattern.compile("\\b[A-Z]{5}\\d{4}[A-Z]\\b"),
        Pattern.compile("\\b[A-Z]\\d{7}\\b"),
        Pattern.compile("\\b[A-Z]{3}\\d{7}\\b"),
        Pattern.compile("\\b[A-Z]{2}[- ]?\\d{2}[- ]?\\d{4}[- ]?\\d{7}\\b")
    };

    private static final Pattern NAME_LABEL = Pattern.compile("(?im)^[ \\t]*name\\b[ \\t]*[:\\-]?[ \\t]*(.*)$");
    private static final Pattern FATHER_LABEL = Pattern.compile("(?im)^[ \\t]*father(?:['’]?s)?[ \\t]*name\\b[ \\t]*[:\\-]?[ \\t]*(.*)$");
    /**
     * Reads the name after S/O, D/O, W/O or C/O; the capture stops at a comma, so S/O: A B, Town
     * gives A B.
     */
    private static final Pattern RELATION = Pattern.compile("(?i)\\b[SDWC][ \\t]*/[ \\t]*O\\b[ \\t]*[:\\-]?[ \\t]*([A-Za-z][A-Za-z. ]*[A-Za-z.])");
    /**
     * The lazy \W*? may cross a newline, so a label standing alone on its line still takes the
     * date on the line below.
     */
    private static final Pattern DOB = Pattern.compile("(?i)\\b(?:DOB|Date of Birth|Year of Birth)\\b\\W*?(\\d{1,2}[/.\\-]\\d{1,2}[/.\\-]\\d{4}|\\d{4})");
    private static final Pattern GENDER = Pattern.compile("(?i)\\b(male|female|transgender)\\b");
    private static final Pattern BIOMETRIC = Pattern.compile("(?i)(?:Biometric Update|Aadhaar no\\.? issued|Issue Date)\\W*?(\\d{4}-\\d{1,2}-\\d{1,2}|\\d{1,2}[/.\\-]\\d{1,2}[/.\\-]\\d{4})");

    /**
     * Reads OCR text of an identity document. Every key is always present: document_type is a
     * String, the others a String or JSONObject.NULL when not found.
     */
    public static JSONObject extractDetails(String text, String documentHint) {
        String source = text != null ? text : "";
        String documentType = detectType(source);
        if (documentType == null) {
            documentType = documentHint != null && !documentHint.trim().isEmpty() ? documentHint : "Uncategorized";
        }

        Matcher dobMatch = DOB.matcher(source);
        String dob = dobMatch.find() ? dobMatch.group(1) : null;
        String name = labelValue(NAME_LABEL, source);
        if (name == null && AADHAAR.equals(documentType) && dob != null) {
            // The lines before the one that holds the date of birth; the last of them is the name
            name = nonEmptyLine(source.substring(0, source.lastIndexOf('\n', dobMatch.start()) + 1), true);
        }
        String fatherName = labelValue(FATHER_LABEL, source);
        if (fatherName == null) fatherName = group(RELATION, source);
        String gender = group(GENDER, source);
        if (gender != null) {
            gender = gender.substring(0, 1).toUpperCase(Locale.US) + gender.substring(1).toLowerCase(Locale.US);
        }

        JSONObject details = new JSONObject();
        try {
            details.put("document_type", documentType);
            details.put("name", orNull(name));
            details.put("dob", orNull(dob));
            // idNumber takes the final type, so a hint that names a known type still picks that
            // type's number pattern.
            details.put("id_number", orNull(idNumber(documentType, source)));
            details.put("father_name", orNull(fatherName));
            details.put("gender", orNull(gender));
            details.put("biometric_update_date", orNull(isoDate(group(BIOMETRIC, source))));
        } catch (Exception ignored) {}
        return details;
    }

    // An Aadhaar card needs its 12-digit number beside the words; the other types need the words
    private static String detectType(String text) {
        for (int i = 0; i < TYPES.length; i++) {
            // Order settles overlaps: text with Government of India and Passport but no 12-digit
            // number gives Passport, while with the number it gives Aadhaar.
            if (TYPE_WORDS[i].matcher(text).find() && (i != 0 || ID_NUMBERS[0].matcher(text).find())) {
                return TYPES[i];
            }
        }
        return null;
    }

    private static String idNumber(String documentType, String text) {
        for (int i = 0; i < TYPES.length; i++) {
            // Group 0 is used because these patterns capture nothing; Uncategorized or an unknown
            // hint gives null.
            if (TYPES[i].equals(documentType)) return group(ID_NUMBERS[i], text, 0);
        }
        return null;
    }

    private static String group(Pattern pattern, String text) {
        return group(pattern, text, 1);
    }

    private static String group(Pattern pattern, String text, int group) {
        Matcher m = pattern.matcher(text);
        return m.find() ? m.group(group).trim() : null;
    }

    // The value after the label on its line, or else the next non-empty line
    private static String labelValue(Pattern label, String text) {
        Matcher m = label.matcher(text);
        if (!m.find()) return null;
        String value = m.group(1).trim();
        // m.end() is the end of the label line, so the rest begins with that line's newline; a
        // bare Name line, then a blank line, then the name yields the name.
        return !value.isEmpty() ? value : nonEmptyLine(text.substring(m.end()), false);
    }

    // The first (or last) non-empty line of the text
    private static String nonEmptyLine(String text, boolean last) {
        String found = null;
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            found = line.trim();
            if (!last) break;
        }
        return found;
    }

    // dd/MM/yyyy (or with - or .) and yyyy-MM-dd become yyyy-MM-dd
    private static String isoDate(String date) {
        if (date == null) return null;
        // Only BIOMETRIC captures arrive here, and a four-digit first part means year-first order;
        // 5/6/2012 gives day 5, month 6, year 2012, so 2012-06-05.
        String[] parts = date.split("[/.\\-]");
        int day = Integer.parseInt(parts[0].length() == 4 ? parts[2] : parts[0]);
        int month = Integer.parseInt(parts[1]);
        int year = Integer.parseInt(parts[0].length() == 4 ? parts[0] : parts[2]);
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    private static Object orNull(String value) {
        // JSONObject.NULL keeps the key present, since org.json's put removes a key when given
        // null.
        return value != null && !value.isEmpty() ? value : JSONObject.NULL;
    }
}
