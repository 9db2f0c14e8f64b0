/*
 * Copies the numeric input into the output, then, when hasMs is set, overwrites the last output
 * column with a code for the row's series. With method "none" the series id is parsed as a double;
 * otherwise it is looked up in valsMap.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.util.HashMap;
import java.util.Map;

public class MSFEATS extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private String method;
  private Map<String, Integer> valsMap = new HashMap<>();
  private boolean hasMs;
  private int offset = 0;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);
    hasMs = dis.readBoolean();
    method = dis.readString();
    int valsMapSize = dis.readInt();
    for (int i = 0; i < valsMapSize; i++) {
      valsMap.put(dis.readString(), dis.readInt());
    }
    // The offset is optional in the stream; when it is absent it stays 0.
    boolean hasOffset = dis.readBoolean();
    if (hasOffset) {
      offset = dis.readInt();
    }
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {

    // out.d must hold at least in.d.size() entries, since every input entry is copied.
    VertexHelper.vec_copy(in.d, 0, out.d, 0, in.d.size());

    if (!hasMs) {
      return;
    }
    if ("none".equals(method)) {
      // the series id itself is written as the numeric value of the last column
      out.d.set(out.d.size() - 1, Double.parseDouble(in.seriesId));
    } else {
      if (valsMap.containsKey(in.seriesId)) {
        out.d.set(out.d.size() - 1, valsMap.get(in.seriesId).intValue());
      } else {
        // Unknown series ids get offset - 1; for example, an offset of 0 gives -1.
        out.d.set(out.d.size() - 1, offset - 1);
      }
    }
  }
}
