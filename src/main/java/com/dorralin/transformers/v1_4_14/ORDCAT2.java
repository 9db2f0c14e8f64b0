/*
 * Maps each selected string column to a numeric code taken from one of several shared
 * string-to-double tables. Missing or unknown levels become negative sentinels. A non-negative
 * code can be swapped for a value from a per-feature scale array, and every result then passes
 * through out.d.add with the feature's offset. readParameters fills equal-length parallel arrays,
 * one entry per output column, plus the tables they index; transform needs them, and writes output
 * column i from input string column feature_idx[i].
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrDblHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * ORDCAT2.java
 * Transformer: v1_4_14
 */
public class ORDCAT2 extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private int[] feature_idx;
    private int[] lookup_idx;
    private int[] random_scales_idx;
    private short[] other_categories;
    private double[] offsets;
    private StrDblHashMap[] lookups;
    private double[][]random_scales;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        // One length is shared by the five parallel per-feature arrays; several features may point
        // at the same lookup or scale table through the index arrays.
        int len=dis.readInt();
        feature_idx=VertexHelper.readIntArray(dis,len);
        lookup_idx=VertexHelper.readIntArray(dis,len);
        random_scales_idx=VertexHelper.readIntArray(dis,len);
        other_categories=VertexHelper.readShortArray(dis,len);
        offsets=VertexHelper.readDoubleArray(dis,len);
        int numLookups=dis.readInt();
        lookups=new StrDblHashMap[numLookups];
        for(int i=0;i<numLookups;++i){
            lookups[i]=new StrDblHashMap();
            int maplen=dis.readInt();
            for(int j=0;j<maplen;++j){
                lookups[i].put(dis.readString(),dis.readDouble());
            }
        }
        // The scale table count is read separately, so it can differ from the lookup table count.
        numLookups=dis.readInt();
        random_scales=new double[numLookups][];
        for(int i=0;i<numLookups;++i){
            random_scales[i]=VertexHelper.readDoubleArray(dis,-1);
        }
    }
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        for(int i=0;i<feature_idx.length;++i){
            in_idx=feature_idx[i];
            if(lookup_idx[i]>-1){
                out.d.set(i,VertexHelper.lookUpStrDblHashMap(lookups[lookup_idx[i]],in.s[in_idx],Double.NaN));
            }else{
                out.d.set(i,Double.NaN);
            }
            // An empty string overrides any lookup result with -2. Otherwise a miss (NaN) becomes
            // -1 when other_categories is 1, else -2; e.g. an unseen level whose flag is 1 gives
            // -1.
            if(in.s[in_idx].equals("")){
                out.d.set(i,-2);
            }else if(Double.isNaN(out.d.get(i))){
                out.d.set(i,other_categories[i]==1?-1:-2);
            }
            // Only non-negative codes index the scale array, so the sentinels -1 and -2 skip it; a
            // code of 3.0 reads element 3 of the chosen scale array.
            if(random_scales_idx[i]>-1 && out.d.get(i)>=0){
                out.d.set(i,random_scales[random_scales_idx[i]][(int)out.d.get(i)]);
            }
            // This runs after the sentinel and scaling steps, so sentinel values go through it
            // too.
            out.d.add(i,offsets[i]);
        }
    }

}
