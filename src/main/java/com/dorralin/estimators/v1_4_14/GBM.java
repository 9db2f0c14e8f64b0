package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.Arrays;

/**
 * Gradient boosted trees. Each class score is base score plus offset plus the sum of tree outputs
 * times that iteration's learning rate, and the loss type then picks the output mapping.
 */
public class GBM extends BaseEstimator {

    private static final long serialVersionUID = 1L;

    /**
     * The number of iterations; each iteration has one tree per class.
     */
    private int numTrees;
    /**
     * Number of classes.
     */
    private int numClasses;
    /**
     * Type of conversion to the predictions value.
     */
    private short multinomial_conversion;
    /**
     * Type of loss. For loss types 4 to 7 we output exp(x) of the tree values.
     */
    private short loss;
    /**
     * Conversion method to be used in multinomial classification.
     */
    private short conversion_method;
    /**
     * The class targets in multinomial classification.
     */
    private double[] targets;
    /**
     * The initial base scores for classes.
     */
    private double[] base_scores;
    /**
     * The learning rates for each group of trees, has size = trees.length.
     */
    private double[] learning_rates;
    /**
     * All trees in the GBM model for each iteration/class.
     */
    public CART[][] trees; // [numTrees][numClasses].

    /**
     * Read in the variables required for making the prediction from the input
     * stream
     *
     * @param dis Data input stream for reading the model parameters.
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {

        validatedSerialVersionUID(serialVersionUID, dis);
        // Skip read if fit was skipped
        if (fit_skipped) {
            // When fit was skipped, nothing more is read and all model fields keep their defaults.
            return;
        }

        numTrees = dis.readInt();
        numClasses = dis.readInt();
        base_scores = VertexHelper.readDoubleArray(dis, numClasses);
        multinomial_conversion = dis.readShort();
        loss = dis.readShort();
        conversion_method = dis.readShort();
        targets = VertexHelper.readDoubleArray(dis, numClasses);
        learning_rates = VertexHelper.readDoubleArray(dis, numTrees);

        // Initialize the array of trees
        trees = new CART[numTrees][numClasses];
        for (int i = 0; i < numTrees; i++) {
            for (int k = 0; k < numClasses; k++) {
                trees[i][k] = new CART();
                trees[i][k].readParameters(dis);
            }
        }
    }

    /**
     * Get the scores of the input values of the current record.
     * @param in_d doubles from the current record used for the scoring
     * @param output_len the minimum number of prediction values needed as output
     * @param offset the value to add to the totals
     * @param output_margin boolean to filter the activation on the results
     * @return the scores of the input values of the current record.
     * @throws Exception
     */
    public double[] score(DoubleArray in_d, int output_len, double offset, boolean output_margin) throws Exception {
        // Get the base score
        double[] scores = new double[Math.max(base_scores.length, output_len)];
        // Inputs go through doubleVec2Float before any tree is scored.
        in_d = VertexHelper.doubleVec2Float(in_d);

        // Add base to all values
        for (int i = 0; i < base_scores.length; i++) {
            scores[i] = base_scores[i] + offset;
        }

        for (int i = 0; i < numTrees; i++) {
            for (int k = 0; k < numClasses; k++) {

                // add up each class group of values
                scores[k % numClasses] += (trees[i][k].score(in_d)[0] * learning_rates[i]);
            }
        }

        // If "output margin" then we skip the loss cases and just return the scores
        if (output_margin) {
            return scores;
        }

        switch (loss) {
            case 4:
            case 5:
            case 6:
            case 7:
                // We return exp(x) of the output
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = StrictMath.exp(scores[i]);
                }
                break;
            case 8:
                // logistic -- binary classification, map above score to [0,1]
                scores[1] = VertexHelper.logistic(scores[0]);
                scores[0] = 1.0 - scores[1];
                break;
            case 10:
                // binary classification, map above score to [0,1]
                scores[1] = 1.0 / (1.0 + StrictMath.exp(-2.0 * scores[0]));
                scores[0] = 1.0 - scores[1];
                break;
            case 9:
                // apply softmax on the output

                double vmax = Double.NEGATIVE_INFINITY;
                for (double item : scores) {
                    if (item > vmax) {
                        vmax = item;
                    }
                }
                // Subtracting vmax before exp keeps each term small; the sum's log is then shifted
                // back by vmax.
                double logsumexp = 0;

                for (int i = 0; i < scores.length; i++) {
                    logsumexp += StrictMath.exp(scores[i] - vmax);
                }

                logsumexp = Math.log(logsumexp);
                logsumexp += vmax;
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = StrictMath.exp(scores[i] - logsumexp);

                    // NaN becomes 0, and infinities are clamped to about ±Double.MAX_VALUE.
                    if (Double.isNaN(scores[i])) {
                        scores[i] = 0.0;
                    } else if (scores[i] == Double.POSITIVE_INFINITY) {
                        scores[i] = 1.79769313E308;
                    } else if (scores[i] == Double.NEGATIVE_INFINITY) {
                        scores[i] = -1.79769313E308;
                    }
                }

                // convert the class probabilities to a target value
                if (multinomial_conversion > 0) {
                    switch (conversion_method) {
                        case 0:
                            // argmax
                            int max_idx = 0;
                            for (int i = 1; i < scores.length; i++) {
                                if (scores[i] > scores[max_idx]) {
                                    max_idx = i;
                                }
                            }
                            scores[0] = targets[max_idx];

                            break;
                        case 1:
                            // expectedVal
                            double mean = 0.0;
                            for (int i = 0; i < scores.length; i++) {
                                mean += scores[i] * targets[i];
                            }

                            scores[0] = mean;

                            break;
                        case 2:
                            // median
                            int n = (scores[0] < 0.5 ? 1 : 0);
                            for (int i = 1; i < scores.length; i++) {
                                scores[i] += scores[i - 1];
                                if (scores[i] >= 0.5) {
                                    break;
                                }
                                n++;
                            }

                            scores[0] = targets[n];

                            break;
                    }
                }
        }
        return scores;
    }

    /**
     * Get the output prediction(Major Class or Regression Score) of the input
     * record. Expects in.d be formatted according to doublePredictorsMap
     *
     * @param in the current record.
     * @return output prediction(Major Class or Regression Score) of the input
     * record.
     * @throws Exception in case of wrong format of in.d.
     */
    @Override
    public double predict(BaseDataStructure in) throws Exception {
        // Asks for at least two outputs, so the binary losses have room for both probabilities.
        return score(in.d, 2, in.offset, false)[0];
    }

    /**
     * Get the output prediction for positive class for the input values of the
     * current record. Expects in.d be formatted according to
     * doublePredictorsMap
     *
     * @param in the current record.
     * @return the scores of the input values of the current record.
     * @throws Exception in case of wrong format of in.d.
     */
    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        return score(in.d, 2, in.offset, false)[1];
    }

    /**
     * Get the probability vector prediction of the input record. Expects
     * in.d be formatted according to doublePredictorsMap
     *
     * @param in the current record.
     * @return the probability vector prediction of the input record.
     * @throws Exception in case of wrong format of in.d.
     */
    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception {
        // Uses num_fit_classes outputs and no offset. Missing classes are filled in by
        // handle_missclass_output.
        double[] scores = score(in.d, num_fit_classes, 0, false);
        return handle_missclass_output(missing_classes_idx, scores);
    }

    /**
     * Get the output margin of the input record. Expects in.d be
     * formatted according to doublePredictorsMap
     *
     * @param in the current record.
     * @return the output margin of the input record.
     * @throws Exception in case of wrong format of in.d.
     */
    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        // The margin excludes in.offset, unlike predict and predict_proba.
        return score(in.d, 2, 0.0, true)[0];
    }

    /**
     * Gets String of this GBM. All its inner fields will be printed.
     *
     * @return String of this GBM.
     */
    @Override
    public String toString() {
        return "GBM{" +
                "numTrees=" + numTrees +
                ", numClasses=" + numClasses +
                ", multinomial_conversion=" + multinomial_conversion +
                ", loss=" + loss +
                ", conversion_method=" + conversion_method +
                ", targets=" + Arrays.toString(targets) +
                ", base_scores=" + Arrays.toString(base_scores) +
                ", learning_rates=" + Arrays.toString(learning_rates) +
                ", trees=" + Arrays.deepToString(trees) +
                '}';
    }
}
