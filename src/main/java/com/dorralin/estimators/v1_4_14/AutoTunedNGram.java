/*
 * Wraps an inner estimator behind a chain of vectorizers that fill a fixed-width sparse feature
 * vector before scoring. readParameters builds both by reflection from names in the stream: first
 * n_features, then the estimator class and its parameters, then one transformer class name, a
 * count, and that many instances of that class, each reading its own parameters. At predict time a
 * copy of the row gets a fresh SparseDoubleArray of n_features entries, every vectorizer writes
 * into it in array order, and the inner estimator scores the result; with no vectorizers the row
 * goes to the estimator unchanged.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Estimator;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

public class AutoTunedNGram extends BaseEstimator {

    private static final long serialVersionUID = 1L;
    private int n_features;
    private Transformer[] vectorizers;
    private Estimator estimator;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        n_features = dis.readInt();
        String estimatorClassname = dis.readString();
        Class<?> cls;
        cls = Class.forName(Constants.getEstimatorClass(estimatorClassname));
        estimator = (Estimator)cls.getDeclaredConstructor().newInstance();
        ((AbstractDRTask)estimator).readParameters(dis);
        String vectorizersClassname = dis.readString();
        cls = Class.forName(Constants.getTransformerClass(vectorizersClassname));
        vectorizers = new Transformer[dis.readInt()];
        for (int i = 0; i < vectorizers.length; i++) {
            vectorizers[i] = (Transformer)cls.getDeclaredConstructor().newInstance();
            ((AbstractDRTask)vectorizers[i]).readParameters(dis);
        }
    }

    /**
     * Each vectorizer reads the same original in and writes into the shared out, in array order,
     * so later vectorizers can overwrite slots set by earlier ones.
     */
    protected void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        if (vectorizers.length > 0) {
            for(int i = 0; i < vectorizers.length; i++) {
                vectorizers[i].transform(in, out);
            }
        }
    }

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        if (vectorizers.length > 0) {
            BaseDataStructure vectorized_in = new BaseDataStructure();
            // The copy keeps the row's other fields such as offset; only the copy's d is replaced,
            // so the caller's row keeps its original features.
            vectorized_in.copy(in);
            // Starts empty at width n_features, the size read from the stream.
            vectorized_in.d = new SparseDoubleArray(n_features);
            transform(in, vectorized_in);
            return estimator.predict_margin(vectorized_in);
        }
        return estimator.predict_margin(in);
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        if (vectorizers.length > 0) {
            BaseDataStructure vectorized_in = new BaseDataStructure();
            vectorized_in.copy(in);
            vectorized_in.d = new SparseDoubleArray(n_features);
            transform(in, vectorized_in);
            return estimator.predict(vectorized_in);
        }
        return estimator.predict(in);
    }
}
