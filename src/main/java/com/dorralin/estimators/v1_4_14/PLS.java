/*
 * Predicts a linear score. readParameters loads the input means, the target mean and the
 * coefficients from the stream in that order. predict centers each input by its mean, takes the
 * dot product with the coefficients and adds back the target mean.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

/**
 * Class representing graph PLS
 * Do not alter anything in this file
 */
public class PLS extends BaseEstimator {

    private static final long serialVersionUID = 1L;

    private DenseDoubleArray x_mean;
    private double y_mean;
    private DenseDoubleArray coef;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        double [] meansVector = VertexHelper.readDoubleArray(dis, -1);
        x_mean = new DenseDoubleArray(meansVector.length);
        for (int i = 0; i < meansVector.length; i++) {
            x_mean.set(i, meansVector[i]);
        }
        y_mean = dis.readDouble();
        double [] coefVector = VertexHelper.readDoubleArray(dis, -1);
        coef = new DenseDoubleArray(coefVector.length);
        for (int i = 0; i < coefVector.length; i++) {
           coef.set(i, coefVector[i]);
        }


    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {

        // centering X
        DenseDoubleArray converted = new DenseDoubleArray(in.d.size());
        // x_mean needs at least as many entries as in.d. Example: inputs 3, 5 with means 1, 1 and
        // coefficients 0.5, 2 center to 2, 4, giving a dot product of 9, plus y_mean 1, so 10.
        for (int i = 0; i < converted.size(); i++) {
            converted.set(i, in.d.get(i) - x_mean.get(i));

        }
        return coef.dot(converted) + y_mean;

    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        // A score of 10 is clamped to 1.0.
        return Math.min(1.0, Math.max(0.0, predict(in)));
    }
}
