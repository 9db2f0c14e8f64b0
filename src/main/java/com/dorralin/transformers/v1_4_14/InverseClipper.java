/*
 * Replaces each cell of the output-sized matrix with the reciprocal of the matching input cell,
 * then clamps it to that column's [clipMin[j], clipMax[j]] range. The loops follow out's
 * dimensions, so the input and both bound arrays must cover them.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class InverseClipper extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private double[] clipMin;
  private double[] clipMax;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);
    clipMin = VertexHelper.readDoubleArray(dis, -1);
    clipMax = VertexHelper.readDoubleArray(dis, -1);
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    for ( int i=0; i<out.d.numRows(); i++ ) {
      for ( int j=0; j<out.d.numCols(); j++ ) {
        // A zero input gives an infinity, which the clamps then bound. For example, 0.5 becomes 2,
        // which clipMax 1.5 cuts to 1.5.
        double v = Math.pow( in.d.get(i, j), -1.0 );
        v = Math.min( clipMax[j], v );
        // The max is applied after the min, so if clipMin exceeds clipMax the result is clipMin.
        v = Math.max(clipMin[j], v);
        out.d.set(i, j, v);
      }
    }
  }
}
