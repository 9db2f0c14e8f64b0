package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;
import com.dorralin.transformers.v1_4_14.OOH;

// XGAM vertex.
// Some public methods read model parameters, apply binning
// and predict
public class XGAM2 extends BaseEstimator {
  private static final long serialVersionUID = 1L;
  // ordinal categorical Columns which will be one-hot encoded
  private int [] ordcat_cols;
  // Columns selected for binning and two-factor interaction terms are calculated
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
  // the One-Hot-Estimator
  private OOH OneHot;
  // Intercept
  private double intercept;
  // Type of loss function
  private short loss;
  // Output size of OneHot-Estimator
  private int OneHot_output_size;

  // Function to instantiate primary parameters
  @Override
  public void readParameters(DRDataInputStream dis) throws Exception {
    validatedSerialVersionUID(serialVersionUID, dis);

    // The values in these in.d columns are rounded and passed to the one-hot encoder as strings.
    ordcat_cols = VertexHelper.readIntArray(dis, -1);
    col_idx = VertexHelper.readIntArray(dis, -1);
    type_idx = VertexHelper.readShortArray(dis, -1);

    bin_boundaries = new double[dis.readInt()][];
    for (int i = 0; i < bin_boundaries.length; i++) {
      bin_boundaries[i] =  VertexHelper.readDoubleArray(dis,-1);
    }

    numberOfTopPairs = dis.readInt();
    topPair = new int[2][];
    topPair[0] = VertexHelper.readIntArray(dis, numberOfTopPairs);
    topPair[1] = VertexHelper.readIntArray(dis, numberOfTopPairs);

    int numberOfUniques = dis.readInt();
    topPairIndex = VertexHelper.readIntArray(dis, numberOfUniques);
    topPairType = VertexHelper.readIntArray(dis, numberOfUniques);
    topPairBinType = VertexHelper.readIntArray(dis, numberOfUniques);

    topPairCatMap = new int[numberOfUniques][];
    bin_pair_boundaries = new double[numberOfUniques][];
    for (int i = 0; i < numberOfUniques; i++) {
      topPairCatMap[i] = VertexHelper.readIntArray(dis, -1);
    }
    for (int i = 0; i < numberOfUniques; i++) {
      bin_pair_boundaries[i] = VertexHelper.readDoubleArray(dis,-1);
    }

    if (dis.readBoolean()) {
      linearOne = new LinearGAM(); linearOne.readParameters(dis);
    } else {
      linearOne = null;
      intercept = dis.readDouble(); loss = dis.readShort();
    }

    if(numberOfTopPairs > 0) {
      linearTwo = new LinearGAM(); linearTwo.readParameters(dis);
    } else {
      linearTwo = null;
    }

    // The encoder's parameters follow only when its output size is positive; otherwise OneHot
    // stays null and is never used.
    OneHot_output_size = dis.readInt();
    if (OneHot_output_size > 0) {
      OneHot = new OOH();
      OneHot.readParameters(dis);
    }
  }

  // Function to apply binning and One-Hot-Encoding using primary and OOH parameters
  private void applyBinning(BaseDataStructure in, BaseDataStructure out) {
    // Layout: a type-0 column takes one slot, set to 1 only when positive. A type-2 column takes
    // boundaries.length + 1 one-hot slots. The encoded ordinal columns follow.
    int out_idx = 0;
    int bin_idx = 0;

    for (int i = 0; i < type_idx.length; i++) {
      switch (type_idx[i]) {
        case 0:
          double value = in.d.get(col_idx[i]);
          if(value>0){
            // A non-positive value leaves its slot unset instead of writing 0.
            out.d.set(out_idx++,1);
          }else{
            out_idx++;
          }
          break;
        case 2:
          int idx = 0;
          double v = in.d.get(col_idx[i]);
          double[] boundaries = bin_boundaries[bin_idx++];
          for (; idx < boundaries.length; idx++) {
            // Inclusive upper limits: with {1, 5}, v = 1 falls in bin 0, v = 3 in bin 1 and v = 9
            // in bin 2.
            if (v <= boundaries[idx]) {
              break;
            }
          }
          out.d.set(out_idx+idx,1);
          out_idx += boundaries.length + 1;
          break;
      }
    }

    if (OneHot_output_size > 0) {
      BaseDataStructure xOrdcat = new BaseDataStructure();
      xOrdcat.s = new String[ordcat_cols.length];
      int ordcat_idx = 0;
      for (int i=0; i<ordcat_cols.length; i++) {
        // Math.round returns a long, so 3.0 becomes "3" and 2.5 becomes "3". Halves round up, so
        // -2.5 gives "-2". The strings must match the encoder's categories.
        xOrdcat.s[ordcat_idx++] = String.valueOf(Math.round(in.d.get(ordcat_cols[i])));
      }

      BaseDataStructure xOnehotMatrix = new BaseDataStructure();
      xOnehotMatrix.d = new SparseDoubleArray(OneHot_output_size);
      OneHot.transform(xOrdcat, xOnehotMatrix);

      SparseDoubleArray onehotMatrix = (SparseDoubleArray)xOnehotMatrix.d;
      // Only the columns listed by getColIndices are copied, each shifted by out_idx so the
      // encoded block starts right after the binned features.
      int[] nonZeroCols = onehotMatrix.getColIndices();

      for (int i = 0; i < nonZeroCols.length; i++) {
        int col = nonZeroCols[i];
        out.d.set(out_idx+col, onehotMatrix.get(col));
      }
    }

  }

  // Function to calculate two-factor interaction terms using binned and One-Hot-Encoded input columns and top two-factor pairs
  private void applyInteractions(BaseDataStructure in, BaseDataStructure x, BaseDataStructure out) {
    // Each pair owns a block of b[0] * b[1] slots, in pair order. Categorical indicators are read
    // from the binned output x, and other values from the raw input in.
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
          // A single indicator column counts as two levels: index 0 when it equals 1.0, else 1.
          if (c_cols.length == 1) {
            b[l] = 2;
            if (x.d.get(c_cols[0]) != 1.0) {
              idx = 1;
            }
            value[l] = 1;
          } else {
            b[l] = c_cols.length;
            value[l] = 0.0;
            // The first indicator equal to 1.0 gives the level; if none does, value stays 0 and
            // nothing is written.
            for (; idx < c_cols.length; idx++) {
              if (x.d.get(c_cols[idx]) == 1.0) {
                value[l] = 1.0;
                break;
              }
            }
          }
          out_idx[l] = idx;
        } else {
          // Every variable that is not encoded categorical is binned here; there is no ordinal
          // branch.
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
            // An unknown bin type gives an empty block, so the pair takes no slots.
            default:
              b[l] = 0;
              value[l] = 0.0;
              out_idx[l] = 0;
              break;
          }
        }
      }
      // Row-major cell: with b = {3, 2} and levels 2 and 1, the cell is 2 * 2 + 1 = 5 of 6.
      int out_x = b[1] * out_idx[0] + out_idx[1];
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
      // When the second model has no inputs, interactions are skipped and the first model predicts
      // alone.
      if (numberOfTopPairs > 0 && linearTwo.get_input_size() > 0) {
        BaseDataStructure xInteractions = new BaseDataStructure();
        xInteractions.d = new SparseDoubleArray(linearTwo.get_input_size());
        // xPredict is passed so that indicator lookups see the one-hot columns written by
        // applyBinning.
        applyInteractions(in, xPredict, xInteractions);
        // The first stage's margin becomes the second stage's offset.
        xInteractions.offset = linearOne.predict_margin(xPredict);
        pred = linearTwo.predict(xInteractions);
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
      if (numberOfTopPairs > 0 && linearTwo.get_input_size() > 0) {
        BaseDataStructure xInteractions = new BaseDataStructure();
        xInteractions.d = new SparseDoubleArray(linearTwo.get_input_size());
        applyInteractions(in, xPredict, xInteractions);
        xInteractions.offset = linearOne.predict_margin(xPredict);
        pred = linearTwo.predict_margin(xInteractions);
      } else {
        pred = linearOne.predict_margin(xPredict);
      }
      return pred;
    }
  }
}
