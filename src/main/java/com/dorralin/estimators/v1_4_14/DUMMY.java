package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;

/**
 * A baseline model that predicts one stored constant for every row. After the estimator header
 * the stream holds that constant as a double.
 */
public class DUMMY extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private double constant;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        constant = dis.readDouble();
    }

    @Override
    public double predict(BaseDataStructure in) {
        return constant;
    }
}
