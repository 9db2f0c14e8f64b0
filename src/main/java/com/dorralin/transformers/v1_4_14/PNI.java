/*
 * Imputes and scales selected numeric columns. NaN or infinite inputs are replaced by the
 * feature's median, values whose range is nonzero and at most 0.1 are divided by that range, and
 * an optional 0/1 missing indicator column follows the value. Indicators take extra slots, so
 * output positions advance separately from the feature index.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PNI.java
 * Transformer: v1_4_14
 */
public class PNI extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private int[] selected;
    private short[] fillIndicators;
    private double[] medians;
    private double[] ranges;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        int len=dis.readInt();
        selected=VertexHelper.readIntArray(dis,len);
        fillIndicators=VertexHelper.readShortArray(dis,len);
        medians=VertexHelper.readDoubleArray(dis,len);
        ranges=VertexHelper.readDoubleArray(dis,len);
    }
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        int out_idx=0;
        for(int i=0;i<selected.length;++i){
            in_idx=selected[i];
            boolean is_nan=Double.isNaN(in.d.get(in_idx));
            boolean is_infinite=Double.isInfinite(in.d.get(in_idx));
            if(is_nan || is_infinite){
                out.d.set(out_idx,medians[i]);
            }else{
                out.d.set(out_idx,in.d.get(in_idx));
            }  
            // Any nonzero range at most 0.1 divides the value, an imputed median included; e.g. a
            // range of 0.01 turns 0.5 into 50.
            if(ranges[i]<=0.1 && ranges[i]!=0) {
                out.d.set(out_idx,out.d.get(out_idx)/ranges[i]);
            }
            if(fillIndicators[i]>0){
                // The indicator goes in the next slot. out_idx is pre-incremented here and
                // incremented again below, so a flagged feature uses two output columns.
                out.d.set(++out_idx,(is_nan || is_infinite)?1:0);
            }
            ++out_idx;
        }
    }
}
