package com.dorralin.estimators.v1_4_14;

class BinningBlockCondition extends TransparentBlockCondition {

    private final boolean missingValue;
    private short type1;
    private double boundary1;
    private short type2;
    private double boundary2;
    private final boolean singlePrecision;
    private double scaleFactor;

    /**
     * Class defining condition for BinningBlocks.
     *
     * @param value String representation of condition (e.g. "[0.23, 0.56)")
     */
    public BinningBlockCondition(String value) {
        myType = BINNING;
        singlePrecision = true;
        scaleFactor = 1.0;

        if (value.equalsIgnoreCase("Missing Value")) {
            missingValue = true;
            return;
        } else {
            missingValue = false;
        }

        // Expects exactly ", " between the bounds. Type 0 means unbounded, 1 open, 2 closed;
        // "[0.23, 0.56)" gives 2, 0.23, 1, 0.56.
        String[] val = value.split(", ");
        type1 = 2;  // [ 
        type2 = 2;  // ]
        boundary1 = 0.0;
        boundary2 = 0.0;

        if (val[0].startsWith("(")) {
            type1 = 1;
        }
        val[0] = val[0].substring(1);  // Strip [ or ( - the edge type is recorded already
        if (val[0].equals("-inf")) {
            type1 = 0;
        }
        if (val[1].endsWith(")")) {
            type2 = 1;
        }
        val[1] = val[1].substring(0, val[1].length()-1);  // Strip ] or ) - already recorded
        if (val[1].equals("inf")) {
            type2 = 0;
        }

        if (type1 != 0) {
            if (val[0].contains("e")) {
                String[] val0 = val[0].split("e");
                // "1.5e-05" has exponent -5, so scaleFactor becomes 1e5; exponents of -1 or higher
                // leave it at 1.0, and the upper bound's exponent wins when both set it.
                int scalePower = -Integer.parseInt(val0[1]);
                if (scalePower > 1) {
                    scaleFactor = Math.pow(10,scalePower);
                }
            }
            boundary1 = Double.parseDouble(val[0]);
        }

        if (type2 != 0) {
            if (val[1].contains("e")) {
                String[] val1 = val[1].split("e");
                int scalePower = -Integer.parseInt(val1[1]);
                if (scalePower > 1) {
                    scaleFactor = Math.pow(10,scalePower);
                }
            }
            boundary2 = Double.parseDouble(val[1]);
        }
    }

    /**
     * @param s String to be checked against blockCondition
     * @return 1.0 if condition matched, 0.0 otherwise
     */
    @Override
    public double value(String s) throws Exception {
        if (missingValue) {
            // Only the exact strings "" and "nan" count as missing; any other non-numeric string
            // makes parseDouble throw.
            boolean ans = s.equals("") || s.equals("nan");
            return ans ? 1.0 : 0.0;
        }

        return this.value(Double.parseDouble(s));
    }

    /**
     * @param d Double to be checked against blockCondition
     * @return 1.0 if condition matched, 0.0 otherwise
     */
    @Override
    public double value(double d) throws Exception {
        if (missingValue) {
            return Double.isNaN(d) ? 1.0 : 0.0;
        }

        boolean out = true;

        double dd = d;
        // The input is rounded to float so it compares like single-precision boundaries; with a
        // scale factor, the rounding happens at the boundary's magnitude before dividing back.
        if (singlePrecision) {
            if (scaleFactor == 1.0 || scaleFactor == 0.0) {
                float df = (float) dd;
                dd = df;
            } else {
                // Round to single precision at the scale of the boundaries
                float df = (float) dd;
                df = (float) (df * scaleFactor);
                dd = df;
                dd /= scaleFactor;
            }
        }

        // Check first condition
        if (type1 == 1) {           // Open bracket
            // NaN fails every comparison, so it matches only when both sides are unbounded.
            out = (dd > boundary1);
        } else if (type1 == 2) {    // Closed bracket
            out = (dd >= boundary1);
        }

        // If we already failed first condition return false
        if (!out) {
            return 0.0;
        }

        if (type2 == 1) {           // Open bracket
            out = (dd < boundary2);
        } else if (type2 == 2) {    // Closed bracket
            out = (dd <= boundary2);
        }

        return out ? 1.0 : 0.0;
    }

}
