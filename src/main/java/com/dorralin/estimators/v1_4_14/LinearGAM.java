package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * One stage of a GAM: a linear model over the binned features. After the estimator header the
 * stream holds the intercept, the loss code and the length-prefixed coefficients, whose count is
 * the input size. The margin includes the row's offset, which carries the first stage's margin
 * into the second stage; loss 1 maps it through the identity, 2 through the logistic, any other
 * code through exp.
 */
public class LinearGAM extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private double intercept;
    private short loss;
    private DoubleArray coefficients;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        intercept = dis.readDouble();
        loss = dis.readShort();
        double[] coef = VertexHelper.readDoubleArray(dis, -1);
        coefficients = new DenseDoubleArray(coef.length);
        for (int i = 0; i < coef.length; i++) {
            coefficients.set(i, coef[i]);
        }
    }

    public int get_input_size() {
        return coefficients.size();
    }

    @Override
    public double predict_margin(BaseDataStructure in) {
        return intercept + in.d.dot(coefficients) + in.offset;
    }

    @Override
    public double predict(BaseDataStructure in) {
        double margin = predict_margin(in);
        switch (loss) {
            case 1: return margin;
            case 2: return VertexHelper.logistic(margin);
            default: return StrictMath.exp(margin);
        }
    }
}
