/*
 * Gathers bin condition strings for a binning block: each distinct string is parsed once into a
 * BinningBlockCondition, and indices maps every add call, in order, to its condition's position.
 */
package com.dorralin.estimators.v1_4_14;

import java.util.ArrayList;

class BinningBlock extends TransparentBlock {

    BinningBlock() {
        myType = BINNING;
        conditionParameters = new ArrayList<>();
        conditions = new ArrayList<>();
        indices = new ArrayList<>();
    }

    @Override
    public void add(String value) throws Exception {
        // Repeated values share one condition: adding "a", "b", "a" gives two conditions and
        // indices [0, 1, 0].
        int index = conditionParameters.indexOf(value);
        if (index < 0) {
            // Size before appending is the new condition's position, which keeps
            // conditionParameters and conditions aligned.
            index = conditionParameters.size();
            conditionParameters.add(value);
            TransparentBlockCondition condition = new BinningBlockCondition(value);
            conditions.add(condition);
        }
        indices.add(index);
    }
}
