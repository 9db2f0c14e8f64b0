/*
 * Cubes each cell and then clamps it to a per-column range read at setup, with the same read order
 * and loop shape as Clipper.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class CubeClipper extends BaseTransformer {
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
            // Cubing keeps the sign, and the bounds apply to the cubed value. Example: 3 with max
            // 20 becomes 27, then is clipped to 20; -2 with min -5 becomes -8, then is clipped to
            // -5.
            double v = Math.pow(in.d.get(i, j), 3.0);
            v = Math.min(this.clipMax[j], v);
            v = Math.max(this.clipMin[j], v);
            out.d.set(i, j, v);
         }
      }
   }
}
