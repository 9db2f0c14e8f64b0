/*
 * Maps a column data type name to the value type that the transformer uses to format numeric
 * levels.
 */
package com.dorralin.transformers.dr660e28b101543af970db0204;

public enum FeatureType {
    STRING, INT, LONG, FLOAT, DOUBLE;

    /**
     * Unrecognised names throw IllegalArgumentException, and a null name throws
     * NullPointerException from the string switch.
     */
    public static FeatureType getEnum(String value) {
        switch (value) {
            case "object":
                return STRING;
            case "int32":
                return INT;
            case "int64":
                return LONG;
            case "float32":
                return FLOAT;
            case "float64":
                return DOUBLE;
            default:
                throw new IllegalArgumentException("Unknown value of [" + value + "].");
        }
    }

}
