/*
 * Holds a decision tree as parallel node arrays read from the stream and walks it from node 0,
 * going left when the chosen feature is at most the node threshold, until it reaches a node whose
 * two children are both -1. score flattens that leaf's per-output class values; predict takes the
 * first entry, predict_proba the second entry after normalizing, and predict_multi the whole
 * normalized vector passed through handle_missclass_output. apply and decisionPath use the same
 * walk to return the leaf index or the set of visited nodes.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.Arrays;

public class CART extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    public int max_depth;
    public int node_count;
    public int n_outputs;
    public int max_n_classes;
    public int[] children_left;
    public int[] children_right;
    public int[] feature;
    public double[] threshold;
    public double[][][] value;
    public int[] n_node_samples;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        max_depth = dis.readInt();
        // One length is shared by the five node arrays that follow, so they stay index-aligned by
        // node.
        int len = dis.readInt();
        feature = VertexHelper.readIntArray(dis, len);
        threshold = VertexHelper.readDoubleArray(dis, len);
        children_left = VertexHelper.readIntArray(dis, len);
        children_right = VertexHelper.readIntArray(dis, len);
        n_node_samples = VertexHelper.readIntArray(dis, len);
        node_count = dis.readInt();
        n_outputs = dis.readInt();
        max_n_classes = dis.readInt();
        // value is indexed by node, output and class, and is read in that same nesting order.
        value = new double[node_count][n_outputs][max_n_classes];
        for (int i = 0; i < node_count; i++) {
            for (int j = 0; j < n_outputs; j++) {
                for (int k = 0; k < max_n_classes; k++) {
                    value[i][j][k] = dis.readDouble();
                }
            }
        }
    }

    // Get an array containing the value for each target variable
    public double[] score(DoubleArray x) throws Exception {

        int c = 0;
        // The walk takes at most node_count steps, moving to one child per step; a walk that
        // reaches no leaf in that many steps throws below.
        for (int i = 0; i < node_count; i++) {
            if (children_left[c] == -1 && children_right[c] == -1) {
                double[] out = new double[n_outputs * max_n_classes];

                // Multioutput trees. For each target variable, there is an array which contains
                // values for each class in that variable. We flatten the array.
                for (int j = 0; j < n_outputs; j++) {
                    // Example: n_outputs 2 and max_n_classes 3 put output 0 in out[0..2] and
                    // output 1 in out[3..5].
                    System.arraycopy(value[c][j], 0, out, j * max_n_classes, max_n_classes);
                }
                return out;
            }

            // A NaN feature value fails this comparison and goes right.
            if (x.get(feature[c]) <= threshold[c]) {
                c = children_left[c];
            } else {
                c = children_right[c];
            }
        }

        throw new Exception("No prediction made");
    }

    // Return the index of the leaf that each sample reaches.
    public int apply(DoubleArray sample) {
        int c = 0;
        double v = 0.0;

        // value.length equals node_count, so this limit matches the one in score.
        for (int i = 0; i < value.length; i++) {

            if (children_left[c] == -1 && children_right[c] == -1) {
                return c;
            }
            v = sample.get(feature[c]);
            if (v <= threshold[c]) {
                c = children_left[c];
            } else {
                c = children_right[c];
            }
        }

        throw new RuntimeException("No prediction made");
    }

    // Return the decision path in the tree
    public SparseDoubleArray decisionPath(DoubleArray sample) {
        int c = 0;
        double v = 0.0;
        // One slot per node; every visited node, the leaf included, is set to 1.0 and all others
        // stay unset.
        SparseDoubleArray path = new SparseDoubleArray(value.length);

        for (int i = 0; i < value.length; i++) {
            path.set(c, 1.0);

            if (children_left[c] == -1 && children_right[c] == -1) {
                return path;
            }

            v = sample.get(feature[c]);
            if (v <= threshold[c]) {
                c = children_left[c];
            } else {
                c = children_right[c];
            }
        }
        throw new RuntimeException("No prediction made");
    }

    public int getNodeSamples(int nodeIndex) {
        return n_node_samples[nodeIndex];
    }

    // Get normalized array of values for each target variable
    public double[] score_proba(DoubleArray x) throws Exception {
        return VertexHelper.normalize(score(x));
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        // Returns the leaf's first class value for the first output, without normalizing.
        return score(in.d)[0];
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        // Returns index 1 of the normalized scores, the second class of the first output.
        return score_proba(in.d)[1];
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) throws Exception {
        double[] scores = VertexHelper.normalize(score(in.d));
        return handle_missclass_output(this.missing_classes_idx, scores);
    }

    @Override
    public String toString() {
        return "CART{" +
                "max_depth=" + max_depth +
                ", node_count=" + node_count +
                ", n_outputs=" + n_outputs +
                ", max_n_classes=" + max_n_classes +
                ", children_left=" + Arrays.toString(children_left) +
                ", children_right=" + Arrays.toString(children_right) +
                ", feature=" + Arrays.toString(feature) +
                ", threshold=" + Arrays.toString(threshold) +
                ", value=" + Arrays.toString(value) +
                '}';
    }
}
