/*
 * Turns each selected string category into a smoothed target mean, blending the per-category mean
 * with a fixed prior weighted by the category count. For each feature, readParameters reads an
 * input column index, a category-to-mean map, a category-to-count map, the prior M and the weight
 * cred_k. transform writes one value per feature to out.d, in feature order.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrDblHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

public class CRED1 extends BaseTransformer {
   private static final long serialVersionUID = 1L;
   private int[] high_card;
   private StrDblHashMap[] meanY_pcat;
   private StrDblHashMap[] cnt_pcat;
   private double[] M;
   private double[] cred_k;

   @Override
   public void readParameters(DRDataInputStream dis) throws Exception {
      validatedSerialVersionUID(serialVersionUID, dis);
      int featurelen = 0;
      int maplen = 0;
      featurelen = dis.readInt();
      this.high_card = new int[featurelen];
      this.meanY_pcat = new StrDblHashMap[featurelen];
      this.cnt_pcat = new StrDblHashMap[featurelen];
      this.M = new double[featurelen];
      this.cred_k = new double[featurelen];
      for (int i = 0; i < featurelen; i++) {
          this.high_card[i] = dis.readInt();
          this.meanY_pcat[i] = new StrDblHashMap();
          // read meanY_pcat
          maplen = dis.readInt();
          for (int j = 0; j < maplen; j++) {
              this.meanY_pcat[i].put(dis.readString(), dis.readDouble());
          }
          this.cnt_pcat[i] = new StrDblHashMap();
          maplen = dis.readInt();
          for (int j = 0; j < maplen; j++) {
              this.cnt_pcat[i].put(dis.readString(), dis.readDouble());
          }
          this.M[i] = dis.readDouble();
          this.cred_k[i] = dis.readDouble();
      }
   }

   @Override
   public void transform(BaseDataStructure in, BaseDataStructure out) {
      for (int i = 0; i < this.high_card.length; i++) {
          String v = in.s[this.high_card[i]];
          // Empty strings are looked up under the key "nan", so all missing values share one
          // stored category.
          if (v.equals(""))
              v = "nan";
          double cnt_pcat_i = VertexHelper.lookUpStrDblHashMap(this.cnt_pcat[i], v, 0.0);
          // The result is (mean*count + M*k)/(count + k). An unseen category gets mean 0 and count
          // 0, so it yields exactly M. Example: mean 0.8, count 4, M 0.5 and k 2 give (3.2 +
          // 1.0)/6 = 0.7.
          out.d.set(i,
                  (VertexHelper.lookUpStrDblHashMap(this.meanY_pcat[i], v, 0.0) * cnt_pcat_i + this.M[i] * this.cred_k[i])
                          / (cnt_pcat_i + this.cred_k[i]));
      }
   }
}
