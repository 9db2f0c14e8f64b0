/*
 * Reduces each selected WKT geometry string to its centroid coordinates using JTS. readParameters
 * reads a count and then that many string column indexes. transform writes x then y for each
 * column into consecutive pairs of out.d.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;

public class GEO extends BaseTransformer {

  private static final long serialVersionUID = 1L;
  private int[] geoFeatureIndexes;

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    super.validatedSerialVersionUID(serialVersionUID, dis);
    int size = dis.readInt();
    this.geoFeatureIndexes = new int[size];
    for (int index = 0; index < size; index++) {
      this.geoFeatureIndexes[index] = dis.readInt();
    }
  }

  @Override
  public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
    WKTReader wktReader = new WKTReader();
    int colIndex = 0;
    for (int geoFeatureIndex : this.geoFeatureIndexes) {
      // Null or empty strings leave both coordinates NaN but still fill their two slots, so later
      // columns keep their positions.
      double x = Double.NaN;
      double y = Double.NaN;
      String wktString = in.s[geoFeatureIndex];
      if (wktString != null && !wktString.isEmpty()) {
        // A malformed string makes WKTReader throw a ParseException out of transform. Example:
        // "LINESTRING (0 0, 2 2)" gives centroid (1, 1), written at 2k and 2k+1 for the k-th
        // column.
        Point centroid = wktReader.read(wktString).getCentroid();
        x = centroid.getX();
        y = centroid.getY();
      }
      out.d.set(colIndex, x);
      out.d.set(colIndex + 1, y);
      colIndex += 2;
    }
  }
}
