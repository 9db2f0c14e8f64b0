/*
 * Approximates an RBF kernel feature map. It computes the kernel between the input vector and each
 * stored component, then multiplies that row by the normalization matrix into out.d. Components
 * are stored one per column of `components`, and components_norm holds their precomputed squared
 * norms. readParameters reads the normalization matrix and then the components matrix, each as row
 * and column counts followed by row-major values; the norms, kernel code and gamma come after.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class Nystroem extends BaseTransformer {
  private static final long serialVersionUID = 1L;
  private double gamma;
  private short kernel;
  private DenseDoubleArray normalization;
  private DenseDoubleArray components;
  private double[] components_norm;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);
    int numRows = dis.readInt();
    int numCols = dis.readInt();
    normalization = new DenseDoubleArray( numRows, numCols );
    for ( int i=0; i<numRows; i++ ) {
      for ( int j=0; j<numCols; j++ ) {
        normalization.set( i, j, dis.readDouble() );
      }
    }

    numRows = dis.readInt();
    numCols = dis.readInt();
    components = new DenseDoubleArray( numRows, numCols );
    for ( int i=0; i<numRows; i++ ) {
      for ( int j=0; j<numCols; j++ ) {
        components.set( i, j, dis.readDouble() );
      }
    }

    components_norm = VertexHelper.readDoubleArray(dis, -1);
    kernel = dis.readShort();
    gamma = dis.readDouble();
  }

  /**
   * Builds squared distances from ||x-y||² = x·x - 2x·y + y·y, with the cross terms from one
   * product of x with Y. For x=(1,0) and y=(1,0) this gives 1 - 2 + 1 = 0.
   */
  private DoubleArray euclidean_distances(DoubleArray x, DenseDoubleArray Y, boolean squared) {
    DoubleArray distance = new DenseDoubleArray( Y.numCols() );
    double x_norm = x.dot( x );
    x.mult( Y, distance );
    distance.scale( -2.0 );
    
    for ( int i=0; i<distance.size(); i++) {
      // The 0 floor absorbs small negative results from rounding, which would otherwise turn into
      // NaN under sqrt.
      distance.set(i, Math.max( 0.0, distance.get(i)+x_norm+components_norm[i] ));
    }

    if (!squared) {
      for (int i=0; i<distance.size(); i++) {
        distance.set( i, Math.sqrt(distance.get(i)));
      }
    }

    return distance;
  }

  // we don't build the matrices, only one array
  private DoubleArray rbf_kernel(DoubleArray x, DenseDoubleArray Y, double gamma) {
    // A NaN gamma becomes 1/number of features; for example, 4 features give 0.25.
    if (Double.isNaN(gamma)) {
      gamma = 1.0/x.size();
    }
    // The RBF needs squared distances, so the sqrt step is skipped.
    DoubleArray K = euclidean_distances(x, Y, true);
    K.scale( -gamma );
    for ( int i=0; i<K.size(); i++ ) {
      K.set( i, StrictMath.exp(K.get(i)));
    }
    return K;
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) {
    DoubleArray embedding = rbf_kernel( in.d, components, gamma );
    // The kernel row is multiplied by normalization and written directly into out.d.
    embedding.mult( normalization, out.d );
  }
}
