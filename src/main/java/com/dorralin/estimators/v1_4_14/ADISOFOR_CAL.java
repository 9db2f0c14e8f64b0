/*
 * Scores a row with an isolation forest and turns the raw score into a probability. readParameters
 * must run first, because it fills, in stream order, the per-tree feature lists, the scaler
 * bounds, the trees and the sigmoid calibrators. predict averages each tree's path length for the
 * row's vector and normalises it into a score. It then scales and inverts that score and returns
 * the second entry of the calibrator's output.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

public class ADISOFOR_CAL extends BaseEstimator {

    private CART[] trees;
    private int[][] features;
    private int maxFeatures;
    private int maxSamples;
    private double eulerGamma;
    private double offset;
    private boolean isV2;
    private UedaAnomalyCalibrationCVEstimator calibrator;
    private MinMaxScaleCapper scaler;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        super.validatedSerialVersionUID(1L, dis);

        this.maxFeatures = dis.readInt();
        this.maxSamples = dis.readInt();
        this.eulerGamma = dis.readDouble();
        this.offset = dis.readDouble();
        this.isV2 = dis.readBoolean();

        int treesCount = dis.readInt();
        this.features = new int[treesCount][];
        for (int i = 0; i < treesCount; i++) {
            int colsCount = dis.readInt();
            this.features[i] = new int[colsCount];
            for (int j = 0; j < colsCount; j++) {
                this.features[i][j] = dis.readInt();
            }
        }

        // Java evaluates arguments left to right, so the first double in the stream becomes the
        // scaler's first bound.
        this.scaler = new MinMaxScaleCapper(dis.readDouble(), dis.readDouble());

        // The tree count is read again, apart from the feature-list count, so trees and features
        // can differ in length.
        treesCount = dis.readInt();
        this.trees = new CART[treesCount];
        for (int i = 0; i < treesCount; i++) {
            trees[i] = new CART();
            trees[i].readParameters(dis);
        }

        int calibratorsCount = dis.readInt();
        SigmoidCalibration[] calibrators = new SigmoidCalibration[calibratorsCount];
        for (int i = 0; i < calibratorsCount; i++) {
            calibrators[i] = new SigmoidCalibration(dis.readDouble(), dis.readDouble());
        }
        this.calibrator = new UedaAnomalyCalibrationCVEstimator(calibrators);
    }

    private int[] lookupTreeFeaturesMask(int treeIndex) {
        if (this.features == null || this.features.length == 0) {
            return null;
        }

        if (this.features[treeIndex] == null || this.features[treeIndex].length == 0) {
            return null;
        }

        return this.features[treeIndex];
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        double rawScore = isolationForestPredict(in.d);
        // The raw score is passed through the calibrators, and only index 1 of the returned array
        // is kept.
        return calibrator.predictProba(rawScore)[1];
    }

    private double isolationForestPredict(DoubleArray vector) {
        double score = decisionFunction(vector);
        double transScore = this.scaler.transform(score);
        // A higher decision value becomes a lower result here; a scaled 0.2 comes out as 0.8.
        transScore = 1 - transScore;
        return transScore;
    }

    private double decisionFunction(DoubleArray vector) {
        // Any row whose vector has more entries than maxFeatures raises an exception, so inputs
        // must stay within that width.
        boolean applyMask = maxFeatures < vector.size(); // todo unique# per estimator?
        if (applyMask) {
            throw new UnsupportedOperationException("Applying mask is not supported");
            // todo add support applying mask
        }

        double mean = 0;
        for (int treeIndex = 0; treeIndex < this.trees.length; treeIndex++) {
            CART tree = this.trees[treeIndex];

            int leafIndex = tree.apply(vector);
            int leafSamples = tree.getNodeSamples(leafIndex);
            SparseDoubleArray decisionPath = tree.decisionPath(vector);
            // The decision path's non-zero count minus one is the number of edges from root to
            // leaf. The expected path length of the samples left in that leaf is added to it.
            double value = (decisionPath.getNnz() - 1) + average_path_length(leafSamples);
            // NaN contributions count as zero but still add to the divisor, and with no trees the
            // division yields NaN.
            mean += Double.isNaN(value) ? 0 : value;
        }
        mean = mean / this.trees.length;
        // For example, a mean path equal to the expected length for maxSamples gives 2^-1 = 0.5.
        double score = Math.pow(2, (-1) * mean / average_path_length(maxSamples));

        return -this.offset - score;
    }

    private double average_path_length(int nSamples) {
        if (this.isV2) {
            return average_path_length_sklearn(nSamples);
        } else {
            return average_path_length_tesla(nSamples);
        }
    }

    private double average_path_length_tesla(int nSamples) {
        if (nSamples <= 1) {
            return 1;
        } else {
            return 2 * (Math.log(nSamples - 1) + eulerGamma) - 2 * (nSamples - 1.) / nSamples;
        }
    }

    /**
     * For a leaf with one sample this adds 0, and for two samples it adds exactly 1; the other
     * variant adds 1 for a single sample.
     */
    private double average_path_length_sklearn(int nSamples) {
        if (nSamples <= 1) {
            return 0;
        } else if (nSamples == 2) {
            return 1;
        } else {
            return 2 * (Math.log(nSamples - 1) + eulerGamma) - 2 * (nSamples - 1.) / nSamples;
        }
    }
}
