/*
 * Applies the link function selected by `link` to each element and multiplies the result by the
 * element's entry in mult. Codes 1, 2 and 3 are logit, log and log1p. When link and scale are both
 * 0 the input is copied unchanged; with link 0 and any other scale, each element is only
 * multiplied.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class LINK extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private short link;
  private short scale;
  private double eps;
  private double[] mult;

  @Override
  public void readParameters( DRDataInputStream dis ) throws Exception {
    validatedSerialVersionUID( serialVersionUID, dis );
    link = dis.readShort();
    scale = dis.readShort();
    eps = dis.readDouble();
    mult = VertexHelper.readDoubleArray( dis, -1 );
  }

  @Override
  public void transform( BaseDataStructure in, BaseDataStructure out ) {
    if ( link == 0 && scale == 0 ) {
      out.d.set( in.d );
    } else {
      for ( int i=0; i<in.d.size(); i++ ) {
        double v = in.d.get(i);
        if ( link == 0 ) {
          out.d.set( i, mult[i]*v );
        } else {
          // Raising values below eps to eps keeps log and logit away from zero and negative
          // arguments.
          if ( v < eps ) {
            v = eps;
          }
          // A link code other than 1, 2 or 3 writes nothing for that index.
          switch( link ) {
            case 1: // logit
              // logit is also capped at 1-eps, which keeps its argument inside (0,1).
              if ( v > 1-eps ) {
                v = 1-eps;
              }
              out.d.set( i, mult[i]*VertexHelper.logit( v ));
              break;
            case 2: // log
              out.d.set( i, mult[i]*Math.log( v ));
              break;
            case 3: // log1p
              out.d.set( i, mult[i]*Math.log( v+1 ));
              break;
          }
        }
      }
    }
  }
}
