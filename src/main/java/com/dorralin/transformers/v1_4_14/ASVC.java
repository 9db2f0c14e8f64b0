/*
 * Extends ASVR to return a probability from the linear model applied to the transformed row. When
 * loss is 1, that output is returned as is; otherwise it is passed through VertexHelper.logistic.
 * Reading checks this class's version ID before ASVR's parameters.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class ASVC extends ASVR {
    private static final long serialVersionUID = 1L;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
    	validatedSerialVersionUID(serialVersionUID, dis);
        super.readParameters(dis);
    }

    @Override
    public double predict_proba(BaseDataStructure in)throws Exception{
        if (this.loss == 1){
            return linear.predict_proba(transform(in));
        }
        return VertexHelper.logistic(linear.predict_proba(transform(in)));
    }

}
