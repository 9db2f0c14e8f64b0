/*
 * Scores a decision tree stored as parallel per-node arrays read from a stream. A node whose left
 * and right child are both -1 is a leaf. Traversal starts at node 0 and goes left when the
 * selected feature is less than or equal to the node's threshold, otherwise right. At a leaf,
 * score returns that leaf's value table, apply returns the leaf index, and decisionPath returns
 * every node it visited. The predict methods are built on score, either raw or normalized.
 */
package com.dorralin.estimators.dr62ba982fdb81f229640e8b36;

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
		// One length is read once and shared by the five per-node arrays that follow.
		int len = dis.readInt();
		feature = VertexHelper.readIntArray(dis, len);
		threshold = VertexHelper.readDoubleArray(dis, len);
		children_left = VertexHelper.readIntArray(dis, len);
		children_right = VertexHelper.readIntArray(dis, len);
        n_node_samples = VertexHelper.readIntArray(dis, len);
		node_count = dis.readInt();
		n_outputs = dis.readInt();
		max_n_classes = dis.readInt();
		// Values are read node by node, then output by output, then class by class, so
		// value[node][output][class] matches the stream order.
		value = new double[node_count][n_outputs][max_n_classes];
		for(int i = 0; i < node_count; i++) {
			for(int j = 0; j < n_outputs; j++) {
				for(int k = 0; k < max_n_classes; k++) {
					value[i][j][k] = dis.readDouble();
				}
			}
		}
	}

	/**
	 * Walks from the root to a leaf and flattens the leaf's table so that output j, class k sits
	 * at j * max_n_classes + k. With one output and three classes, the result has length 3.
	 */
	public double[] score(DoubleArray x) throws Exception {
		int c = 0;
		// Each step visits one node, so at most node_count nodes are visited. A walk that has not
		// reached a leaf by then ends in the exception below.
		for(int i = 0; i < node_count; i++) {
			if(children_left[c] == -1 && children_right[c] == -1) {
				/* to make array for score */
				double[] out = new double[n_outputs * max_n_classes];
				for(int j = 0; j < n_outputs; j++) {
					System.arraycopy(value[c][j], 0, out, j * max_n_classes, max_n_classes);
				}
				return out;

			} else {
				if(x.get(feature[c]) <= threshold[c]) {
					c = children_left[c];
				} else {
					c = children_right[c];
				}
			}
		}
		throw new Exception("No prediction made");
	}

	/**
	 * Finds leaf that the sample reaches within the tree.
	 *
	 * @param sample input sample
	 * @return Index of leaf.
	 */
	public int apply(DoubleArray sample) {
		// Uses the same walk as score, but returns the leaf index instead of its values. The step
		// limit is value.length, which is node_count once the parameters are read.
		int c = 0;
		double v = 0;
		for(int i = 0; i < value.length; i++) {
			if(children_left[c] == -1 && children_right[c] == -1) {
				return c;
			} else {
				v = sample.get(feature[c]);
				if(v <= threshold[c]) {
					c = children_left[c];
				} else {
					c = children_right[c];
				}
			}
		}
		throw new RuntimeException("No prediction made");
	}

	/**
	 * Return the decision path in the tree.
	 *
	 * @param sample input sample
	 * @return Vector with nodes on the path, a node index is 1 if it is on the path.
	 */
	public SparseDoubleArray decisionPath(DoubleArray sample) {
		int c = 0;
		double v = 0;
		// Has one slot per node and marks every visited node with 1.0, the leaf included. For
		// example, the walk 0 -> 2 -> 5 gives entries at 0, 2 and 5.
		SparseDoubleArray path = new SparseDoubleArray(value.length);
		for(int i = 0; i < value.length; i++) {
			path.set(c, 1.0);
			if(children_left[c] == -1 && children_right[c] == -1) {
				return path;
			} else {
				v = sample.get(feature[c]);
				if(v <= threshold[c]) {
					c = children_left[c];
				} else {
					c = children_right[c];
				}
			}
		}
		throw new RuntimeException("No prediction made");
	}

	/**
	 * Returns the number of the training samples that have reached the node.
	 *
	 * @param nodeIndex node index
	 * @return Number of samples in the node.
	 */
	public int getNodeSamples(int nodeIndex) {
		return n_node_samples[nodeIndex];
	}

	public double[] score_proba(DoubleArray x) throws Exception {
		return VertexHelper.normalize(score(x));
	}

	/**
	 * Returns the first slot of the flattened leaf values, meaning output 0, class slot 0.
	 */
	@Override
	public double predict(BaseDataStructure in) throws Exception {
		return score(in.d)[0];
	}

	/**
	 * Returns the entry at index 1 of the normalized leaf scores, which is the second class slot.
	 */
	@Override
	public double predict_proba(BaseDataStructure in) throws Exception {
		return score_proba(in.d)[1];
	}

	/**
	 * Normalizes the leaf scores, then adjusts them with the inherited missing_classes_idx.
	 */
	@Override
	public double[] predict_multi(BaseDataStructure in) throws Exception {
		double[] scores = VertexHelper.normalize(score(in.d));
		return handle_missclass_output(missing_classes_idx, scores);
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
