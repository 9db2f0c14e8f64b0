/*
 * Computes one score per output column as the dot product of two numeric input vectors. Each
 * vector is gathered from a start offset plus a list of relative positions. When norm is set, the
 * dot product is divided by the product of the two vectors' Euclidean norms, giving a cosine
 * value.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PCS.java
 * Transformer: v1_4_14
 */
public class PCS extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private boolean norm;
    private int[] start_a;
    private int[] start_b;
    private int[][]mask_a;
    private int[][] mask_b;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        norm=dis.readBoolean();
        int featurelen=dis.readInt();
        start_a=new int[featurelen];
        start_b=new int[featurelen];
        mask_a=new int[featurelen][];
        mask_b=new int[featurelen][];
        for(int i=0;i<featurelen;++i){
            start_a[i]=dis.readInt();
            start_b[i]=dis.readInt();
            // Each mask is read with its own length prefix. transform walks mask_a's length and
            // indexes mask_b with the same j, so mask_b must be at least as long.
            mask_a[i]=VertexHelper.readIntArray(dis,-1);
            mask_b[i]=VertexHelper.readIntArray(dis,-1);
        }
    }
    @Override
    public void transform(BaseDataStructure in,BaseDataStructure out)throws Exception  {
        double a=0;
        double b=0;
        double x_sq=0.0;
        double y_sq=0.0;
        double dot=0.0;
        for(int i=0;i<start_a.length;++i){
            y_sq=0.0;
            x_sq=0.0;
            dot=0.0;
            for(int j=0;j<mask_a[i].length;++j){
                a=in.d.get(start_a[i]+mask_a[i][j]);
                b=in.d.get(start_b[i]+mask_b[i][j]);
                // Zero entries add nothing to either square sum or to the dot product, so skipping
                // them gives the same result as a plain sum.
                if(a!=0.0){
                    x_sq+=a*a;
                }
                if(b!=0.0){
                    y_sq+=b*b;
                }
                if(a!=0.0 &&  b!=0.0){
                    dot+=a*b;
                }
            }
            // If either vector is all zeros, the product of the square sums is 0 and the dot
            // (itself 0) is kept without dividing. For example, a=(3,4) and b=(3,4) give
            // 25/sqrt(25*25)=1.
            if(norm && x_sq*y_sq!=0.0){
                dot/=Math.sqrt(x_sq*y_sq);
            }
            out.d.set(i,dot);
        }
    }

}
