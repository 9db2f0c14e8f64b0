package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

/**
 * Divides each value of a row by the row's series scale, writing them to the output from index 0.
 * A row without a scale of its own keeps the default 1 and passes through unchanged.
 */
public class SeriesScaling extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        for (int i = 0; i < in.d.size(); i++) {
            out.d.set(i, in.d.get(i) / in.scale);
        }
    }
}
