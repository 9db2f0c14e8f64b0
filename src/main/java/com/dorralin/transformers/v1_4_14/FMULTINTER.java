/*
 * Places the input vector at a per-series offset in out.d and sets a one-hot series column after
 * it. readParameters reads the enabling flag, then a map from series id to shift, then a list of
 * series ids whose order gives each id's column. The stream must hold these three parts in that
 * order.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Adds time-series identificator as categorical column, chooses the position for the column,
 * and shifts data according to expected position.
 *
 * No time series -> no transformation
 */
public class FMULTINTER extends BaseTransformer {

    private static final long serialVersionUID = 1L;

    private final Map<String, Integer> msColShifts = new HashMap<>();
    private final Map<String, Integer> msIds = new HashMap<>();
    private boolean hasMs;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        hasMs = dis.readBoolean();

        int msColShiftsSize = dis.readInt();
        for (int i = 0; i < msColShiftsSize; i++) {
            msColShifts.put(dis.readString(), dis.readInt());
        }

        int msIdsSize = dis.readInt();
        for (int i = 0; i < msIdsSize; i++) {
            // Each id's value is its position in the list, and a duplicate id keeps the last
            // position.
            msIds.put(dis.readString(), i);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        if (!hasMs) {
            return;
        }

        // Unknown series ids get shift 0 and column offset 0, so they share the first series
        // column.
        Integer shift = msColShifts.getOrDefault(in.seriesId, 0);
        VertexHelper.vec_copy(in.d, 0, out.d, shift, in.d.size());

        // The column sits past the largest shift plus the input size, so it cannot overlap any
        // shifted copy. Example: shifts {a:0, b:2}, input size 4 and id b at list index 1: the
        // copy fills 2..5 and the column is 2+4+1 = 7. Collections.max throws
        // NoSuchElementException if the shift map is empty.
        int msColumnPosition = Collections.max(msColShifts.values()) + in.d.size() + msIds.getOrDefault(in.seriesId, 0);

        out.d.set(msColumnPosition, 1.0);
    }
}
