package com.dorralin.prediction;

import java.io.Serializable;

/**
 * One row to score: its numeric values in the order of the model's double predictors and its
 * string values in the order of its string predictors. A missing number is NaN, a missing string
 * is "".
 */
public class Row implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double[] doubles;
    private final String[] strings;

    public Row(double[] doubles, String[] strings) {
        this.doubles = doubles;
        this.strings = strings;
    }

    public double[] getDoubles() {
        return doubles;
    }

    public String[] getStrings() {
        return strings;
    }
}
