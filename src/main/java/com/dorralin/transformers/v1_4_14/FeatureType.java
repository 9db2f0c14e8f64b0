/*
 * Enumerates the column value types and maps dtype names such as "float64" onto them.
 */
package com.dorralin.transformers.v1_4_14;

public enum FeatureType {
    STRING,
    INT,
    LONG,
    FLOAT,
    DOUBLE;

    public static FeatureType getEnum(final String value) {
        // maps dtype names to feature types
        switch (value) {
            case "object": return STRING;
            case "int32": return INT;
            case "int64": return LONG;
            case "float32": return FLOAT;
            case "float64": return DOUBLE;
            default:
                // Any other name, including other integer or float widths, is rejected with
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unknown value of [" + value + "].");
        }
    }
}
