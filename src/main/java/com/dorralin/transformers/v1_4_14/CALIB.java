/*
 * Maps each input value through a link function chosen by a stored code and can append powers of
 * the results, using either float or double arithmetic. readParameters must run first. It reads
 * the precision flag, the link code and the polynomial degree, in that order. transform then fills
 * positions 0..n-1 of out.d with the linked values, where n is the input size. Depending on the
 * degree, it writes the squares, cubes and fourth powers of those linked values in consecutive
 * blocks of n after them.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class CALIB extends BaseTransformer {
   private static final long serialVersionUID = 1L;

   private short link;
   private short poly_dg;
   /**
    * Clamp bound that keeps logs and reciprocals finite. Inputs at or below it are raised to it,
    * and for the logit link the upper side is held at 1 - EPS.
    */
   private static final double EPS = 1e-12;
   private boolean single_precision;

   @Override
   public void readParameters(DRDataInputStream dis) throws Exception {
      validatedSerialVersionUID(serialVersionUID, dis);
      // The read order must match the stream layout: precision flag, then link code, then degree.
      this.single_precision = dis.readBoolean();
      this.link = dis.readShort();
      this.poly_dg = dis.readShort();
   }

   public void transform(BaseDataStructure in, BaseDataStructure out) {
      if (single_precision) {
          // Link code 1 gives log(x/(1-x)), 2 gives log x, 3 gives 1/x and 4 gives 1/x squared.
          // Any other code copies the input unchanged. Example for code 1: x = 0.75 gives log 0.75
          // - log 0.25 = log 3, about 1.0986.
          switch (link) {
          case 1:
              for (int i = 0; i < in.d.size(); i++) {
                  float x = (float) in.d.get(i);
                  x = (float) Math.min(Math.max(x, EPS), 1.0 - EPS);
                  out.d.set(i, (float) Math.log(x) - (float) Math.log(1.0F - x));
              }
              break;
          case 2:
              for (int i = 0; i < in.d.size(); i++) {
                  float x = (float) in.d.get(i);
                  out.d.set(i, (float) Math.log((float) Math.max(x, EPS)));
              }
              break;
          case 3:
              for (int i = 0; i < in.d.size(); i++) {
                  float x = (float) in.d.get(i);
                  out.d.set(i, 1.0F / (float) Math.max(x, EPS));
              }
              break;
          case 4:
              for (int i = 0; i < in.d.size(); i++) {
                  float x = (float) in.d.get(i);
                  out.d.set(i, 1.0F / (float) Math.pow((float) Math.max(x, EPS), 2.0));
              }
              break;
          default:
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(i, (float) in.d.get(i));
              }
              break;
          }

          // poly 2/3/4
          if (this.poly_dg > 1) {
              int start = in.d.size();
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, (float) Math.pow(out.d.get(i), 2.0));
              }
          }
          // The degree checks are cumulative, so a degree of 4 or more writes all three extra
          // blocks.
          if (this.poly_dg > 2) {
              int start = in.d.size() * 2;
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, (float) Math.pow(out.d.get(i), 3.0));
              }
          }
          if (this.poly_dg > 3) {
              int start = in.d.size() * 3;
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, (float) Math.pow(out.d.get(i), 4.0));
              }
          }
      } else {
          // The double branch follows the same links and power layout as the float branch, without
          // rounding through float.
          switch (link) {
          case 1:
              for (int i = 0; i < in.d.size(); i++) {
                  double x = in.d.get(i);
                  x = Math.min(Math.max(x, EPS), 1.0 - EPS);
                  out.d.set(i, Math.log(x) - Math.log(1.0 - x));
              }
              break;
          case 2:
              for (int i = 0; i < in.d.size(); i++) {
                  double x = in.d.get(i);
                  out.d.set(i, Math.log(Math.max(x, EPS)));
              }
              break;
          case 3:
              for (int i = 0; i < in.d.size(); i++) {
                  double x = in.d.get(i);
                  out.d.set(i, 1.0 / Math.max(x, EPS));
              }
              break;
          case 4:
              for (int i = 0; i < in.d.size(); i++) {
                  double x = in.d.get(i);
                  out.d.set(i, 1.0 / Math.pow(Math.max(x, EPS), 2.0));
              }
              break;
          default:
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(i, in.d.get(i));
              }
              break;
          }

          // poly 2/3/4
          if (this.poly_dg > 1) {
              int start = in.d.size();
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, Math.pow(out.d.get(i), 2.0));
              }
          }
          if (this.poly_dg > 2) {
              int start = in.d.size() * 2;
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, Math.pow(out.d.get(i), 3.0));
              }
          }
          if (this.poly_dg > 3) {
              int start = in.d.size() * 3;
              for (int i = 0; i < in.d.size(); i++) {
                  out.d.set(start + i, Math.pow(out.d.get(i), 4.0));
              }
          }
      }
   }
}
