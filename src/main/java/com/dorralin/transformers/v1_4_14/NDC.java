/*
 * Prepares each selected numeric column in four steps: clip finite values to ±max_value,
 * optionally round to float, replace non-finite or listed missing values with the median, and
 * rescale small ranges. After the value it appends an optional missing-value flag and one equality
 * flag for each listed value. The number of outputs per column therefore varies: 1, plus 1 when
 * ic_miss_vals is set, plus the number of ic_dq values. The arrays are indexed by position i,
 * while both maps are keyed by the input column index.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NDC extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private boolean is_single_precision;
  private boolean is_round_scaling;
  private double atol;
  private double rtol;
  private int length_of_cols;
  private int[] cols_to_transform;
  private HashMap<Integer, ArrayList<Double>> dis_miss_vals;
  private int[] ic_miss_vals;
  private HashMap<Integer, ArrayList<Double>> ic_dq; //1 to many, this guy cannot be represented as array
  private double[] medians;
  private double[] ranges;
  private double max_value;

  
  /**
   * The tolerance scales with the second argument. For example, atol 1e-8, rtol 1e-5 and v2=100
   * allow a difference of about 0.001.
   */
  private boolean isNumClose(double v1, double v2) {
    return Math.abs(v1-v2) <= (atol + rtol * Math.abs(v2));
  }

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception{
    validatedSerialVersionUID(serialVersionUID, dis);
    //Configuration
    is_single_precision = dis.readBoolean();
    is_round_scaling = dis.readBoolean();
    atol = dis.readDouble();
    rtol = dis.readDouble();

    //The initialized ND
    int length_of_cols = dis.readInt();
    cols_to_transform = VertexHelper.readIntArray(dis, length_of_cols);
    // Both dictionaries are keyed by input column index, and a column may be absent from either.
    dis_miss_vals = VertexHelper.readDoubleListsDict(dis);
    ic_miss_vals = VertexHelper.readIntArray(dis, length_of_cols);
    ic_dq = VertexHelper.readDoubleListsDict(dis);

    medians = VertexHelper.readDoubleArray(dis, length_of_cols);
    ranges = VertexHelper.readDoubleArray(dis, length_of_cols);

    max_value = dis.readDouble();
  }
  
  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out){
      int in_idx = 0;
      int out_idx = 0;

      for(int i=0;i<cols_to_transform.length;i++){ //for every col we need to transform

          in_idx = cols_to_transform[i];
          double v = in.d.get(in_idx);

          // Only finite values are clipped; NaN and infinities go on to imputation unchanged.
          if (Double.isFinite(v)) {
            v = Math.max(v, -max_value);
            v = Math.min(v, max_value);
          }

          // Casting to float and back makes v match values stored at single precision.
          if(is_single_precision){
              //Heavy precision loss
              v = (float)(v);
          }

          //1.Imputation
          if(!Double.isFinite(v)){
                v = medians[i];
          }else{
                if(dis_miss_vals.get(in_idx) != null){
                    for(Double val:dis_miss_vals.get(in_idx)){
                        if(is_single_precision){
                            // The missing-value marker is cast to float too, so both sides are
                            // compared at the same precision.
                            if(isNumClose((float)(val.doubleValue()),v)){
                                v = medians[i];
                                break;
                            }
                        }else{
                            if(isNumClose(val,v)){
                                v = medians[i];
                                break;
                            }
                        }

                     }
                }
          }

          //2.Scaling
          if(ranges[i] <= 0.1 && ranges[i] != 0.0){
                //ranges[i] also need to look like float
                double currentRange = ranges[i];

                // Scaling runs only for ranges in (0, 0.1]; other ranges leave v unscaled.
                if(is_single_precision) {
                  float loosePrecisionRange = (float)(currentRange);
                  if (is_round_scaling) {
                    // Round scaling multiplies by a power of ten. For range 0.05, log10(20) is
                    // about 1.30, which truncates to 1, plus 1 gives a factor of 100.
                    v = (v * (Math.pow(10, (int) Math.log10(1.0F / loosePrecisionRange) + 1)));
                  } else {
                    // Both operands are float here, so the division is done at float precision.
                    v = (float) (v) / loosePrecisionRange;
                  }
                } else if (is_round_scaling) {
                  v = (v * (Math.pow(10, (int) Math.log10(1. / currentRange) + 1)));
                } else {
                  // Plain scaling divides by the range; for example, range 0.05 multiplies v by
                  // 20.
                  v = v / currentRange;
                }

          }
          out.d.set(out_idx++,v);
          
          //3.adding indicator for missing values if "CONCATENATE", ic_miss_vals in ND is 1
          if(ic_miss_vals[i] == 1){
            // The flag checks the raw input, not the imputed v. It is 1 only for non-finite input,
            // not for values replaced through dis_miss_vals.
            out.d.set(out_idx++, !Double.isFinite(in.d.get(in_idx)) ? 1.0 : 0.0);
          }

          //4.adding indicator(s) for values that match specified date/quantiles
          if(ic_dq.get(in_idx) != null){
              // Each flag compares the raw input value, before clipping, imputation and scaling,
              // with a listed value.
              for( Double ic_val:ic_dq.get(in_idx)) {
                // ic_val is real value
                out.d.set((out_idx++), (isNumClose(in.d.get(in_idx), ic_val) ? 1.0 : 0.0));
              }
          }
          
      }
  }
}
