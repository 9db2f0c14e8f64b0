package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.MurmurHash;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Linear model over hashed features: the score is the sum of stored weights times feature values,
 * clamped to the label range and then passed through the link.
 */
public class VW extends BaseEstimator
{
  private static final long serialVersionUID = 1L;
  // hash of the constant feature, the same for all predictions
  private static final int VW_FEATURE_CONSTANT  = 11650396;

  private enum ColumnType {NUMERIC, CATEGORICAL, TEXT};
  private enum LinkFunction {IDENTITY, LOGISTIC};
  private interface SerializableFunction<T, R> extends Function<T, R>, Serializable {}

  int hashBitMask = 0;
  private float minLabel, maxLabel;
  private HashMap<Integer, Float> hashes = new HashMap<>();
  private ColumnType[] columnTypes;
  private SerializableFunction<Float, Float> link;
  // contains seed for each text column, computed on first word of the column name
  private List<Integer> textHashSeeds = new ArrayList<>();
  // contains a hashed column name (as bag-of-words) for each text column
  private List<Float> textColumnNameHashes = new ArrayList<>();

  @Override
  public void readParameters(DRDataInputStream dis) throws Exception
  {
    validatedSerialVersionUID(serialVersionUID, dis);

    int bitPrecision = dis.readInt();
    // Sets the low bitPrecision bits of the mask, e.g. 18 gives 0x3FFFF. With 0 the mask stays 0,
    // so every masked hash maps to bucket 0. With 32 or more, all bits are set.
    for(int i = 0; i < bitPrecision; i++)
      hashBitMask = (hashBitMask << 1) + 1;

    minLabel = dis.readFloat();
    maxLabel = dis.readFloat();

    int nHashes = dis.readInt();
    for(int i = 0; i < nHashes; i++)
      hashes.put(dis.readInt(), dis.readFloat());

    columnTypes = new ColumnType[dis.readInt()];
    for (int i = 0; i < columnTypes.length; i++) {
      // The stream holds ColumnType ordinals; an out-of-range value throws
      // ArrayIndexOutOfBoundsException.
      columnTypes[i] = ColumnType.values()[dis.readInt()];
    }

    String [] columnNames = new String[columnTypes.length];
    for (int i = 0; i < columnNames.length; i++) {
      columnNames[i] = dis.readString();
    }
    // Must come after the mask, the weights and the column types are read, because the column-name
    // weights are looked up here.
    precomputeTextPrerequisites(columnNames);

    // The name is matched case-insensitively; an unknown name throws IllegalArgumentException from
    // valueOf.
    switch (LinkFunction.valueOf(dis.readString().toUpperCase())) {
      case LOGISTIC:
        link = VertexHelper::logistic;
        break;
      case IDENTITY:
        link = a -> a;
        break;
    }
  }

  @Override
  public double predict(BaseDataStructure in)
  {
    float prediction = 0;
    int doubleIndex = 0;
    int stringIndex = 0;
    // Text columns consume in.s and all others consume in.d, each in column order. stringIndex
    // also indexes both text lists, which hold one entry per text column in that same order.
    for(int i=0;i<columnTypes.length;i++) {
      ColumnType columnType = columnTypes[i];
      if (columnType == ColumnType.TEXT) {
        String stringValue = in.s[stringIndex];
        // add column name, which is usually awarded by VW, because it doesn't split column names, only the prediction data
        prediction += textColumnNameHashes.get(stringIndex);
        // add weight for all words
        prediction += processTextColumn(stringValue, textHashSeeds.get(stringIndex));
        stringIndex++;
      } else {
        double doubleInput = in.d.get(doubleIndex++);
        int hash;
        float featureValue;
        switch (columnType) {
          case NUMERIC:
            // Numeric features use the column index itself as the hash, without masking.
            hash = i;
            // For example 1234567.0 becomes 1234570 and 0.1234567 becomes 0.123457. NaN or
            // infinite input throws NumberFormatException from BigDecimal.
            featureValue = roundToSignificantDigits(doubleInput, 6);
            break;
          case CATEGORICAL:
            // The cast truncates toward zero, so column 3 with value 7.9 gives "3_7".
            String column = String.format("%d_%d", i, (int) doubleInput); //add column index to value so that the same values in different columns will be treated differently
            hash = MurmurHash.murmurhash3_x86_32(column, 0, column.length(), 0);
            hash &= hashBitMask;
            featureValue = 1; // for categorical columns constant value is multiplied
            break;
          default:
            throw new IllegalArgumentException();
          }
          // A hash without a stored weight adds nothing.
          float weight = hashes.getOrDefault(hash,0.0f);
          prediction += weight * featureValue;
        }
      }
    // the constant
    prediction += hashes.getOrDefault(VW_FEATURE_CONSTANT & this.hashBitMask, 0.0f);
    // Clamping applies to the raw score, before the link.
    prediction = Math.max(prediction, this.minLabel);
    prediction = Math.min(prediction, this.maxLabel);
    prediction = this.link.apply(prediction);
    return roundToDecimalPlaces(prediction, 6);
  }

  /**
   * Text is split on single spaces, so repeated or leading spaces yield empty words, which are
   * hashed like any other word. Empty text adds 0.
   */
  private float processTextColumn(String text, int textHashSeed) {
    float prediction = 0;
    if (text.isEmpty()) return prediction;
    String[] words = text.split(" ");
    for (String word : words) {
      int wordAsInt = tryParsePositiveInteger(word);
      int hash;
      if (wordAsInt == -1) {
        hash = MurmurHash.murmurhash3_x86_32(word, 0, word.length(), textHashSeed);
      } else {
        // Digit-only words are not hashed but offset from the seed, e.g. "42" gives seed + 42
        // before masking.
        hash = textHashSeed + wordAsInt;
      }
      hash &= this.hashBitMask;
      prediction += hashes.getOrDefault(hash, 0.0f);
    }
    return prediction;
  }

  /**
   * Rounds input value to given number of significant digits by first converting it to BigDecimal and then back to float.
   * @param input the value to round
   * @param digits the number of significant digits
   * @return rounded number
   */
  private static float roundToSignificantDigits(double input, int digits) {
    BigDecimal bd = new BigDecimal(input);
    int newScale = digits - bd.precision() + bd.scale();
    return bd.setScale(newScale, RoundingMode.HALF_EVEN).floatValue();
  }


  private static double roundToDecimalPlaces(double input, int decimals) {
    return new BigDecimal(input).setScale(decimals, RoundingMode.HALF_EVEN).doubleValue();
  }

  /**
   * Tries to parse positive Integer. The string can consist of digits only. Otherwise it will return -1.
   * @param str the string to parse
   * @return the parsed value or -1
   */
  private static int tryParsePositiveInteger(final String str) {
    if(str.isEmpty()) {
      return -1;
    }
    int ret = 0;
    for(char c : str.toCharArray()) {
      if(c < '0' || c > '9') {
        return -1;
      }
      ret = ret * 10 + (c - '0');
    }
    return ret;
  }

  /**
   * Precomputes hash-related prerequisites, based on the column names used for training.
   * @param columnNames  the names of all columns
   */
  private void precomputeTextPrerequisites(String[] columnNames) {
    // Entries are appended in column order, which is the order predict walks the text columns.
    for (int i = 0; i < columnTypes.length; i++) {
      if (columnTypes[i] == ColumnType.TEXT) {
        String[] nameWords = columnNames[i].split(" ");
        String nameFirstWord = nameWords[0];
        // The first word of the name seeds every word hash of the column. The remaining words are
        // scored like text, e.g. "a b c" seeds with "a" and adds the weights of "b" and "c". A
        // one-word name adds 0.
        int seed = MurmurHash.murmurhash3_x86_32(nameFirstWord, 0, nameFirstWord.length(), 0);
        textHashSeeds.add(seed);

        String nameRestWords = Arrays.stream(nameWords)
            .skip(1)
            .collect(Collectors.joining(" "));
        textColumnNameHashes.add(processTextColumn(nameRestWords, seed));
      }
    }
  }
}
