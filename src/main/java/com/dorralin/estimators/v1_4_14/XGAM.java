package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

// XGAM vertex.
// Some public methods read model parameters, apply binning
// and predict
public class XGAM extends BaseEstimator {
  private static final long serialVersionUID = 1L;
  // Columns which are not selected to bin or to be splitted into two-factor interactions
  private int [] unselected_cols;
  // Selected columns
  private int [] col_idx;
  // Indices of Binning: 0 --> Binary, 2 --> quantile binning
  private short [] type_idx;
  // Boundaries of bins for selected columns
  private double [][] bin_boundaries;
  // Number of top two-factor interactions
  private int numberOfTopPairs;
  // First column and second column index of each top two-factor interaction pair
  private int [][] topPair;
  // Unique variable index among all unique variables which are used in two-factor interactions
  private int [] topPairIndex;
  // Types of unique variables which are used in two-factor interactions
  private int [] topPairType;
  // Binning type of unique variables which can be applied for
  // binning of columns (used in binning)
  private int [] topPairBinType;
  // For each unique variable, indices of columns which are binary-encoded
  private int [][] topPairCatMap;
  // Boundaries for each unique variable which are used in interaction term calculation
  private double [][] bin_pair_boundaries;
  // Linear model at the first step without two-factor interaction terms
  private LinearGAM linearOne;
  // Linear model at the second step with two-factor interaction terms
  private LinearGAM linearTwo;
  // Intercept
  private double intercept;
  // Type of loss function
  private short loss;

  // Function to instantiate primary parameters
  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);

    // Parameters are read in a fixed stream order; reordering any read misaligns everything after
    // it.
    unselected_cols = VertexHelper.readIntArray(dis, -1);
    col_idx = VertexHelper.readIntArray(dis, -1);
    type_idx = VertexHelper.readShortArray(dis, -1);

    bin_boundaries = new double[dis.readInt()][];
    for (int i = 0; i < bin_boundaries.length; i++) {
      bin_boundaries[i] =  VertexHelper.readDoubleArray(dis,-1);
    }

    numberOfTopPairs = dis.readInt();
    topPair = new int[2][];
    // topPair[0][i] and topPair[1][i] are the two members of pair i, given as indices into the
    // per-variable arrays below.
    topPair[0] = VertexHelper.readIntArray(dis, numberOfTopPairs);
    topPair[1] = VertexHelper.readIntArray(dis, numberOfTopPairs);

    int numberOfUniques = dis.readInt();
    topPairIndex = VertexHelper.readIntArray(dis, numberOfUniques);
    topPairType = VertexHelper.readIntArray(dis, numberOfUniques);
    topPairBinType = VertexHelper.readIntArray(dis, numberOfUniques);

    topPairCatMap = new int[numberOfUniques][];
    bin_pair_boundaries = new double[numberOfUniques][];
    // All category maps come before all pair boundaries in the stream, so these two loops cannot
    // be merged.
    for (int i = 0; i < numberOfUniques; i++) {
      topPairCatMap[i] = VertexHelper.readIntArray(dis, -1);
    }
    for (int i = 0; i < numberOfUniques; i++) {
      bin_pair_boundaries[i] = VertexHelper.readDoubleArray(dis,-1);
    }

    // Without a first-stage model only an intercept and a loss code are stored, and predict
    // returns a constant.
    if (dis.readBoolean()) {
      linearOne = new LinearGAM(); linearOne.readParameters(dis);
    } else {
      linearOne = null;
      intercept = dis.readDouble(); loss = dis.readShort();
    }

    // linearTwo exists only when there are pairs; callers check numberOfTopPairs before using it.
    if(numberOfTopPairs > 0) {
      linearTwo = new LinearGAM(); linearTwo.readParameters(dis);
    } else {
      linearTwo = null;
    }
  }

  // Function to apply binning using primary parameters
  private void applyBinning(BaseDataStructure in, BaseDataStructure out) {
    // Output layout: a type-0 column takes one slot (1 when positive, else 0). A type-2 column
    // takes boundaries.length + 1 one-hot slots. Other types take none. The unselected columns
    // follow, copied unchanged.
    int out_idx = 0;
    int bin_idx = 0;

    for (int i = 0; i < type_idx.length; i++) {
      switch (type_idx[i]) {
        case 0:
          out.d.set(out_idx++,in.d.get(col_idx[i]) > 0 ? 1.0 : 0.0);
          break;
        case 2:
          int idx = 0;
          double v = in.d.get(col_idx[i]);
          // bin_boundaries holds one array per type-2 column only, consumed in order.
          double[] boundaries = bin_boundaries[bin_idx++];
          for (; idx < boundaries.length; idx++) {
            // Boundaries are inclusive upper limits: with {1, 5}, v = 1 goes to bin 0, v = 3 to
            // bin 1 and v = 9 to the last bin, 2.
            if (v <= boundaries[idx]) {
              break;
            }
          }
          out.d.set(out_idx+idx,1.0);
          out_idx += boundaries.length + 1;

          break;
      }
    }

    for (int i = 0; i < unselected_cols.length; i++) {
      out.d.set(out_idx++,in.d.get(unselected_cols[i]));
    }
  }

  // Function to calculate two-factor interaction terms using binned input columns and top two-factor pairs
  private void applyInteractions(BaseDataStructure in, BaseDataStructure out) {
    // Each pair owns a block of b[0] * b[1] slots, laid out one after another in pair order.
    int current_idx = 0;
    double [] value = new double[2];
    int [] b = new int[2];
    int [] out_idx = new int[2];
    for (int i = 0; i < numberOfTopPairs; i++) {
      for (int l=0; l<2; l++) {
        int k = topPair[l][i];

        if (topPairType[k] == 2) { // For encoded categorical
          int idx = 0;
          int[] c_cols = topPairCatMap[k];
          // A single indicator column is treated as two levels: index 0 when it equals 1.0,
          // otherwise 1.
          if (c_cols.length == 1) {
            b[l] = 2;
            if (in.d.get(c_cols[0]) != 1.0) {
              idx = 1;
            }
            value[l] = 1;
          } else {
            b[l] = c_cols.length;
            value[l] = 0.0;
            // The first column equal to 1.0 gives the level; if none matches, value stays 0 and
            // nothing is written.
            for (; idx < c_cols.length; idx++) {
              if (in.d.get(c_cols[idx]) == 1.0) {
                value[l] = 1.0;
                break;
              }
            }
          }
          out_idx[l] = idx;
        } else if (topPairType[k] == 1) { // For ordinal categorical
          // An ordinal variable takes one slot and carries its raw value as the term.
          out_idx[l] = 0;
          value[l] = in.d.get(topPairIndex[k]);
          b[l] = 1;
        } else {
          double v = in.d.get(topPairIndex[k]);
          int idx = 0;
          switch (topPairBinType[k]) {
            case 0:
              value[l] = 1.0;
              b[l] = 2;
              out_idx[l] = v > 0 ? 1 : 0;
              break;
            case 2:
              double[] boundaries = bin_pair_boundaries[k];
              b[l] = boundaries.length + 1;
              for (; idx < boundaries.length; idx++) {
                if (v <= boundaries[idx]) {
                  break;
                }
              }
              out_idx[l] = idx;
              value[l] = 1.0;
              break;
            // An unknown bin type yields an empty block, so the pair adds no slots.
            default:
              b[l] = 0;
              value[l] = 0.0;
              out_idx[l] = 0;
              break;
          }
        }
      }
      // Row-major cell in the pair's grid: with b = {3, 2} and levels 2 and 1, the cell is 2 * 2 +
      // 1 = 5 of 6.
      int out_x = b[1] * out_idx[0] + out_idx[1];
      // Zero products are not written, so the sparse output keeps only nonzero terms.
      if ((value[0] * value[1] != 0.0) && (b[0] * b[1] != 0)){
        out.d.set(out_x+current_idx, value[0]*value[1]);
      }
      current_idx = current_idx + b[0]*b[1];
    }
  }

  // Function to predict probabilities/labels for classification tasks
  @Override
  public double predict(BaseDataStructure in) throws Exception {
    if (linearOne == null) {
      double x = intercept;
      if (in.offset!=0) {
        x += in.offset;
      }
      switch (loss) {
        // Loss code 1 returns the raw score, 2 its logistic, and any other code its exponential.
        case 1: return x;
        case 2: return VertexHelper.logistic(x);
        default: return StrictMath.exp(x);
      }
    } else {
      double pred;
      BaseDataStructure xPredict = new BaseDataStructure();
      xPredict.d = new SparseDoubleArray(linearOne.get_input_size());
      xPredict.offset = in.offset;
      applyBinning(in, xPredict);
      if (numberOfTopPairs > 0) {
        if (linearTwo.get_input_size() > 0) {
          BaseDataStructure xInteractions = new BaseDataStructure();
          xInteractions.d = new SparseDoubleArray(linearTwo.get_input_size());
          applyInteractions(in, xInteractions);
          // The first stage's margin becomes the second stage's offset, so the interaction model
          // predicts on top of it.
          xInteractions.offset = linearOne.predict_margin(xPredict);
          pred = linearTwo.predict(xInteractions);
        } else {
          applyInteractions(in, xPredict);
          pred = linearOne.predict(xPredict);
        }
      } else {
        pred = linearOne.predict(xPredict);
      }

      return pred;
    }
  }

  // Function to predict linear term only
  @Override
  public double predict_margin(BaseDataStructure in) throws Exception {
    if (linearOne == null) {
      // Unlike predict, in.offset is not added here.
      return intercept;
    } else {
      BaseDataStructure xPredict = new BaseDataStructure();
      xPredict.d = new SparseDoubleArray(linearOne.get_input_size());
      applyBinning(in, xPredict);

      double pred;
      // When the second model has no inputs, only the first model's margin is returned, without
      // interaction terms.
      if (numberOfTopPairs > 0 && linearTwo.get_input_size() > 0) {
        BaseDataStructure xInteractions = new BaseDataStructure();
        xInteractions.d = new SparseDoubleArray(linearTwo.get_input_size());
        applyInteractions(in, xInteractions);
        xInteractions.offset = linearOne.predict_margin(xPredict);
        pred = linearTwo.predict_margin(xInteractions);
      } else {
        pred = linearOne.predict_margin(xPredict);
      }
      return pred;
    }
  }
}
