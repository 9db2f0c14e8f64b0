/*
 * Copies one input field, chosen by an index read from the stream, to output slot 0.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class SCTXT4 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private int in_idx;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        this.in_idx = dis.readInt();
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // Numeric input takes priority; only a null or empty numeric array falls back to copying
        // the string at in_idx from in.s to out.s[0].
        if (in.d != null && in.d.size() > 0) {
            out.d.set(0, in.d.get(in_idx));
        } else {
            out.s[0] = in.s[in_idx];
        }
    }
}
