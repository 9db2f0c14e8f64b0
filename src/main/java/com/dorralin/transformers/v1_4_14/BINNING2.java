/*
 * Builds the output dense vector by first copying the unselected columns. Each selected column
 * becomes a 0/1 indicator (type 0) or is one-hot encoded against its own boundary list (type 2);
 * any other type code writes nothing and does not advance the output position. col_idx runs
 * parallel to type_idx, and boundary lists are used in order only by type-2 columns.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class BINNING2 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private int[] unselected_cols;
    private int[] col_idx;
    private short[] type_idx;
    private double[][] bin_boundaries;
    
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        unselected_cols = VertexHelper.readIntArray(dis, -1);
        col_idx = VertexHelper.readIntArray(dis, -1);
        type_idx = VertexHelper.readShortArray(dis, -1);
        // Count of boundary arrays, followed by each array.
        bin_boundaries = new double[dis.readInt()][];
        for (int i = 0; i < bin_boundaries.length; ++i){
            bin_boundaries[i] = VertexHelper.readDoubleArray(dis, -1);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        int out_idx = 0;
        int bin_idx = 0;
        for (int i = 0; i < unselected_cols.length; ++i){
            out.d.set(out_idx++, in.d.get(unselected_cols[i]));
        }
        for (int i = 0; i < type_idx.length; ++i){
            switch (type_idx[i]){
            // Only strictly positive values give 1; zero, negatives and NaN all give 0.
            case 0: out.d.set(out_idx++, in.d.get(col_idx[i]) > 0 ? 1: 0); break;
            case 2: int idx = 0;
                double v = in.d.get(col_idx[i]);
                double[] bins = bin_boundaries[bin_idx++];
                // Finds the first boundary at or above v. With bins [1, 5], v = 3 gives slot 1 and
                // v = 9 gives the overflow slot 2. NaN fails every comparison and also lands in
                // the last slot.
                while (idx < bins.length && !(v <= bins[idx])){ ++idx;}
                // Only the hit slot is set; the rest of the block keeps whatever out.d held.
                out.d.set(out_idx + idx, 1);
                // Each block is one slot wider than its boundary list: two boundaries take three
                // slots.
                out_idx += bins.length + 1;
                
            }
        }
    }
}
