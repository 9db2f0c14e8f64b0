/*
 * Estimator that reads a loss code, an embedding size and two nested tasks from one stream: an
 * approximating transformer and a linear estimator. Each is found by name and then reads its own
 * parameters. Every prediction passes the row through approx into a fresh numeric vector of
 * embedding_size values. It then hands that vector to the same-named method of the linear
 * estimator. ASVC reuses this path and changes only predict_proba, depending on loss.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Estimator;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

public class ASVR extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    /**
     * Read as a short. In this class it is only stored; ASVC checks it against 1 to choose the
     * output of predict_proba.
     */
    public short loss;
    /**
     * Length of the numeric vector that approx fills for each row.
     */
    public int embedding_size;

    protected Transformer approx;
    protected Estimator linear;
    
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // The order is fixed: version, loss, embedding size, approx name and its parameters, then
        // linear name and its parameters.
        validatedSerialVersionUID(serialVersionUID, dis);
        this.loss = dis.readShort();
        this.embedding_size = dis.readInt();
        String approxClassname = dis.readString();
        // Names map through Constants to classes that need an accessible no-argument constructor.
        Class<?> cls = Class.forName(Constants.getTransformerClass(approxClassname));
        approx = (Transformer)cls.getDeclaredConstructor().newInstance();
        ((AbstractDRTask) approx).readParameters(dis);
        // The linear name starts right after the bytes approx consumed, so approx must read
        // exactly its own parameters.
        String linearClassname = dis.readString();
        cls = Class.forName(Constants.getEstimatorClass(linearClassname));
        linear = (Estimator) cls.getDeclaredConstructor().newInstance();
        ((AbstractDRTask) linear).readParameters(dis);
    }

    protected BaseDataStructure transform(BaseDataStructure in) throws Exception {
        BaseDataStructure transformedIn = new BaseDataStructure();
        transformedIn.copy(in);
        // The copy keeps the other fields. d is replaced by a fresh array of embedding_size, which
        // approx fills from the original input.
        transformedIn.d = new DenseDoubleArray(embedding_size);
        // approx reads from the original row and writes into the copy's new d, so the caller's row
        // is left untouched.
        approx.transform(in, transformedIn);
        return transformedIn;
    }

    /**
     * Each prediction call reruns the approximation.
     */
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
