/*
 * Computes differences between pairs of input positions. readParameters reads the pair count and
 * then the two indices of each pair, interleaved. transform writes difference k to position k of
 * out.d.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class DIFF3 extends BaseTransformer {
   private static final long serialVersionUID = 1L;

   private int len;
   private int[] p1;
   private int[] p2;

   @Override
   public void readParameters(DRDataInputStream dis) throws Exception {
      validatedSerialVersionUID(serialVersionUID, dis);
      this.len = dis.readInt();
      this.p1 = new int[this.len];
      this.p2 = new int[this.len];
      for (int i = 0; i < this.len; i++) {
          this.p1[i] = dis.readInt();
          this.p2[i] = dis.readInt();
      }
   }

   public void transform(BaseDataStructure in, BaseDataStructure out) {
      int out_idx = 0;
      for (int i = 0; i < this.len; i++) {
         // out_idx always equals i. Example: p1 = 4, p2 = 1, input[4] = 7.5 and input[1] = 2.0
         // give 5.5 at this slot.
         out.d.set(out_idx, in.d.get(this.p1[i]) - in.d.get(this.p2[i]));
         out_idx++;
      }
   }
}
