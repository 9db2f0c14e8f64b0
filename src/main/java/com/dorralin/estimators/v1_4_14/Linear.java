package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * The logistic linear model of a rule-fit classifier. After the estimator header the stream holds
 * the length-prefixed coefficients, then the intercept; predict gives the positive-class
 * probability logistic(intercept + x . coefficients).
 */
public class Linear extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private DoubleArray coefficients;
    private double intercept;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        double[] coef = VertexHelper.readDoubleArray(dis, -1);
        coefficients = new DenseDoubleArray(coef.length);
        for (int i = 0; i < coef.length; i++) {
            coefficients.set(i, coef[i]);
        }
        intercept = dis.readDouble();
    }

    @Override
    public double predict(BaseDataStructure in) {
        return VertexHelper.logistic(intercept + in.d.dot(coefficients));
    }
}
