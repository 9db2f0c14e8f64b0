/*
 * One-hot encodes selected string columns into an output that is zeroed first. Each feature's
 * level is turned into a key of the form name-level, and if the shared lookup holds that key, the
 * column it maps to is set to 1. A level missing from the feature's big_levels table is replaced
 * by small_count, so rare levels share one column. readParameters reads each feature's name,
 * missing count and level list, then the shared key-to-column table.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrIntHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PDM2.java
 * Transformer: v1_4_14
 */
public class PDM2 extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private int[] feature_idx;
    private int[] n_missing;
    private int min_support;
    private String[] feature_names;
    private StrIntHashMap[] big_levels;
    private StrIntHashMap lookup;
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        int maplen=0;
        min_support=dis.readInt();
        int feature_len=dis.readInt();
        feature_idx=new int[feature_len];
        feature_names=new String[feature_len];
        n_missing=new int[feature_len];
        big_levels=new StrIntHashMap[feature_len];
        for(int i=0;i<feature_len;++i){
            feature_idx[i]=dis.readInt();
            feature_names[i]=dis.readString();
            n_missing[i]=dis.readInt();
            big_levels[i]=new StrIntHashMap();
            maplen=dis.readInt();
            for(int j=0;j<maplen;++j){
                // transform only tests membership here; the stored position j serves solely to
                // tell a hit from the -1 default.
                big_levels[i].put(dis.readString(),j);
            }
        }
        lookup=new StrIntHashMap();
        maplen=dis.readInt();
        for(int i=0;i<maplen;++i){
            String key=dis.readString();
            lookup.put(key,dis.readInt());
        }
    }

    @Override
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        int out_idx=0;
        out.d.zero();
        for(int i=0;i<feature_idx.length;++i){
            in_idx=feature_idx[i];
            String level=in.s[in_idx];
            // Empty input is treated as the level nan, so it goes through the same lookups as any
            // other level.
            if(level.equals("")){
                level="nan";
            }
            out_idx=VertexHelper.lookUpStrIntHashMap(big_levels[i],level,-1);
            // nan is kept as its own level when the feature had more missing values than
            // min_support, even if big_levels lacks it; e.g. n_missing 50 with min_support 20
            // keeps the key name-nan.
            if(level.equals("nan") && n_missing[i]>0 && n_missing[i]>min_support){
               out_idx=0;
            }
            if(out_idx==-1){
               level="small_count";
            }
            // If the combined key is not in lookup, nothing is set and the feature contributes no
            // 1.
            out_idx=VertexHelper.lookUpStrIntHashMap(lookup,feature_names[i]+'-'+level,-1);
            if(out_idx!=-1){
                out.d.set(out_idx,1);
            }
        }
    }

}
