package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * Generalized Linear Model (GLM) that supports L2, logistic, poisson, and
 * gamma.
 */
public class GLM extends BaseEstimator {

    private static final long serialVersionUID = 1L;

    /**
     * loss function (logLoss, OLS, poisson, gamma, tweedie)
     */
    private short loss;

    /**
     * intercept
     */
    private double intercept;

    /**
     * coefficients
     */
    private DoubleArray coefficients;
    /**
     * Tweedie p value.
     */
    private double tweedie_p;

    /**
     * Machine epsilon value
     */
    private static final double DBL_EPSILON = 2.2204e-16;
    /**
     * Max prediction value
     */
    private static final double MAX_PRED = 7.20048993374E10;
    /**
     * exp(MAX_LOG_PRED)
     */
    private static final double EXP_MAX_PRED = StrictMath.exp(GLM.MAX_LOG_PRED);
    /**
     * Max exponential
     */
    private static final double MAX_LOG_PRED = 25.0;

    /**
     * Initialize the loss function and coefficients from the input stream
     *
     * @param dis Data input stream for reading the model parameters.
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        // Read order: loss, tweedie_p, intercept, coefficient count, coefficients. This must match
        // the writer.
        loss = dis.readShort();
        tweedie_p = dis.readDouble();
        intercept = dis.readDouble();

        int numCoeffs = dis.readInt();

        coefficients = new DenseDoubleArray(numCoeffs);
        for (int i = 0; i < numCoeffs; i++) {
            double v = dis.readDouble();
            // Zero coefficients are not written, so the entry keeps its constructed value.
            if (v != 0.0) {
                coefficients.set(i, v);
            }
        }
    }

    /**
     * Checks whether the input must be capped. there are some guards to smoothly handle overflow cases
     * @param s The input numerical value
     * @return The capped input.
     */
    private double apply_capping(double s) {
        // Model specific "robust prediction" stuff only used if the raw prediction would lead to an invalid outcome
        // ie. log-loss > 1 or < 0, poisson and gamma >= 0
        switch (loss) {
            case 1: // logistic
                // Logistic predictions are kept within [0.001, 0.999].
                if (s < 0.001) {
                    return 0.001;
                } else if (s > 0.999) {
                    return 0.999;
                }
                break;
            case 2:
            case 3: // gamma / poisson
                // Gamma and poisson predictions are kept at or above DBL_EPSILON.
                if (s < DBL_EPSILON) {
                    return DBL_EPSILON;
                }
                break;
            case 4: // tweedie
                if (s > EXP_MAX_PRED) {
                    return MAX_PRED;
                }
                break;
        }
        return s;
    }

    /**
     * Get the output margin of the current record.
     *
     * @param in the current record.
     * @return the output margin of the current record.
     */
    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        return intercept + in.d.dot(this.coefficients);
    }

    /**
     * Calculate the output value for the input instance depending on the loss
     * functions
     *
     * @param in giving the features for the predictions
     * @return output value for the input instance depending on the loss functions.
     */
    @Override
    public double predict(BaseDataStructure in) throws Exception {
        // The offset is added before the link function. predict_margin alone does not include it.
        double s = predict_margin(in) + in.offset;

        // Link function
        switch (loss) {
            case 1: // logistic
                s = VertexHelper.logistic(s);
                break;
            case 2:
            case 3: // gamma / poisson
                // Capping the log prediction at 25 caps the result at exp(25) ≈ 7.2e10.
                if (s > MAX_LOG_PRED) {
                    s = MAX_LOG_PRED;
                }
                s = StrictMath.exp(s);
                break;
            case 4: // tweedie
                // Example: with p = 1.5 the exponent is -2, so s = 2 gives 0.25.
                s = Math.pow(s, 1 / (1 - tweedie_p));
                break;
            default:
                break;
        }
        // Apply predictions "capping" to avoid, eg., log-loss > 1 or < 0
        return apply_capping(s);
    }

}
