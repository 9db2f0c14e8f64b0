package com.dorralin.estimators.v1_4_14;

/**
 * Condition for one-hot block
 */
class OneHotBlockCondition extends TransparentBlockCondition {

    // string value
    private final String sValue;

    // double value
    private double dValue;

    // Missing value class
    private final boolean missing;

    /**
     * Constructor for one-hot blocks
     */
    public OneHotBlockCondition(String value) {
        super();
        this.myType = ONE_HOT;
        this.sValue = value;

        // The exact label "Missing value" makes this condition match missing input instead of a
        // category.
        if (value.equals("Missing value")) {
            this.dValue = 0.0;
            this.missing = true;
        } else {
            // A non-numeric label gives NaN here, and NaN never equals any double, so such a
            // category never matches in value(double).
            this.dValue = RatingTableModel.toDouble(value);
            this.missing = false;
        }
    }

    /**
     * Get a value for a given string value
     * @param s String value of item
     * @return 1.0 on match, otherwise 0.0
     */
    @Override
    public double value(String s) throws Exception {
        if (this.missing) {
            // Missing means null, empty or the literal "nan".
            return (s == null || s.equals("") || s.equals("nan")) ? 1.0 : 0.0;
        } else {
            return sValue.equals(s) ? 1.0 : 0.0;
        }
    }

    /**
     * Get a value for a given double value
     * @param d Double value of item
     * @return 1.0 on match, otherwise 0.0
     */
    @Override
    public double value(double d) throws Exception {
        if (missing) {
            return Double.isNaN(d) ? 1.0 : 0.0;
        } else {
            return dValue == d ? 1.0 : 0.0;
        }
    }

}
