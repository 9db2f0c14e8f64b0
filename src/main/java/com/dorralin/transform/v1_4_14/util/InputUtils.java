package com.dorralin.transform.v1_4_14.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class InputUtils{

    /**
     * List of frequently occurring spellings of 'Null' values
     */
    private static final String[] NULL_VALUES = {"null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF", "inf",
            "-inf", "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN",
            "#N/A N/A", "NA", "#NA", "NULL", "NaN", "nan", " ", "None"};
    /**
     * Lookup is exact and case-sensitive: "Null" does not match, and the empty string is not in
     * the set.
     */
    private static final Set<String> NULL_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NULL_VALUES)));


    private static final Pattern INVALID_COLUMN_PATTERN = Pattern.compile("[\\-$.{}\"\n\r]");

    private static final String EMPTY_COLUMN_NAME = "_blank";

    /**
     * Returns what is probably a null value in a CSV-ish
     */
    public static boolean isNull(String v) {
        // A null argument returns false.
        return NULL_SET.contains(v);
    }

    /**
     * Returns v as a double. If v is not a valid double returns NaN
     */
    public static double stringToDouble(String v) {
        return stringToDouble(v, Double.NaN);
    }

    /**
     * Returns v as a double. If v is not a valid double or is null returns replacement
     */
    public static double stringToDouble(String v, double replacement) {
        // Tokens such as "NaN" and "inf" count as null here, so they yield the replacement rather
        // than a parsed NaN or infinity.
        if (v == null || v.isEmpty() || isNull(v)) {
            return replacement;
        } else {
            try {
                return Double.parseDouble(v);
            } catch (java.lang.NumberFormatException e) {
                return replacement;
            }
        }
    }

    /**
     * Sanitizes the column name to be DorraLin friendly
     */
    public static String getSanitizedColumnName(final String name) {
        // name must not be null; an empty name becomes "_blank".
        if (name.isEmpty()) {
            return InputUtils.EMPTY_COLUMN_NAME;
        }
        return InputUtils.INVALID_COLUMN_PATTERN.matcher(name).replaceAll("_").trim();
    }

    /**
     * For the given list of columns, generate safe and non-conflicting DorraLin names
     *
     * Remember to use this if you're receiving CSV style inputs to make certain that the columns you
     * are provided are safe for use within a DorraLin model/blueprint
     */
    public static String[] getDRColumnNames(final String[] columns) {
        List<String> drColumnNames = new ArrayList<>();

        // Seeded with all input names so that a rename never takes a name used elsewhere in the
        // list.
        Set<String> usedColumnNames = new HashSet<String>(Arrays.asList(columns));

        for (String c : columns) {
            String sanitized = InputUtils.getSanitizedColumnName(c);

            // If it wasn't changed by cleanup assume it's good, and we can proceed
            if (!sanitized.equals(c) && usedColumnNames.contains(sanitized)) {
                // The sanitized name is already used, we need to resolve uniqueness
                int collisionId = 0;
                String resolvePrefix = sanitized;
                // No extra underscore is added when the name already ends in one: "x_" resolves to
                // "x_1".
                if (resolvePrefix.charAt(resolvePrefix.length() -1 ) != '_') {
                    resolvePrefix = resolvePrefix + "_";
                }
                do {
                    collisionId++;
                } while (usedColumnNames.contains(resolvePrefix + collisionId));
                sanitized = resolvePrefix + collisionId;
            }

            // By now the name is unique
            usedColumnNames.add(sanitized);
            drColumnNames.add(sanitized);
        }

        return drColumnNames.toArray(new String[0]);
    }
}
