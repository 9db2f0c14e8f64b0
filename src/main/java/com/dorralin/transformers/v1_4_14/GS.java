/*
 * Expands each selected input column into binary indicator features: an optional NaN flag, then
 * flags showing which interval between the column's break points the value falls in.
 * readParameters must run first. It fills arrays that run in parallel, indexed by position in
 * selected_cols. transform writes outputs one after another through out_idx, so the number of
 * outputs per column depends on that column's nan_counts entry and its number of breaks.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

public class GS extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private int splines_number;
  private int[] selected_cols;
  private int[] nan_counts;
  private double[] medians;
  private DenseDoubleArray[] breaks;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    // Fields are read in the same order the stream stores them: breaks arrives as a count followed
    // by that many double arrays, and each array is copied into its own DenseDoubleArray.
    validatedSerialVersionUID(serialVersionUID, dis);
    splines_number = dis.readInt();
    selected_cols = VertexHelper.readIntArray(dis, -1);
    nan_counts = VertexHelper.readIntArray(dis, -1);
    medians = VertexHelper.readDoubleArray(dis, -1);
    int len = dis.readInt();
    breaks = new DenseDoubleArray[len];
    for ( int i=0; i<len; i++ ) {
      double[] dArray = VertexHelper.readDoubleArray(dis, -1);
      breaks[i] = new DenseDoubleArray(dArray.length);
      for ( int j=0; j<dArray.length; j++ ) {
        breaks[i].set(j, dArray[j]);
      }
    }
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    int out_idx = 0;
    // loop over input features
    for (int i = 0; i < selected_cols.length; i++) {
      double v = in.d.get(selected_cols[i]);

      //if there is NaN - output is 1, otherwise 0
      if (nan_counts[i] > 0) {
        // A NaN flag column exists only when nan_counts is positive; v then stays NaN and falls
        // into the all-zeros branch below.
        out.d.set(out_idx++, Double.isNaN(v) ? 1 : 0);
      } else if (Double.isNaN(v)) {
        // With no NaN flag column, a NaN is replaced by the column median and binned like any
        // other value.
        v = medians[i];
      }
      double[] breaks = this.breaks[i].getData();
      if (Double.isNaN(v)) {
        // if NaN we return all zeros
        if (breaks.length <= 1 || splines_number == 2) {
          out.d.set(out_idx++, 0);
        }
        // we are dealing with quantile-based splines and there are to output 0-spline, 1..spline_number-1 and spline_number
        else {
          // Writes breaks.length + 1 zeros, the same width as the full case: one zero-spline,
          // breaks.length - 1 inner intervals and one last spline.
          for (int j = 0; j < breaks.length + 1; j++) {
            out.d.set(out_idx++, 0);
          }
        }
      } else {
        if (breaks.length <= 1 || splines_number == 2) {
          // The single output is 1 when v reaches the first break.
          out.d.set(out_idx++, v >= breaks[0] ? 1 : 0);
        } else { // full output case
          //  zero-spline
          out.d.set(out_idx++, v < breaks[0] ? 1 : 0);
          // all splines 1..spline_number-1
          for (int j = 0; j < breaks.length - 1; j++) {
            // Flags the interval [breaks[j], breaks[j+1]). For example, breaks [1,3] and v=2 give
            // zero-spline 0, interval 1 and last spline 0, so the output is [0,1,0].
            out.d.set(out_idx++, ((v >= breaks[j]) ? 1 : 0) * ((v < breaks[j + 1]) ? 1 : 0));
          }
          //spline_number
          out.d.set(out_idx++, v >= breaks[breaks.length - 1] ? 1 : 0);
        }
      }
    }
  }
}
