/*
 * Copies the input vector to out.d and, when the flag is set, appends the forecast distance one
 * slot past the last copied value. The two flags are read in the order precision, then distance.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class FDFEATS extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean single_precision;
    private boolean has_fd_;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        this.single_precision = dis.readBoolean();
        this.has_fd_ = dis.readBoolean();
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        int input_size = in.d.size();
        if (this.single_precision) {
            for (int i = 0; i < input_size; i++) {
                // Single precision rounds each value through float before storing it.
                float v = (float) in.d.get(i);
                out.d.set(i, v);
            }
        } else {
            for (int i = 0; i < input_size; i++) {
                out.d.set(i, in.d.get(i));
            }
        }
        if (this.has_fd_) {
            if (this.single_precision) {
                // The distance lands at the index equal to the input size; for example, an input
                // size of 5 puts it at index 5.
                float v = (float) in.forecast_distance;
                out.d.set(input_size, v);
            } else {
                out.d.set(input_size, in.forecast_distance);
            }
        }
    }
}
