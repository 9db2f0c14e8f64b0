/*
 * Scores string columns, and optionally concatenated pairs of columns, by running each through its
 * own nested transformer and estimator and storing the predicted value. readParameters builds
 * these nested tasks by reflection from class names in the stream, and each task reads its own
 * parameters right after it is created. The stream order is therefore: single features, then pairs
 * if the flag is set, then output widths. transform reuses two scratch structures. It puts one
 * string in a one-element array and gives each nested transformer a fresh sparse vector whose
 * width comes from score_dim.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Estimator;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

public class CRED1b1 extends BaseTransformer {
   private static final long serialVersionUID = 1L;
   private boolean i2w;
   private int[] feature_idx;
   private int[] comb_a;
   private int[] comb_b;
   private int[] score_dim;
   private Transformer[] dmtasks;
   private Estimator[] pentasks;
   private Transformer[] comb_dmtasks;
   private Estimator[] comb_pentasks;

   /**
    * Reads a short class name, resolves it through Constants to a class and builds it with its
    * no-argument constructor. The new object then consumes its own parameters from the same
    * stream, and the caller casts the result. createTransformer below works the same way.
    */
   protected Object createEstimator(DRDataInputStream dis) throws Exception {
      String estClassname = dis.readString();
      Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
      Object estimator = cls.getConstructor().newInstance();
      ((AbstractDRTask) estimator).readParameters(dis);
      return estimator;
   }

   protected Object createTransformer(DRDataInputStream dis) throws Exception {
      String transformerClassname = dis.readString();
      Class<?> cls = Class.forName(Constants.getTransformerClass(transformerClassname));
      Object transformer = cls.getConstructor().newInstance();
      ((AbstractDRTask) transformer).readParameters(dis);
      return transformer;
   }

   @Override
   public void readParameters(DRDataInputStream dis) throws Exception {
      validatedSerialVersionUID(serialVersionUID, dis);
      int len = 0;
      this.i2w = dis.readBoolean();
      len = dis.readInt();
      // feature_idx holds the input string columns, with one transformer/estimator pair per entry
      // in the same order.
      this.feature_idx = VertexHelper.readIntArray(dis, len);
      this.dmtasks = new Transformer[len];
      this.pentasks = new Estimator[len];
      for (int i = 0; i < len; i++) {
         this.dmtasks[i] = (Transformer) createTransformer(dis);
         this.pentasks[i] = (Estimator) createEstimator(dis);
      }

      // The pair section exists only when the flag is true. Otherwise all four pair arrays stay
      // null, and transform does not touch them.
      if (this.i2w) {
         len = dis.readInt();
         this.comb_a = new int[len];
         this.comb_b = new int[len];
         this.comb_dmtasks = new Transformer[len];
         this.comb_pentasks = new Estimator[len];
         for (int i = 0; i < len; i++) {
            this.comb_a[i] = dis.readInt();
            this.comb_b[i] = dis.readInt();
            this.comb_dmtasks[i] = (Transformer) createTransformer(dis);
            this.comb_pentasks[i] = (Estimator) createEstimator(dis);
         }
      } else {
          this.comb_a = null;
          this.comb_b = null;
          this.comb_dmtasks = null;
          this.comb_pentasks = null;
      }
      // score_dim holds one width per single feature followed by one per pair, so its length is
      // the feature count plus the pair count.
      this.score_dim = VertexHelper.readIntArray(dis, -1);
   }

   public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
      // dm_in copies the content of in, but its string array is replaced so that nested
      // transformers see only the current string.
      BaseDataStructure dm_in = new BaseDataStructure();
      dm_in.copy(in);
      dm_in.s = new String[1];
      BaseDataStructure dm_out = new BaseDataStructure();
      dm_out.copy(in);
      int i = 0;
      while (i < this.feature_idx.length) {
          dm_in.s[0] = in.s[this.feature_idx[i]];
          dm_out.d = new SparseDoubleArray(this.score_dim[i]);

          this.dmtasks[i].transform(dm_in, dm_out);
          try {
              // i advances only after predict_proba returns. If it throws, the exception is
              // rethrown with the vector width as its message.
              out.d.set(i, this.pentasks[i].predict_proba(dm_out));
              i++;
          } catch (Exception e) {
              throw new Exception(Integer.toString(this.score_dim[i]));
          }
      }

      if (this.i2w) {
         for (int combIndex = 0; combIndex < this.comb_a.length; combIndex++) {
             // Empty strings in the pair's columns are replaced by "nan" in the input itself, so
             // the caller sees that change afterwards.
             if (in.s[this.comb_a[combIndex]].equals(""))
                 in.s[this.comb_a[combIndex]] = "nan";
             if (in.s[this.comb_b[combIndex]].equals(""))
                 in.s[this.comb_b[combIndex]] = "nan";
             // The pair key joins both values with "_XX_"; for example, "red" and "nan" give
             // "red_XX_nan".
             dm_in.s[0] = in.s[this.comb_a[combIndex]] + "_XX_" + in.s[this.comb_b[combIndex]];
             dm_out.d = new SparseDoubleArray(this.score_dim[this.feature_idx.length + combIndex]);
             this.comb_dmtasks[combIndex].transform(dm_in, dm_out);
             // Pair outputs go after the single-feature outputs, at the feature count plus the
             // pair index.
             out.d.set(this.feature_idx.length + combIndex, this.comb_pentasks[combIndex].predict_proba(dm_out));
         }
      }
   }
}
