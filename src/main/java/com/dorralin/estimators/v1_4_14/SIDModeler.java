/*
 * Extends XLModeler with the set of series ids seen in training. readParameters reads the parent's
 * parameters first, then a count and that many ids, so the stored order must match. predict keeps
 * the parent's output when empty_X is set or the series was seen in training. Otherwise it
 * recomputes the output from the prepared input and applies the censoring bounds.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for series id
 */
public class SIDModeler extends XLModeler {

    private static final long serialVersionUID = 1L;
    Set<String> series_id_in_training;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        super.readParameters(dis);
        int size_series_id_in_training = dis.readInt();
        this.series_id_in_training = new HashSet<String>(size_series_id_in_training);
        for (int i = 0; i < size_series_id_in_training; i++) {
            this.series_id_in_training.add(dis.readString());
        }
    }

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        super.predict(in, out);
        // series unseen in training get the base prediction only
        if(empty_X || series_id_in_training.contains(in.seriesId))
            return;
        in = prep_apply(in);
        initialize_input(in);
        if (link_transform) {
            out.d.set(0, in.predictions_to_boost);
        } else {
            out.d.set(0, inv_transform_link(in.offset));
        }
        // Right censoring is applied before left, so if the bounds cross, the left bound wins. A
        // NaN bound is skipped.
        if (!Double.isNaN(rightCens)) {
            out.d.set(0, Math.min(rightCens, out.d.get(0)));
        }
        if (!Double.isNaN(leftCens)) {
            out.d.set(0, Math.max(leftCens, out.d.get(0)));
        }
    }

    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        throw new UnsupportedOperationException("predict_margin is not implemented for SIDModeler");
    }
}
