/*
 * Reads its own version check before the parent's parameters. Probabilities come from the linear
 * model as they are when loss is 1, and are otherwise passed through the logistic function.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class ASVC extends ASVR {
    private static final long serialVersionUID = 1L;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        if (loss == 1) {
            return linear.predict_proba(transform(in));
        } else {
            return com.dorralin.common.v1_4_14.VertexHelper.logistic(linear.predict_proba(transform(in)));
        }
    }
}
