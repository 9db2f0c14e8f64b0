package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;

/* 
 * Test modeler whose first output is always negative infinity (-inf)
 */

public class GLMG_with_neg_inf_Code extends BaseModeler implements Modeler {
    // extends a prediction class and overrides a value

    private static final long serialVersionUID = 1L;

    // reads the model parameters from the stream
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // This class's version marker is read before the base modeler reads its own data.
        validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
    }

    /**
     * The regular prediction runs first, then only slot 0 is replaced. Reversing the order would
     * lose the constant.
     */
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // compute the regular prediction
        super.predict(in, out);
        // override the GLM output with a constant
        out.d.set(0, Double.NEGATIVE_INFINITY);
    }
}
