/*
 * Replaces each selected string column with an integer from that feature's own string-to-int
 * table; the tables are read one per feature, in the same order as feature_idx. Empty strings give
 * -1 unless count_na is set, in which case they are looked up under a fixed flag key, so the table
 * can hold an entry for missing values.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrIntHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * PCCAT.java
 * Transformer: v1_4_14
 */
public class PCCAT extends BaseTransformer {
    private static final long serialVersionUID=1L;
    private boolean count_na;
    private int[] feature_idx;
    private StrIntHashMap[] lookups;
    private static final String MISSING_VAL="DORRALIN_MISSING_FLAG_9999";

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID,dis);
        count_na=dis.readBoolean();
        feature_idx=VertexHelper.readIntArray(dis,dis.readInt());
        lookups=new StrIntHashMap[feature_idx.length];
        for(int i=0;i<lookups.length;++i){
            lookups[i]=new StrIntHashMap();
            int maplen=dis.readInt();
            for(int j=0;j<maplen;++j){
                String key=dis.readString();
                lookups[i].put(key,dis.readInt());
            }
        }
    }
    public void transform(BaseDataStructure in,BaseDataStructure out){
        int in_idx=0;
        for(int i=0;i<feature_idx.length;++i){
            in_idx=feature_idx[i];
            String level=in.s[in_idx];
            // With count_na false, a missing value writes -1 and skips the lookup; with it true,
            // the flag key is looked up like any other level.
            if(level.equals("")){
               if(!count_na){
                   out.d.set(i,-1);
                   continue;
               }else{
                  level=MISSING_VAL;
               }
            }
            // Levels absent from the table get 1, so an unseen level yields 1, not 0.
            out.d.set(i,VertexHelper.lookUpStrIntHashMap(lookups[i],level,1));
        }
    }

}
