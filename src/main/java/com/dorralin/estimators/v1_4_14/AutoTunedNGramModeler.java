package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

public class AutoTunedNGramModeler extends BaseModeler {

    private static final long serialVersionUID = 1L;
    private boolean useDummyEstimator;
    private boolean returnEmpty;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        // The stream holds this class's serial id followed by the base modeler's, which the base
        // class validates itself.
        super.readParameters(dis);
        useDummyEstimator = dis.readBoolean();
        returnEmpty = dis.readBoolean();
    }

    @Override
    public void initialize_input(BaseDataStructure in) {
        super.initialize_input(in);
        if (useDummyEstimator) {
            // The dummy path swaps d for a dense array sized to in.s, after the base class has
            // done column selection.
            in.d = new DenseDoubleArray(in.s.length);
        }
    }

    /**
     * Delegates to the estimator's vectorizers unless the output is empty or a dummy estimator is used.
     * @param in The input to transform
     * @param out The output
     */
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        if (returnEmpty || useDummyEstimator) return;
        ((AutoTunedNGram) estimator).transform(in, out);
    }
}
