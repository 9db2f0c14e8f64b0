package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

/**
 * We simply bind S and D in in, to out, this uses the
 * assumption that we are at the very beginning of the
 * pipeline, as a result no metadata is required as the
 * entire S, D uses their actual indexing
 */
public class BIND extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        // A null input part leaves the matching output part untouched.
        if (in.d != null) {
            out.d.set(in.d);
        }

        if (in.s != null) {
            // out.s must be at least as long as in.s.
            System.arraycopy(in.s, 0, out.s, 0, in.s.length);
        }
    }
}
