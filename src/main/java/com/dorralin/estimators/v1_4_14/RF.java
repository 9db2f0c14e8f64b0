/*
 * Averages the outputs of a set of CART trees that are read from one stream. readParameters reads
 * a precision flag, a tree count and then each tree's parameters in sequence; when fit_skipped is
 * set it stops after the UID check and leaves trees unset. score and score_proba add up each
 * tree's first output_len values and divide by the tree count. predict, predict_proba and
 * predict_multi each choose the output width and the entry they need.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.Arrays;

/**
 * Class representing RF graph
 * Do not alter anything in this file
 */
public class RF extends BaseEstimator {

    private static final long serialVersionUID = 1L;
    private boolean single_precision;
    private CART[] trees;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        if (fit_skipped) {
            return;
        }
        single_precision = dis.readBoolean();
        int numTrees = dis.readInt();
        trees = new CART[numTrees];
        for (int i = 0; i < numTrees; i++) {
            // Each tree reads its own block from the shared stream, so the trees must be read in
            // their stored order.
            trees[i] = new CART();
            trees[i].readParameters(dis);
        }
    }

    public double[] score(DoubleArray in_d, int output_len) throws Exception {
        double scores[] = new double[output_len];
        DoubleArray converted = VertexHelper.doubleVec2Float(in_d);
        Arrays.fill(scores, 0.0);
        for (int i = 0; i < trees.length; i++) {
            double scores_[] = trees[i].score(converted);
            // In single-precision mode both the running sum and each tree value are cast to float
            // and added in float arithmetic, so the total is rounded to float at every step.
            if (single_precision) {
                for (int j = 0; j < output_len; j++) {
                    scores[j] = (float)scores[j] + (float)scores_[j];
                }
            } else {
                for (int j = 0; j < output_len; j++) {
                    scores[j] += scores_[j];
                }
            }
        }
        for (int i = 0; i < output_len; i++) {
            // Example: two trees scoring 0.2 and 0.6 give 0.8 / 2 = 0.4. Every tree output must
            // hold at least output_len values.
            scores[i] /= trees.length;
        }

        return scores;
    }

    public double[] score_proba(DoubleArray in_d, int output_len) throws Exception {
        double scores[] = new double[output_len];
        DoubleArray converted = VertexHelper.doubleVec2Float(in_d);
        Arrays.fill(scores, 0.0);
        for (int i = 0; i < trees.length; i++) {
            double scores_[] = trees[i].score_proba(converted);
            if (single_precision) {
                for (int j = 0; j < output_len; j++) {
                    scores[j] = (float)scores[j] + (float)scores_[j];
                }
            } else {
                for (int j = 0; j < output_len; j++) {
                    scores[j] += scores_[j];
                }
            }
        }
        for (int i = 0; i < output_len; i++) {
            scores[i] /= trees.length;
        }

        return scores;
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return this.score(in.d, 1)[0];
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        // Scores two probability columns and returns the second one.
        return this.score_proba(in.d, 2)[1];
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception {
        return this.handle_missclass_output(this.missing_classes_idx, this.score_proba(in.d, this.num_fit_classes));
    }
}
