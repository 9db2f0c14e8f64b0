/*
 * An estimator whose prediction is an Expression evaluated on the input row. The Expression is
 * built from the stream by Expression.factory, after the serial id check, so readParameters must
 * run before predict.
 */
package com.dorralin.estimators.dr62ba982fdb81f229640e8b36;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class EqClassifier extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    private Expression expression;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        expression = Expression.factory(dis);
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return expression.evaluate(in);
    }
}
