package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

/*
 * GLM estimator: a linear predictor followed by the inverse link selected by the loss.
 */

public class GLM2 extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    private short loss;
    private double intercept;
    private DoubleArray coefficients;
    private double tweedie_p;

    // reads the model parameters from the stream
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        // Fields are read in a fixed order: loss, tweedie_p, intercept, the coefficient count,
        // then one double per coefficient.
        loss = dis.readShort();
        tweedie_p = dis.readDouble();
        intercept = dis.readDouble();
        int num_coeffs = dis.readInt();
        coefficients = new SparseDoubleArray(num_coeffs);
        for (int i = 0; i < num_coeffs; i++) {
            double v = dis.readDouble();
            // Zero coefficients are left unset, so the sparse array holds only the non-zero
            // entries.
            if (v != 0.0) {
                coefficients.set(i, v);
            }
        }
    }

    // raw linear predictor, before the offset and the inverse link
    @Override
    public double predict_margin(BaseDataStructure in) {
        return intercept + in.d.dot(coefficients);
    }

    // adds the offset to the linear predictor and applies the inverse link
    @Override
    public double predict(BaseDataStructure in) {
        // The offset joins the linear predictor before the link. Under the log link it multiplies
        // the result by exp(offset): s = 0 gives 1.
        double s = predict_margin(in) + in.offset;
        switch (loss) {
        case 1: // logistic inverse link
            s = VertexHelper.logistic(s);
            break;
        // Losses 2, 3 and 4 share the log link. Any other code, including 0, leaves s unchanged.
        case 2:
        case 3:
        case 4: // log link, inverse is exp
            s = StrictMath.exp(s);
            break;
        default: // identity
        }
        return s;
    }

}
