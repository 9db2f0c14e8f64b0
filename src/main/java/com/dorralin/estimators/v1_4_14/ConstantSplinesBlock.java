/*
 * Collects spline conditions by their string form, parsing each distinct string once into a
 * BinningBlockCondition and recording, for every added value, the index of its condition.
 */
package com.dorralin.estimators.v1_4_14;

import java.util.ArrayList;

class ConstantSplinesBlock extends TransparentBlock {

    ConstantSplinesBlock() {
        myType = SPLINES;
        conditionParameters = new ArrayList<String>();
        conditions = new ArrayList<TransparentBlockCondition>();
        indices = new ArrayList<Integer>();
    }

    @Override
    public void add(String value) throws Exception {
        // Duplicates reuse the earlier index: adding "[0, 1)", "[1, 2)", "[0, 1)" leaves two
        // conditions and indices [0, 1, 0].
        int index = conditionParameters.indexOf(value);
        if (index < 0) {
            index = conditionParameters.size();
            conditionParameters.add(value);
            TransparentBlockCondition condition = new BinningBlockCondition(value);
            conditions.add(condition);
        }
        indices.add(index);
    }
}
