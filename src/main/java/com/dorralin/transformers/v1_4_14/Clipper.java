/*
 * Limits each cell of out's matrix shape to a per-column range read at setup. readParameters reads
 * the lower-bounds array and then the upper-bounds array. transform walks the rows and columns of
 * out.d and reads the matching cell of in.d.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class Clipper extends BaseTransformer {
   private static final long serialVersionUID = 1L;

   private double[] clipMin;
   private double[] clipMax;

   @Override
   public void readParameters(DRDataInputStream dis) throws Exception {
      validatedSerialVersionUID(serialVersionUID, dis);
      this.clipMin = VertexHelper.readDoubleArray(dis, -1);
      this.clipMax = VertexHelper.readDoubleArray(dis, -1);
   }

   public void transform(BaseDataStructure in, BaseDataStructure out) {
      for (int i = 0; i < out.d.numRows(); i++) {
         for (int j = 0; j < out.d.numCols(); j++) {
            // The upper bound is applied first, then the lower, so a column whose min exceeds its
            // max yields min. Example: min 0, max 10 and value 15 give 10.
            double v = Math.min(this.clipMax[j], in.d.get(i, j));
            v = Math.max(this.clipMin[j], v);
            out.d.set(i, j, v);
         }
      }
   }
}
