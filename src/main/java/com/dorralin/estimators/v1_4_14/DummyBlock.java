package com.dorralin.estimators.v1_4_14;

/**
 * Block of 0/1 dummy columns: each coefficient row names one value, and a column is 1 when the
 * input equals its value ("Missing value" matches missing input), as a one-hot column does.
 */
class DummyBlock extends TransparentBlock {
    DummyBlock() {
        myType = DUMMY;
    }

    @Override
    public void add(String value) throws Exception {
        // Repeated values share one condition, as in the other blocks.
        int index = conditionParameters.indexOf(value);
        if (index < 0) {
            index = conditionParameters.size();
            conditionParameters.add(value);
            TransparentBlockCondition condition = new OneHotBlockCondition(value);
            condition.setType(TransparentBlockCondition.DUMMY);
            conditions.add(condition);
        }
        indices.add(index);
    }
}
