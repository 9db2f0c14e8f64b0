/*
 * Handles columns by position in one of two modes, chosen by per-column flags. Columns flagged
 * is_ni_a_col use a per-column fill for NaN, then scaling and clipping. Columns flagged
 * is_ni_med_col get median-style handling with optional power-of-ten scaling and an optional 0/1
 * missing indicator. Columns with neither flag write nothing, and out_idx advances only on writes,
 * so output positions are packed and depend on the flags of earlier columns.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.math.BigDecimal;
import java.math.MathContext;

/*
 * PNIA3.java
 * Transformer: v1_4_14
 */
public class PNIA3 extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private boolean single_precision;
    private boolean round_scaling;
    private double arbimp;
    private double[] ranges;
    private double[] impute;
    private short[] is_miss_indicator_col;
    private short[] is_ni_a_col;
    private short[] is_ni_med_col;
    private double max_value;
    private static final double SINGLE_PRECISION_MAX=3.40282355E38;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        mockValidatedSerialVersionUID(serialVersionUID,dis);
        single_precision=dis.readBoolean();
        round_scaling=dis.readBoolean();
        arbimp=dis.readDouble();
        int len=dis.readInt();
        ranges=VertexHelper.readDoubleArray(dis,len);
        impute=VertexHelper.readDoubleArray(dis,len);
        is_miss_indicator_col=VertexHelper.readShortArray(dis,len);
        is_ni_a_col=VertexHelper.readShortArray(dis,len);
        is_ni_med_col=VertexHelper.readShortArray(dis,len);
        max_value=dis.readDouble();
    }
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int out_idx=0;
        for(int i=0;i<ranges.length;++i){
            // is_ni_a_col is checked first, so a column flagged for both modes takes this branch.
            if(is_ni_a_col[i]>0){
                double v=impute[i];
                // Only NaN counts as missing here. An infinite input takes the else branch, skips
                // clipping and is still divided by a small range, so it stays infinite.
                if(Double.isNaN(in.d.get(i))){
                   // A fill equal to arbimp is written unscaled; imputed values are not clipped.
                   if(ranges[i]!=0 && ranges[i]<=0.1 && impute[i]!=arbimp) {
                       v=v/ranges[i];
                   }
                }else{
                     v=in.d.get(i);
                     if(!Double.isInfinite(v)){
                         v=Math.max(v,-max_value);
                         v=Math.min(v,max_value);
                     }
                     if(ranges[i]!=0 && ranges[i]<=0.1) {
                         if(single_precision){
                             v=(float)v/(float) ranges[i];
                         }else{
                             v=v/ranges[i];
                         }
                     }
                 }
                 if(single_precision){
                     // In single precision the value goes through a BigDecimal rounded to 16
                     // significant digits before its float value is taken, instead of being cast
                     // directly.
                     out.d.set(out_idx++,new BigDecimal(v,MathContext.DECIMAL64).floatValue());
                 }else{
                     out.d.set(out_idx++,v);
                 }
            }else if(is_ni_med_col[i]>0){
                  double v=in.d.get(i);
                  if(!Double.isInfinite(v)){
                      v=Math.max(v,-max_value);
                      v=Math.min(v,max_value);
                  }
                  if(single_precision){
                      v=(float)v;
                  }
                  // This test runs after clipping and the float cast, neither of which changes
                  // NaN, so only original NaNs take the fill. In single precision an infinity is
                  // kept and then replaced by plus or minus 1e35.
                  if(Double.isNaN(v)){
                      v=impute[i];
                  }else{
                      if(single_precision){
                         if(v > SINGLE_PRECISION_MAX)
                             v = 1e35;
                         else if(v < -SINGLE_PRECISION_MAX)
                             v = -1e35;
                      }
                  }
                  if(ranges[i]<=0.1 && ranges[i]!=0) {
                      if(single_precision){
                        // For range 0.005: 1/range is 200, log10 gives 2.30, truncated to 2, so
                        // the factor is 1000.
                        if(round_scaling) v=v*(Math.pow(10,(int)Math.log10((1f/(float) ranges[i]))+1));
                        else v=(float)v/(float) ranges[i];
                      }else{
                        if(round_scaling) v=v*(Math.pow(10,(int)Math.log10((1.0/ ranges[i]))+1));
                        else v=v/ranges[i];
                      }
                  }
                  out.d.set(out_idx++,v);
                  if(is_miss_indicator_col[i]>0){
                      // The indicator tests the original input, so 1 marks NaN inputs only, not
                      // infinities.
                      out.d.set(out_idx++,Double.isNaN(in.d.get(i)) ?1:0);
                  }
             }
        }
    }


}
