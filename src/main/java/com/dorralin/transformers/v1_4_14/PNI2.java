/*
 * Median imputation with scaling, where values are first clipped to plus or minus max_value and
 * optionally narrowed to float precision. Scaling can use a power of ten instead of the range
 * itself. Missing or infinite values become the median, and an optional 0/1 indicator column
 * follows each value, so output positions run ahead of feature indexes. The stream holds
 * single_precision, round_scaling, the length, the four per-feature arrays, then max_value.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PNI2.java
 * Transformer: v1_4_14
 */
public class PNI2 extends BaseTransformer {
    private static final double SINGLE_PRECISION_MAX=3.40282355E38;
    private boolean round_scaling;
    private static final long serialVersionUID=1L;
    private boolean single_precision;
    private int[] selected;
    private short[] fillIndicators;
    private double[] medians;
    private double[] ranges;
    private double max_value;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        mockValidatedSerialVersionUID(serialVersionUID,dis);
        single_precision=dis.readBoolean();
        round_scaling=dis.readBoolean();
        int len=dis.readInt();
        selected=VertexHelper.readIntArray(dis,len);
        fillIndicators=VertexHelper.readShortArray(dis,len);
        medians=VertexHelper.readDoubleArray(dis,len);
        ranges=VertexHelper.readDoubleArray(dis,len);
        max_value=dis.readDouble();
    }
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        int out_idx=0;
        for(int i=0;i<selected.length;++i){
            in_idx=selected[i];
            double v=in.d.get(in_idx);
            boolean is_nan=Double.isNaN(v);
            boolean is_infinite=Double.isInfinite(v);
            // Infinite values skip clipping because they are replaced by the median below; a NaN
            // passes through Math.max and Math.min unchanged.
            if(!Double.isInfinite(v)){
                v=Math.max(v,-max_value);
                v=Math.min(v,max_value);
            }
            // The float cast happens before the missing check, so a median that replaces the value
            // is not narrowed.
            if(single_precision){
                v=(float)v;
            }
            if(is_nan || is_infinite){
                v=medians[i];
            }else{
                if(single_precision){
                    // This catches values that overflow float range, which can occur when
                    // max_value exceeds it: such a value becomes infinity when cast and is then
                    // set to plus or minus 1e35.
                    if(v > SINGLE_PRECISION_MAX)
                        v = 1e35;
                    else if(v < -SINGLE_PRECISION_MAX)
                        v = -1e35;
                }
            }
            if(ranges[i]<=0.1 && ranges[i]!=0) {
                if(single_precision){
                   // Round scaling multiplies by 10 raised to the truncated log10(1/range) plus 1.
                   // For range 0.03: 1/0.03 is 33.3, log10 gives 1.52, truncated to 1, so the
                   // factor is 100.
                   if(round_scaling) v=v*(Math.pow(10,(int)Math.log10((1f/(float) ranges[i]))+1));
                   else v=(float)v/(float) ranges[i];
                }else{
                   if(round_scaling) v=v*(Math.pow(10,(int)Math.log10((1.0/ ranges[i]))+1));
                   else v=v/ranges[i];
                }
            }
            out.d.set(out_idx,v);
            if(fillIndicators[i]>0){
                out.d.set(++out_idx,(is_nan || is_infinite)?1:0);
            }
            ++out_idx;
        }
    }
}
