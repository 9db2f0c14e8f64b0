package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;

/* 
 * Test modeler whose first output is always NaN (nan)
 */

public class GLMG_with_nan_inf_Code extends BaseModeler implements Modeler {
    // extends a prediction class and overrides a value

    private static final long serialVersionUID = 1L;

    // reads the model parameters from the stream
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // This class's version marker precedes the base modeler's data in the stream.
        validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
    }

    /**
     * super.predict must run before the overwrite, or slot 0 would get the computed value back.
     * Other slots are left as computed.
     */
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // compute the regular prediction
        super.predict(in, out);
        // override the GLM output with a constant
        out.d.set(0, Double.NaN);
    }
}
