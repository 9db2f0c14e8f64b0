/*
 * Linear scorer with one intercept and one coefficient row per class, turned into predictions by a
 * loss code. readParameters reads the loss code, the intercepts, the class and coefficient counts,
 * then every coefficient row by row, keeping only nonzero values in sparse arrays. score gives
 * intercept plus dot product for each class. predict maps the first margin plus the offset through
 * the loss, and predict_multi builds class probabilities for the logistic loss.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

/**
 * Class representing SGD graph
 * Do not alter anything in this file
 */
public class SGD extends BaseEstimator {

    private static final long serialVersionUID = 1L;

    private short loss;
    private double[] intercept;
    private DoubleArray[] coefficients;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        if (fit_skipped) {
            return;
        }
        loss = dis.readShort();
        intercept = VertexHelper.readDoubleArray(dis, -1);
        int num_class = dis.readInt();
        int num_coeffs = dis.readInt();
        coefficients = new DoubleArray[num_class];
        for (int i = 0; i < num_class; i++) {
            coefficients[i] = new SparseDoubleArray(num_coeffs);
            for (int j = 0; j < num_coeffs; j++) {
                double v = dis.readDouble();
                if (v != 0.0) {
                    coefficients[i].set(j, v);
                }
            }
        }
    }

    public double[] score(DoubleArray in_d, int output_len) {
        // The array is at least output_len long. Entries past the intercept count stay 0, which
        // the binary case of predict_multi relies on for its second slot.
        double scores[] = new double[Math.max(this.intercept.length, output_len)];
        for (int i = 0; i < this.intercept.length; i++) {
            scores[i] = this.intercept[i] + in_d.dot(this.coefficients[i]);
        }

        return scores;
    }

    @Override
    public double predict_margin(BaseDataStructure in) {
        return this.score(in.d, 1)[0];
    }

    @Override
    public double predict(BaseDataStructure in) {
        double s = predict_margin(in) + in.offset;
        switch (loss) {
        case 1: // logloss
            s = VertexHelper.logistic(s);
            break;
        case 2: // hinge
            // clip the output into [0, 1]
            s = (Math.min(1.0, Math.max(-1.0, s)) + 1.0) * 0.5;
            break;
        default:
            // default == identity
            break;
        }

        return s;
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) {
        double scores[] = this.score(in.d, this.num_fit_classes);
        switch (loss) {
        case 1:
            // With two or fewer classes only scores[0] holds a margin. It becomes the
            // positive-class probability in scores[1], and scores[0] becomes its complement.
            // predict_multi adds no offset, and other loss codes return the raw scores.
            if (this.num_fit_classes <= 2) {
                scores[1] = VertexHelper.logistic(scores[0]);
                scores[0] = 1.0 - scores[1];
            } else {
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = VertexHelper.logistic(scores[i]);
                }
                scores = VertexHelper.normalize(scores);
            }
            break;
        }
        return this.handle_missclass_output(missing_classes_idx, scores);
    }
}
