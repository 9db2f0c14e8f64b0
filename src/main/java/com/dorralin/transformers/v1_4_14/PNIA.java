/*
 * Handles columns by position, writing output column i from input column i for each range entry.
 * NaN or infinite values become the single constant arbimp. Other values are divided by their
 * range when it is nonzero and at most 0.1, then clipped to plus or minus max_value.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PNIA.java
 * Transformer: v1_4_14
 */
public class PNIA extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private double arbimp;
    private double[] ranges;
    private double max_value;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        mockValidatedSerialVersionUID(serialVersionUID,dis);
        arbimp=dis.readDouble();
        int len=dis.readInt();
        ranges=VertexHelper.readDoubleArray(dis,len);
        max_value=dis.readDouble();
    }

    public void transform(BaseDataStructure in,BaseDataStructure out){
        for(int i=0;i<ranges.length;++i){
            // The imputed constant is written as is, with no scaling or clipping.
            if(Double.isNaN(in.d.get(i)) || Double.isInfinite(in.d.get(i))){
                out.d.set(i,arbimp);
            }else{
                double v=in.d.get(i);
                if(ranges[i]<=0.1 && ranges[i]!=0) {
                   v=v/ranges[i];
                }
                // Clipping follows scaling, so the bound applies to the scaled value; e.g. range
                // 0.01, max 100 and input 5 give 500, clipped to 100.
                v=Math.max(v,-max_value);
                v=Math.min(v,max_value);
                out.d.set(i,v);
            }
        }
    }

}
