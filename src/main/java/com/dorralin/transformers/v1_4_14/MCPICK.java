/*
 * Selects and reorders input entries by outputIndices, so output i takes input outputIndices[i].
 * The numeric array is used when in.d is non-null and non-empty; otherwise the string array s is
 * picked from.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class MCPICK extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private int[] outputIndices;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);
    outputIndices = VertexHelper.readIntArray(dis, -1);
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    if ( in.d != null && in.d.size() > 0 ) {
      for (int i = 0; i < outputIndices.length; i++) {
        out.d.set(i, in.d.get(outputIndices[i]));
      }
    } else {
      for (int i = 0; i < outputIndices.length; i++) {
        // Only the string references are copied into out.s.
        out.s[i] = in.s[outputIndices[i]];
      }
    }
  }
}
