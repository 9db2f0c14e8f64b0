/*
 * One-hot encodes selected columns into a zeroed output. Each feature sets to 1 the column that
 * the shared lookup maps name+separator+level to, or its small_count column when that level has no
 * entry. Levels come from the string input unless the numeric input has columns; then getLevel
 * turns the number into text according to the feature's declared type. readParameters reads
 * indexes, names, types, the key-to-column table and the separator, in that stream order.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrIntHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PDM3.java
 * Transformer: v1_4_14
 */
public class PDM3 extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private int[] feature_idx;
    private String[] feature_names;
    private FeatureType[] feature_types;
    private StrIntHashMap lookup;
    private String separator;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        int maplen=0;
        feature_idx=VertexHelper.readIntArray(dis,-1);
        int size=dis.readInt();
        feature_names=new String[size];
        for(int i=0;i<size;++i){
            feature_names[i]=dis.readString();
        }
        size=dis.readInt();
        feature_types=new FeatureType[size];
        for(int i=0;i<size;++i){
            feature_types[i]=FeatureType.getEnum(dis.readString());
        }

        lookup=new StrIntHashMap();
        maplen=dis.readInt();
        for(int i=0;i<maplen;++i){
            String key=dis.readString();
            lookup.put(key,dis.readInt());
        }
        separator=dis.readString();
    }
    @Override
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        int out_idx=0;
        out.d.zero();
        // The choice between numeric and string input is made once per row and applies to all
        // features.
        boolean numericInput=(in.d!=null&&in.d.numCols()>0);
        for(int i=0;i<feature_idx.length;++i){
            in_idx=feature_idx[i];
            String level=getLevel(in,in_idx,i,numericInput);
            if(level.equals("")){
                level="nan";
            }
            out_idx=VertexHelper.lookUpStrIntHashMap(lookup,feature_names[i]+separator+level,-1);
            if(out_idx!=-1){
              out.d.set(out_idx,1);
            }else{//Small category
                // Unknown levels fall back to the small_count key; if that key is also absent, the
                // feature contributes no 1.
                out_idx=VertexHelper.lookUpStrIntHashMap(lookup,feature_names[i]+separator+"small_count",-1);
                if(out_idx!=-1) out.d.set(out_idx,1);
            }
        }
    }
    private String getLevel(BaseDataStructure in,int index,int feature,boolean isNumeric){
        if(!isNumeric){
            return in.s[index];
        }else{
            double value=in.d.get(index);
            // Types are used only when exactly one type was read per name; otherwise the value is
            // truncated to an int, so 3.7 gives the text 3.
            if(feature_types.length==feature_names.length){
                FeatureType featureType=feature_types[feature];
                // Integer types drop the fraction, so 5.0 yields the text 5 rather than 5.0; FLOAT
                // narrows the value first, so the text carries float digits.
                if(featureType==FeatureType.INT || featureType==FeatureType.LONG) return Long.toString((long)value);
                else if(featureType==FeatureType.FLOAT) return Float.toString((float)value);
                else return Double.toString(value);
            }
            return Integer.toString((int)value);
        }
    }
}
