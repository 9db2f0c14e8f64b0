/*
 * Scores an input with a support-vector regression model loaded from a stream. The score is the
 * sum, over the support vectors, of each vector's coefficient times a kernel value between it and
 * the input, plus the first intercept. readParameters must run first. It fixes whether the support
 * vectors are held as dense rows or as sparse node lists that end in a sentinel, and it picks an
 * RBF or a linear kernel. predict then dispatches on that same flag, so the input's array type has
 * to match the layout the model was stored with.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.io.Serializable;
import java.util.Arrays;

public class SVR extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    /**
     * Kernel codes as stored in the stream; any other code read there makes readParameters throw.
     */
    private static final int RBF = 2;
    private static final int LINEAR = 0;

    private boolean isSparse;

    private SvmCsrNode[][] supportSparseVectors;
    private double[][] supportDenseVectors;
    private double[] supportVectorCoefficients;
    private double[] intercept;
    private Kernel kernel;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // Fields are read in a fixed order: version check, sparse flag, coefficients, intercept,
        // kernel code, gamma, then the support-vector layout. Each array is preceded by its
        // length.
        validatedSerialVersionUID(serialVersionUID, dis);
        isSparse = dis.readBoolean();
        supportVectorCoefficients = VertexHelper.readDoubleArray(dis, dis.readInt());
        intercept = VertexHelper.readDoubleArray(dis, dis.readInt());
        final int kernelType = dis.readInt();
        // gamma is read for every kernel type so that the stream stays aligned, though only RBF
        // uses it.
        final double gamma = dis.readDouble();

        // Sparse models arrive as CSR data, column indices and row pointers; dense ones arrive as
        // a row width followed by all rows flattened.
        if (isSparse) {
            final double[] sv_data = VertexHelper.readDoubleArray(dis, dis.readInt());
            final int[] sv_indices = VertexHelper.readIntArray(dis, dis.readInt());
            final int[] sv_indptr = VertexHelper.readIntArray(dis, dis.readInt());
            supportSparseVectors = SvmCsrNode.buildSparseNodes(sv_data, sv_indices, sv_indptr);
        } else {
            final int rowDim = dis.readInt();
            final double[] sv_data = VertexHelper.readDoubleArray(dis, dis.readInt());
            supportDenseVectors = buildSvmNode(sv_data, rowDim);
        }

        if (kernelType == RBF) {
            kernel = new RBF(gamma);
        } else if(kernelType == LINEAR){
            kernel = new Linear();
        } else {
           throw new UnsupportedOperationException(
                    String.format(
                            "The kernel function [%s] is not supported.",
                            kernelType));
        }

    }

    @Override
    public double predict(BaseDataStructure in) {
        // in.d is cast to the array type for the stored layout, so it must be of that type.
        if( isSparse ){
            return predict((SparseDoubleArray)(in.d));
        } else{
            return predict((DenseDoubleArray)(in.d));
        }
    }

    /**
     * Support vectors and coefficients are paired by index. With two vectors, coefficients 0.5 and
     * -1, kernel values 0.8 and 0.2 and intercept 0.1, the result is 0.4 - 0.2 + 0.1 = 0.3.
     */
    private double predict(DenseDoubleArray x){
        double sum = 0d;
        for (int i = 0; i < supportDenseVectors.length; i++) {
            sum += supportVectorCoefficients[i] * kernel.compute(x, supportDenseVectors[i]);
        }
        // Only intercept[0] is added, even if the stream held more intercept values.
        sum += intercept[0];
        return sum;
    }

    private double predict(SparseDoubleArray x){
        // The input is converted to the same shifted, -1-terminated node form as the stored
        // vectors, so that the kernel can merge the two lists.
        final SvmCsrNode[] xCsrNodes = SvmCsrNode.buildSparseNodes(x);
        double sum = 0d;
        for (int i = 0; i < supportSparseVectors.length; i++) {
            sum += supportVectorCoefficients[i] * kernel.compute(xCsrNodes, supportSparseVectors[i]);
        }
        sum += intercept[0];
        return sum;
    }

    /**
     * One index/value entry of a sparse vector. Arrays of these end with an index of -1, which the
     * kernels use as a stop marker instead of a length.
     */
    private static class SvmCsrNode implements Serializable {
        final int index;
        final double value;

        SvmCsrNode(int index, double value) {
            this.index = index;
            this.value = value;
        }

        static SvmCsrNode[] buildSparseNodes(SparseDoubleArray supportVector) {
            return buildSparseNodes(supportVector, sortedIndexes(supportVector));
        }

        /**
         * Sorts, in place, the array that getColIndices returns, because the kernels' merge needs
         * ascending indices.
         */
        static int[] sortedIndexes(SparseDoubleArray supportVector) {
            final int[] sortedIndexes = supportVector.getColIndices();
            Arrays.sort(sortedIndexes);
            return sortedIndexes;
        }

        /**
         * Builds one entry per sorted column, shifting each index up by one, and appends the -1
         * sentinel. An empty input yields a one-element array holding only the sentinel. The
         * stored vectors get the same shift, so indices still line up.
         */
        static SvmCsrNode[] buildSparseNodes(SparseDoubleArray supportVector, int[] sortedIndexes) {
            final SvmCsrNode[] svmCsrNodes = new SvmCsrNode[sortedIndexes.length + 1];
            for (int j = 0; j < sortedIndexes.length; j++) {
                svmCsrNodes[j] = new SvmCsrNode(sortedIndexes[j] + 1, supportVector.get(sortedIndexes[j]));
            }
            svmCsrNodes[sortedIndexes.length] = new SvmCsrNode(-1, 0);

            return svmCsrNodes;
        }

        /**
         * Row i covers positions indptr[i] to indptr[i+1]-1, and k walks sv_data and sv_indices
         * once across all rows. For example, indptr {0,2,3} gives rows of 2 and 1 entries, each
         * followed by the sentinel. Indices keep their stream order, so the kernels' merge expects
         * them to be ascending within each row.
         */
        static SvmCsrNode[][] buildSparseNodes(double[] sv_data, int[] sv_indices, int[] indptr) {
            final SvmCsrNode[][] sparse = new SvmCsrNode[indptr.length - 1][];
            int k = 0;
            for (int i = 0; i < indptr.length - 1; i++) {
                final int n = indptr[i + 1] - indptr[i];
                final SvmCsrNode[] nodes = new SvmCsrNode[n + 1];
                for (int j = 0; j < n; j++) {
                    nodes[j] = new SvmCsrNode(sv_indices[k] + 1, sv_data[k]);
                    k++;
                }
                nodes[n] = new SvmCsrNode(-1, 0);
                sparse[i] = nodes;
            }
            return sparse;
        }
    }

    private static double[][] buildSvmNode(double[] nodes, int dim) {
        // Integer division: 6 values with dim 3 give 2 rows of 3, and any trailing remainder is
        // dropped. A dim of 0 throws ArithmeticException.
        int rowsCont = nodes.length / dim;
        double[][] svmNodes = new double[rowsCont][];
        for (int i = 0; i < rowsCont; i++) {
            int start = i * dim;
            double[] values = new double[dim];
            System.arraycopy(nodes, start, values, 0, dim);
            svmNodes[i] = values;
        }
        return svmNodes;
    }

    /**
     * Each kernel has a sparse form over sentinel-terminated node lists and a dense form over an
     * input array and a stored row.
     */
    interface Kernel extends Serializable {
        double compute(SvmCsrNode[] xs, SvmCsrNode[] ys);

        double compute(DenseDoubleArray xs, double[] ys);
    }

    private static class Linear implements Kernel {

            @Override
            public double compute(SvmCsrNode[] xs, SvmCsrNode[] ys) {
                // Dot product found by merging two index-sorted lists. Only indices present in
                // both lists add to the sum, and the loop stops once either list reaches its
                // sentinel. For x = (1:2.0, 3:1.0) and y = (3:4.0, 5:2.0), index 1 is skipped,
                // index 3 adds 4.0, then x ends, giving 4.0.
                int i = 0, j = 0;
                SvmCsrNode x = xs[i], y = ys[j];
                double sum = 0;
                while (x.index != -1 && y.index != -1) {
                    if (x.index == y.index) {
                        sum += x.value * y.value;
                        x = xs[++i];
                        y = ys[++j];
                    } else if (x.index > y.index) {
                        y = ys[++j];
                    } else {
                        x = xs[++i];
                    }
                }
                return sum;

            }

            @Override
            public double compute(DenseDoubleArray xs, double[] ys) {
                double sum = 0d;
                // Positions past the shorter length are skipped, which is the same as treating
                // missing entries as zero in a dot product.
                final int dim = Math.min(xs.size(), ys.length);
                for (int i = 0; i < dim; i++) {
                    sum += xs.get(i) * ys[i];
                }
                return sum;
            }
     }

    private static class RBF implements Kernel {
        /**
         * Scale factor read from the stream; the larger it is, the faster the kernel falls off as
         * the distance grows.
         */
        final double gamma;

        RBF(double gamma) {
            this.gamma = gamma;
        }

        @Override
        public double compute(SvmCsrNode[] xs, SvmCsrNode[] ys) {
            // Accumulates the squared distance. A matching index adds the squared difference, an
            // index on one side only adds that value squared, and the tail loops finish whichever
            // list outlasts the other. With the linear example's x and y: 4 from index 1, 9 from
            // index 3 and 4 from index 5 give exp(-17 * gamma).
            int i = 0, j = 0;
            SvmCsrNode x = xs[i], y = ys[j];
            double sum = 0;
            while (x.index != -1 && y.index != -1) {
                if (x.index == y.index) {
                    final double d = x.value - y.value;
                    sum += d * d;
                    x = xs[++i];
                    y = ys[++j];
                } else if (x.index > y.index) {
                    sum += y.value * y.value;
                    y = ys[++j];
                } else {
                    sum += x.value * x.value;
                    x = xs[++i];
                }
            }

            while (x.index != -1) {
                sum += x.value * x.value;
                x = xs[++i];
            }
            while (y.index != -1) {
                sum += y.value * y.value;
                y = ys[++j];
            }
            return Math.exp(-gamma * sum);
        }

        @Override
        public double compute(DenseDoubleArray xs, double[] ys) {
            double sum = 0d;
            // The overlap adds squared differences. The loops that follow add the squares from the
            // longer array, as if the shorter one were zero-padded. At most one of them runs,
            // since i already equals the smaller length.
            final int dim = Math.min(xs.size(), ys.length);
            int i = 0;
            for (i = 0; i < dim; i++) {
                final double d = xs.get(i) - ys[i];
                sum += d * d;
            }
            for (; i < xs.size(); i++) {
                sum += xs.get(i) * xs.get(i);
            }
            for (; i < ys.length; i++) {
                sum += ys[i] * ys[i];
            }
            return Math.exp(-gamma * sum);
        }
    }
}
