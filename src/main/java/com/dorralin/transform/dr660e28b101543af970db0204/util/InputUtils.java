package com.dorralin.transform.dr660e28b101543af970db0204.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public final class InputUtils {
    /**
     * Exact, case-sensitive tokens treated as missing. "Null", for example, is not one. A single
     * space counts, while the empty string is handled separately by the callers.
     */
    private static final String[] NULL_VALUES = new String[] {"null", "na", "n/a", "#N/A", "N/A", "?", ".", "Inf", "INF",
            "inf", "-inf", "-Inf", "-INF", "-1.#IND", "1.#QNAN", "1.#IND", "-1.#QNAN", "#N/A N/A", "NA", "#NA", "NULL",
            "NaN", "nan", " ", "None"};
    private static final Set<String> NULL_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(NULL_VALUES)));

    private static final Pattern INVALID_COLUMN_PATTERN = Pattern.compile("[\\-$.{}\"\n\r]");
    private static final String EMPTY_COLUMN_NAME = "_blank";

    public static boolean isNull(final String v) {
        return NULL_SET.contains(v);
    }

    public static double stringToDouble(final String v) {
        return stringToDouble(v, Double.NaN);
    }

    /**
     * Null, empty, a missing token, or unparsable text all give the replacement. "NaN" is a
     * missing token, so it yields the replacement, while "Infinity" parses to infinity.
     */
    public static double stringToDouble(final String v, final double replacement) {
        if (v == null || v.isEmpty() || isNull(v)) {
            return replacement;
        }

        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return replacement;
        }
    }

    /**
     *
     * @param name Column name
     * @return Sanitized column name
     */
    public static String getSanitizedColumnName(String name) {
        // An empty name becomes "_blank"; a null name throws NullPointerException.
        if (name.isEmpty()) {
            return EMPTY_COLUMN_NAME;
        }
        // Each of - $ . { } " and CR/LF becomes "_", and trimming runs afterwards. For example,
        // "a.b$c" gives "a_b_c".
        return INVALID_COLUMN_PATTERN.matcher(name).replaceAll("_").trim();
    }

    /**
     * The output keeps the input's length and order. All original names are reserved up front, so
     * a renamed column never takes a name that an unchanged column keeps. For example, ["a.b",
     * "a_b"] gives ["a_b_1", "a_b"]. Duplicate names that sanitizing leaves unchanged are kept as
     * duplicates.
     */
    public static String[] getDRColumnNames(String[] columns) {
        List<String> drColumnNames = new ArrayList<>();
        Set<String> usedColumnNames = new HashSet<>(Arrays.asList(columns));
        for (String c : columns) {
            String sanitized = getSanitizedColumnName(c);
            // If the column name was changed by sanitizing and the sanitized name
            // is already taken, we find a new name for it.
            if (!sanitized.equals(c) && usedColumnNames.contains(sanitized)) {
                int collisionId = 0;
                //we need to separate the following number (collisionId) by a separator
                String resolvePrefix = sanitized;
                // make sure the number is separated by '_', i.e. 'column_name_1'
                if (resolvePrefix.charAt(resolvePrefix.length() - 1) != '_') {
                    resolvePrefix += "_";
                }
                // Pre-increment makes 1 the first suffix tried.
                while (usedColumnNames.contains(resolvePrefix + ++collisionId)) {
                    // keep counting until a free name is found
                }
                sanitized = resolvePrefix + collisionId;
            }
            usedColumnNames.add(sanitized);
            drColumnNames.add(sanitized);
        }
        return drColumnNames.toArray(new String[0]);
    }
}
