/*
 * Positional imputation in which each column has its own fill value in impute. Missing or infinite
 * inputs take that fill value, divided by a small range only if it differs from arbimp. Present
 * values are scaled and clipped to plus or minus max_value, and every result is optionally
 * narrowed to float precision. In the stream, max_value comes before the two arrays.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PNIA2.java
 * Transformer: v1_4_14
 */
public class PNIA2 extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private boolean single_precision;
    private double arbimp;
    private double[] ranges;
    private double[] impute;
    private double max_value;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        mockValidatedSerialVersionUID(serialVersionUID,dis);
        single_precision=dis.readBoolean();
        arbimp=dis.readDouble();
        int len=dis.readInt();
        max_value=dis.readDouble();
        ranges=VertexHelper.readDoubleArray(dis,len);
        impute=VertexHelper.readDoubleArray(dis,len);
    }

    public void transform(BaseDataStructure in,BaseDataStructure out){
        for(int i=0;i<ranges.length;++i){
            double v=impute[i];
            if(Double.isNaN(in.d.get(i)) || Double.isInfinite(in.d.get(i))){
               // A fill equal to arbimp is left unscaled, so that constant reaches the output as
               // given; imputed values are never clipped.
               if(ranges[i]!=0 && ranges[i]<=0.1  && impute[i]!=arbimp) {
                   v=v/ranges[i];
               }
            }else{
              v=in.d.get(i);
              if(ranges[i]!=0 && ranges[i]<=0.1) {
                 v=v/ranges[i];
              }
              v=Math.max(v,-max_value);
              v=Math.min(v,max_value);
            }
            // The float cast applies to imputed and observed values alike.
            if(single_precision){
                v=(float)v;
            }
            out.d.set(i,v);
        }
    }


}
