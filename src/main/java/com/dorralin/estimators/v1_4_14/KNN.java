/*
 * Predicts by k nearest neighbours over a binary space-partitioning tree that is read from the
 * stream as flat arrays. These arrays hold the training rows, a row permutation, a bounding box
 * for each node and each node's range into that permutation. predict runs a depth-first search
 * from the root. The search keeps the k smallest squared distances in a fixed-size max-heap and
 * prunes any node whose box lower bound exceeds the largest distance kept. It then averages the
 * targets of the neighbours found. Node n has children 2n+1 and 2n+2, so the node arrays must
 * follow that layout.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

// KNN estimator using a flattened binary tree and a depth-first nearest neighbor search
public class KNN extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    // KNN attributes
    private int n_neighbors;
    private int leaf_size;

    // Flatten tree
    private int data_n_features;
    private double[] data_flatten_array;
    private int[] idx_array;

    // node_bounds
    private int node_bounds_d1, node_bounds_d2, node_bounds_d3;
    private double[] node_bounds_flatten_array;

    // node_data
    private int[] node_data_idx_start;
    private int[] node_data_idx_end;
    private boolean[] node_data_is_leaf;
    private double[] node_data_radius;

    // y target
    private boolean is_classifier;
    private int[] y_int;
    private double[] y_double;



    // reads the model parameters from the stream
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        // KNN attributes
        n_neighbors = dis.readInt();
        leaf_size = dis.readInt();

        // Flatten Tree
        int data_n_rows = dis.readInt();
        data_n_features = dis.readInt();
        // Training rows are stored row-major: row r takes data_n_features entries starting at r *
        // data_n_features, and euclidean_rdist depends on this layout.
        data_flatten_array = VertexHelper.readDoubleArray(dis, data_n_rows * data_n_features);
        // idx_array maps positions inside leaf ranges to training row numbers, and those numbers
        // also index y_int or y_double.
        idx_array = VertexHelper.readIntArray(dis, dis.readInt());

        // node_bounds
        node_bounds_d1 = dis.readInt();
        node_bounds_d2 = dis.readInt();
        node_bounds_d3 = dis.readInt();
        // Bounds are a [d1][d2][d3] array flattened in row-major order. node_bounds_index() indexes
        // it, with first index 0 for lower bounds and 1 for upper bounds.
        node_bounds_flatten_array = VertexHelper.readDoubleArray(dis, node_bounds_d1 * node_bounds_d2 * node_bounds_d3);

        // node_data
        int node_data_size = dis.readInt();
        // These four arrays run in parallel, indexed by node number. Each node's record is read in
        // the order start, end, leaf flag, radius.
        node_data_idx_start = new int[node_data_size];
        node_data_idx_end = new int[node_data_size];
        node_data_is_leaf = new boolean[node_data_size];
        node_data_radius = new double[node_data_size];
        for (int i = 0; i < node_data_size; i++) {
            node_data_idx_start[i] = dis.readInt();
            node_data_idx_end[i] = dis.readInt();
            node_data_is_leaf[i] = dis.readBoolean();
            node_data_radius[i] = dis.readDouble();
        }

        // Y values
        is_classifier = dis.readBoolean();
        // Only one of y_int and y_double is filled, and predict chooses between them with the same
        // flag.
        if (is_classifier) {
            y_int = VertexHelper.readIntArray(dis, dis.readInt());
        } else {
            y_double = VertexHelper.readDoubleArray(dis, dis.readInt());
        }
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        NeighborsHeap heap = query(in.d);
        double probability_rate = 0.0;
        for (Data data : heap) {
            probability_rate += is_classifier ? y_int[data.ind] : y_double[data.ind];
        }
        // The sum is divided by n_neighbors, not by the number of entries iterated. If only two
        // rows were found, with targets 1 and 1, and n_neighbors is 3, the result is 2/3.
        return probability_rate / n_neighbors;
    }

    /**
     * Finds the nearest neighbors of x, starting from the root node.
     */
    private NeighborsHeap query(DoubleArray x) {
        NeighborsHeap heap = new NeighborsHeap(n_neighbors);
        // The root's bound is passed in for the first comparison. The new heap's largest is
        // +infinity, so the root is never pruned.
        double reduced_dist_LB = min_rdist(0, x);
        // Each query starts with a fresh visited set, so no state is carried between predictions.
        query_single_depthfirst(0, x, heap, reduced_dist_LB, new HashSet<>());
        return heap;
    }

    /**
     * Lower bound of the squared distance from x to the bounding box of a node.
     */
    private double min_rdist(int i_node, DoubleArray x) {
        double rdist = 0.0;
        for (int j = 0; j < data_n_features; j++) {
            double d_lo = node_bounds_flatten_array[node_bounds_index(0, i_node, j)] - x.get(j);
            double d_hi = x.get(j) - node_bounds_flatten_array[node_bounds_index(1, i_node, j)];
            // d_lo + |d_lo| is 2*d_lo when x is below the lower bound and 0 otherwise, and
            // likewise for d_hi above the upper bound. So d/2 is the gap to the box along feature
            // j, or zero inside it. For example, with bounds [1,3] and x=5, d_lo=-4 adds 0 and
            // d_hi=2 adds 4, giving a term of (4/2)^2 = 4.
            double d = d_lo + Math.abs(d_lo) + (d_hi + Math.abs(d_hi));
            rdist += Math.pow(d / 2.0, 2);
        }
        return rdist;
    }

    /**
     * Squared euclidean distance between x and a row of the training data.
     */
    private double euclidean_rdist(DoubleArray x, int data_row_index, int size) {
        double d = 0.0;
        for (int i = 0; i < size; i++) {
            // data_row_index is an offset into the flat array, namely the first entry of the row,
            // not a row number.
            double diff = x.get(i) - data_flatten_array[data_row_index + i];
            d += diff * diff;
        }
        return d;
    }

    /**
     * Depth-first search, visiting the closer child first and pruning nodes that cannot improve the heap.
     */
    private void query_single_depthfirst(int i_node, DoubleArray x, NeighborsHeap heap, double reduced_dist_LB, Set<Integer> visited_nodes) {
        if (!visited_nodes.contains(i_node)) {
            // The node is pruned when even the nearest point of its box is farther than the worst
            // distance kept. It is still marked visited.
            if (reduced_dist_LB > heap.largest()) {
                visited_nodes.add(i_node);
            } else if (node_data_is_leaf[i_node]) {
                // A leaf covers the half-open range [start, end) of idx_array, and each position
                // there is mapped to a training row.
                for (int i = node_data_idx_start[i_node]; i < node_data_idx_end[i_node]; i++) {
                    double dist = euclidean_rdist(x, idx_array[i] * data_n_features, data_n_features);
                    // Only strictly smaller distances are pushed, so a candidate that ties with
                    // the worst kept distance is dropped.
                    if (dist < heap.largest()) {
                        heap.push(dist, idx_array[i]);
                    }
                }
                visited_nodes.add(i_node);
            } else {
                // Children are found by arithmetic, which assumes the node arrays are stored in
                // heap order.
                int i1 = 2 * i_node + 1;
                int i2 = i1 + 1;
                double reduced_dist_LB_1 = min_rdist(i1, x);
                double reduced_dist_LB_2 = min_rdist(i2, x);

                // Searching the child with the smaller lower bound first tends to shrink the
                // heap's largest distance before the other child is tested, so the farther child
                // is more often pruned.
                if (reduced_dist_LB_1 <= reduced_dist_LB_2) {
                    query_single_depthfirst(i1, x, heap, reduced_dist_LB_1, visited_nodes);
                    query_single_depthfirst(i2, x, heap, reduced_dist_LB_2, visited_nodes);
                } else {
                    query_single_depthfirst(i2, x, heap, reduced_dist_LB_2, visited_nodes);
                    query_single_depthfirst(i1, x, heap, reduced_dist_LB_1, visited_nodes);
                }
            }
        }
    }

    // index into the flattened node_bounds array
    private int node_bounds_index(int i, int j, int k) {
        // Example with d2 = 5 and d3 = 2: node_bounds_index(1, 3, 1) = 10 + 6 + 1 = 17.
        return node_bounds_d2 * node_bounds_d3 * i + node_bounds_d3 * j + k;
    }

    // fixed-size max-heap of the nearest neighbors found so far
    static class NeighborsHeap implements Iterable<Data>, Iterator<Data>, Serializable {
        /**
         * This cursor is shared by iterator(), hasNext() and next(). iterator() resets it, so only
         * one iteration can run at a time.
         */
        int i;
        final Data[] data;
        /**
         * A shared placeholder with infinite distance. largest() stays +infinity until every slot
         * has been replaced.
         */
        final static Data DEFAULT = new Data(Double.POSITIVE_INFINITY, 0);

        /**
         * n_neighbors must be at least 1, because largest() reads data[0].
         */
        NeighborsHeap(int n_neighbors) {
            data = new Data[n_neighbors];
            for (int i = 0; i < n_neighbors; i++) {
                data[i] = DEFAULT;
            }
        }

        /**
         * In this max-heap the root holds the worst distance kept, which is the threshold a new
         * candidate must beat.
         */
        double largest() {
            return data[0].dist;
        }

        void push(double val, int i_val) {
            if (val > largest()) {
                return;
            }
            // The new entry overwrites the root, which evicts the current worst, and sink then
            // restores the heap order. For example, pushing 1 into [5,3,4] gives [1,3,4]; the
            // larger child 4 swaps up, giving [4,3,1].
            data[0] = new Data(val, i_val);
            sink();
        }

        private void sink() {
            int parent_index = 0;
            int child_index;
            while(2 * parent_index + 1 < data.length) {
                child_index = 2 * parent_index + 1;
                // The larger child is chosen, so after a swap the parent is not smaller than
                // either child.
                if (child_index + 1 < data.length && data[child_index].dist < data[child_index + 1].dist) {
                    child_index++;
                }

                if (data[child_index].dist <= data[parent_index].dist) {
                    break;
                }

                exch(child_index, parent_index);
                parent_index = child_index;
            }
        }

        private void exch(int from, int to) {
            Data tmp = data[to];
            data[to] = data[from];
            data[from] = tmp;
        }

        @Override
        public Iterator<Data> iterator() {
            i = 0;
            return this;
        }

        // skips placeholder entries that were never filled
        @Override
        public boolean hasNext() {
            while (i < data.length) {
                // hasNext moves the cursor past placeholders, so the following next() returns a
                // filled entry. Entries come out in heap order, not sorted.
                if (data[i].dist != Double.POSITIVE_INFINITY) {
                    return true;
                } else {
                    i++;
                }
            }
            return false;
        }

        @Override
        public Data next() {
            return data[i++];
        }
    }

    static class Data implements Serializable {
        final double dist;
        final int ind;

        Data(double dist, int ind) {
            this.dist = dist;
            this.ind = ind;
        }

        @Override
        public String toString() {
            return "Data{" +
                    "dist=" + dist +
                    ", ind=" + ind +
                    '}';
        }
    }
}
