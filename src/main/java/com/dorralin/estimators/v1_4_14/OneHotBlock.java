/*
 * Expands one categorical value into a group of one-hot output columns. add registers categories
 * in order, giving each distinct quote-stripped value one OneHotBlockCondition and recording in
 * indices which condition each output column uses. Both value overloads fill the caller's array
 * from those conditions, and a condition of type OTHER acts as a catch-all that is set to 1 only
 * when no other condition matched.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.ArrayList;

/**
 * Block with one-hot transformation
 *
 * ex.:
 *
 * Sum of categories:
 *
 *      1, 1, 3
 *
 * will be transformed to two columns:
 *
 *      1, 0
 *      1, 0
 *      0, 1
 */
class OneHotBlock extends TransparentBlock {
    OneHotBlock() {
        super();
        this.myType = ONE_HOT;
        this.conditionParameters = new ArrayList<>();
        this.conditions = new ArrayList<>();
        this.indices = new ArrayList<>();
    }

    private String stripQuotes(String value) {
        // Text of two characters or fewer is returned unchanged, while "'a'" becomes "a".
        if (value.length() <= 2) {
            return value;
        }
        if (value.startsWith("'") && value.endsWith("'")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    @Override
    public void add(String value) throws Exception {
        // remove quotes around values
        String val = stripQuotes(value);

        // check if this parameter exist
        int index = this.conditionParameters.indexOf(val);
        // in new position => create new condition
        if (index < 0) {
            index = this.conditionParameters.size();
            this.conditionParameters.add(val);
            TransparentBlockCondition condition = new OneHotBlockCondition(val);
            // custom condition for sum of categories
            // this condition will return 1 for any category which is not equal to any other condition
            if (value.equalsIgnoreCase("Other Categories")) {
                condition.setType(TransparentBlockCondition.OTHER);
            }
            this.conditions.add(condition);
        }

        // indices grows once per add call, duplicates included, so column i uses
        // conditions.get(indices.get(i)); value needs values.size() to be no larger than this
        // list.
        this.indices.add(index);
    }

    @Override
    public void value(String val, DoubleArray values) throws Exception {
        int j = 0;
        boolean found = false;
        // Null or empty input becomes "nan", which a "Missing value" condition matches.
        if (val == null || val.equals("")) {
            val = "nan";
        }
        String cVal = stripQuotes(val);
        double out = 0;
        for (int i=0; i<values.size(); i++) {
            j = this.indices.get(i);
            if (this.conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
                values.set(i, 1);
            } else {
                out = this.conditions.get(j).value(cVal);
                if (out != 0) {
                    found = true;
                }
                values.set(i, out);
            }
        }
        // Example: with categories a, b and Other Categories, input "b" gives 0, 1, 0 here; input
        // "z" matches nothing, so the result stays 0, 0, 1.
        if (found) {
            for (int i = 0; i < values.size(); i++) {
                j = this.indices.get(i);
                if (this.conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
                    values.set(i, 0);
                }
            }
        }

    }

    @Override
    public void value(double val, DoubleArray values) throws Exception {
        int j = 0;
        boolean found = false;
        double out = 0;
        for (int i = 0; i < values.size(); i++) {
            j = this.indices.get(i);
            if (this.conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
                values.set(i, 1);
            } else {
                // Categories that are not numeric hold NaN in their condition, and NaN never
                // equals any double, so they stay 0; a "Missing value" condition matches NaN input
                // instead.
                out = this.conditions.get(j).value(val);
                if (out != 0) {
                    found = true;
                }
                values.set(i, out);
            }
        }
        if (found) {
            for (int i = 0; i < values.size(); i++) {
                j = this.indices.get(i);
                if (this.conditions.get(j).getType() == TransparentBlockCondition.OTHER) {
                    values.set(i, 0);
                }
            }
        }
    }

}
