/*
 * Checks the stream's serial version, lets the DUMMY parent read its own parameters, and turns the
 * parent's probability into a hard 1.0 when it is above zero and 0.0 otherwise.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class SKDUMMY extends DUMMY {
    private static final long serialVersionUID = 1L;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception{
        return super.predict_proba(in) > 0 ? 1.0 : 0.0;
    }
}
