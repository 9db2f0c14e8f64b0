/*
 * Predicts by mapping each row into a fixed-size embedding with a transformer and feeding the
 * result to a linear estimator. readParameters loads both from the stream by resolving their class
 * names through Constants and instantiating them, so the transformer's parameters must come before
 * the estimator's. Each predict variant builds a new transformed row and delegates to the
 * estimator.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

public class ASVR extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    protected short loss;
    protected com.dorralin.common.v1_4_14.Estimator linear;
    private int embedding_size;
    private Transformer approx;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        this.loss = dis.readShort();
        this.embedding_size = dis.readInt();
        String approxClassname = dis.readString();
        Class<?> cls = Class.forName(Constants.getTransformerClass(approxClassname));
        // The resolved class needs a no-argument constructor, and it must be usable as both
        // Transformer and AbstractDRTask.
        approx = (Transformer) cls.getDeclaredConstructor().newInstance();
        ((AbstractDRTask) approx).readParameters(dis);
        String linearClassname = dis.readString();
        cls = Class.forName(Constants.getEstimatorClass(linearClassname));
        linear = (com.dorralin.common.v1_4_14.Estimator) cls.getDeclaredConstructor().newInstance();
        ((AbstractDRTask) linear).readParameters(dis);
    }

    protected BaseDataStructure transform(BaseDataStructure in) throws Exception {
        BaseDataStructure transformedIn = new BaseDataStructure();
        // The copy keeps the row's other fields. Replacing d means the transformer writes into a
        // separate array of embedding_size entries rather than into in.d.
        transformedIn.copy(in);
        transformedIn.d = new DenseDoubleArray(embedding_size);
        approx.transform(in, transformedIn);

        return transformedIn;
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return linear.predict(transform(in));
    }

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        return linear.predict_margin(transform(in));
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        return linear.predict_proba(transform(in));
    }
}
