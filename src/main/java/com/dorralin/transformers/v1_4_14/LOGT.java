/*
 * Reads three settings in a fixed order, then rewrites each input element into the same output
 * index, independently of its neighbours.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

/**
 * Signed log1p: sign(x) * log(1 + |x|), divided by log(base) unless natural. With base 10, x = -99
 * gives -2. Zero maps to 0.
 */
public class LOGT extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private boolean isNatural;
  private int base;
  private boolean round;

  @Override
  public void readParameters( DRDataInputStream dis ) throws Exception {
    validatedSerialVersionUID( serialVersionUID, dis );
    // The base is read even when isNatural is set, which keeps the stream aligned, but it is then
    // unused.
    isNatural   = dis.readBoolean();
    base        = dis.readInt();
    round       = dis.readBoolean();
  }

  @Override
  public void transform( BaseDataStructure in, BaseDataStructure out ) throws Exception {
    // The loop follows the input size, so the output must hold at least as many elements.
    for ( int i=0; i<in.d.size(); i++ ) {
      double value = in.d.get(i);
      // Splitting off the sign keeps the log argument at 1 or more. A NaN input gives a NaN sign
      // and stays NaN.
      double sign           = Math.signum( value );
      double magnitude      = Math.abs( value );
      double transformed    = Math.log1p( magnitude );
      if ( !isNatural ) {
        transformed /= Math.log( base ) ;
      }
      transformed *= sign;
      if ( round ) {
        // Math.round rounds halves upward, so -0.5 becomes 0 and 2.5 becomes 3.
        transformed = Math.round(transformed);
      }
      out.d.set( i, transformed );
    }
  }
}
