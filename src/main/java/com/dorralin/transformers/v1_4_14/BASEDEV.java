/*
 * Copies the input's dense values to the output and, when naive predictions are present, appends
 * one extra value. That value is predictions_to_boost minus the naive prediction of the first
 * field, in priority order, that exists in the input. The field list is read from the stream as a
 * count followed by that many strings.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class BASEDEV extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private String[] prioritized_naive_fields;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        // A count of zero disables the extra column, since transform then returns right after
        // copying.
        int size = dis.readInt();
        prioritized_naive_fields = new String[size];
        for (int i = 0; i < size; i++) {
            prioritized_naive_fields[i] = dis.readString();
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        VertexHelper.vec_copy(in.d, 0, out.d, 0, in.d.size());
        // Carried forward even when one of the early returns below skips the extra value; in that
        // case the extra slot in out.d is not written.
        out.predictions_to_boost = in.predictions_to_boost;
        if (prioritized_naive_fields.length == 0) {
            return;
        }
        if (in.naive_prediction == null) {
            return;
        }
        if (in.naive_prediction.isEmpty()) {
            return;
        }

        // The slot just past the copied values: with five input values, the difference goes to
        // index 5, so out.d must have room for it.
        int index = in.d.size();
        for (String naive_field : prioritized_naive_fields) {
            if (!in.naive_prediction.containsKey(naive_field)) {
                continue;
            }

            double baseDev = in.predictions_to_boost -
                    in.naive_prediction.get(naive_field);
            // A NaN on either side of the subtraction gives NaN, which is stored as 0.0.
            if (Double.isNaN(baseDev)) {
                baseDev = 0.0;
            }
            out.d.set(index, baseDev);
            // Only the highest-priority field that is present is used.
            break;
        }
    }
}
