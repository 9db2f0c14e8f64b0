/*
 * Turns a feature vector into its Euclidean distance to each of the n_clusters centres. The
 * distances can then be turned into RBF similarities, and entries below distance_cutoff can be
 * zeroed. readParameters reads the centres row by row, with one column count shared by every
 * centre. transform copies the finished vector into out.d.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class KMeans extends BaseTransformer {

  private static final long serialVersionUID = 1L;

  protected boolean is_single_precision;
  protected int n_clusters;
  protected DenseDoubleArray[] cluster_centers = null;
  private boolean enable_rbf;
  private double gamma;
  private double distance_cutoff;


  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);

    is_single_precision = dis.readBoolean();
    n_clusters = dis.readInt();
    cluster_centers = new DenseDoubleArray[n_clusters];
    int columns = dis.readInt();
    for ( int i=0; i<n_clusters; i++ ) {
      cluster_centers[i] = new DenseDoubleArray( columns );
      for (int j = 0; j < columns; j++) {
        cluster_centers[i].set(j, dis.readDouble());
      }
    }

    enable_rbf = dis.readBoolean();
    // gamma is present in the stream only when RBF is enabled; otherwise it keeps its default 0.
    if (enable_rbf) {
      gamma = dis.readDouble();
    }
    distance_cutoff = dis.readDouble();
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception{
    DoubleArray transformed = transform( in.d );
    out.d.set( transformed );
  }
  
  private DoubleArray transform( DoubleArray in ) throws Exception {
    // Distances are requested unsquared, and applyRbfKernel squares them itself.
    DoubleArray out = getClusterDistances( in, false );
    if ( enable_rbf ) {
      applyRbfKernel( out, gamma );
    }
    // The cutoff runs after the RBF step, so with RBF enabled it compares kernel values, not
    // distances.
    if ( distance_cutoff > 0.0 ) {
      zeroIfSmaller( out, distance_cutoff );
    }
    return out;  
  }

  /**
   * squared selects squared or plain distance; distances use single precision when
   * is_single_precision is set.
   */
  protected DenseDoubleArray getClusterDistances( DoubleArray in, boolean squared ) {
    DenseDoubleArray out = new DenseDoubleArray( n_clusters );
    for (int i = 0; i < n_clusters; i++) {
      out.set(i, VertexHelper.euclideanDistance(in, cluster_centers[i], is_single_precision, squared));
    }
    return out;
  }

  private void applyRbfKernel(DoubleArray vector, double gamma) {
    // Squaring and negating each entry makes it exp(-gamma*d^2). For example, d=2 and gamma=0.5
    // give exp(-2), about 0.135.
    vector.product( vector );
    vector.scale( -gamma );

    for ( int i=0; i<vector.size(); i++) {
      vector.set(i, StrictMath.exp(vector.get(i)));
    }
  }

  /**
   * The comparison is strict, so a value equal to the threshold is kept.
   */
  private void zeroIfSmaller(DoubleArray vector, double threshold) {
    for ( int i=0; i<vector.size(); i++ ) {
      if (vector.get(i) < threshold) {
        vector.set( i, 0.0 );
      }
    }
  }
}
