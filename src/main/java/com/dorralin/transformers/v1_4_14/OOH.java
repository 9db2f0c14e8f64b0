/*
 * One-hot encodes string columns. For each feature it builds the key name + separator + level,
 * looks up the output position, and sets it to 1. An empty string is treated as level "nan". An
 * unknown level falls back to the key ending in "-1", and if that key is missing too the feature
 * sets nothing. The output is cleared first, so only matched positions hold 1.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrIntHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

public class OOH extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private int[] feature_idx;
  private String[] feature_names;
  private StrIntHashMap lookup;
  private String separator;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);
    int maplen = 0;

    int feature_len = dis.readInt();

    feature_idx = new int[feature_len];
    feature_names = new String[feature_len];

    for (int i = 0; i < feature_len; i++) {
      feature_idx[i] = dis.readInt();
      feature_names[i] = dis.readString();
    }

    lookup = new StrIntHashMap();
    maplen = dis.readInt();
    for (int i = 0; i < maplen; i++) {
      String key = dis.readString();
      lookup.put(key, dis.readInt());
    }
    separator = dis.readString();
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    int in_idx = 0;
    int out_idx = 0;
    // Clearing is required because each row only ever sets ones, and entries left from a previous
    // row would otherwise remain.
    out.d.zero();
    for (int i = 0; i < feature_idx.length; i++) {
      in_idx = feature_idx[i];
      // replace "" with "nan"
      String level = in.s[in_idx];
      if (level.equals("")) {
        level = "nan";
      }

      // For example, name "color", separator "=" and level "red" give the key "color=red"; a key
      // that is not found returns -1.
      out_idx = VertexHelper.lookUpStrIntHashMap(lookup, feature_names[i] + separator + level, -1);

      if (out_idx != -1) {
        out.d.set(out_idx, 1.0);
      } else {
        // Levels not seen during fitting use the feature's shared "-1" bucket when one exists.
        out_idx = VertexHelper.lookUpStrIntHashMap(lookup, feature_names[i] + separator + "-1", -1);
        if (out_idx != -1) {
          out.d.set(out_idx, 1.0);
        }
      }
    }
  }
}
