/*
 * One-hot encodes categorical features from an input structure into the output's numeric data.
 * readParameters must run first, because it fills the feature indexes, names, types, level lookup
 * map and separator that transform depends on. transform turns each selected input value into a
 * level string and builds a key from feature name, separator and level. It then sets the matching
 * output position to 1.
 */
package com.dorralin.transformers.dr660e28b101543af970db0204;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.StrIntHashMap;
import com.dorralin.common.v1_4_14.VertexHelper;

public class PDM3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;
    private int[] feature_idx;
    private String[] feature_names;
    private FeatureType[] feature_types;
    private StrIntHashMap lookup; // map: feature name + separator + level -> index in out.d

    private String separator;

    /**
     * @param dis data input stream from which will be read all transform data
     * @throws Exception
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // Fields are read in a fixed order that must match the stream: index array, then
        // count-prefixed names, then count-prefixed type names, then count-prefixed key/index
        // pairs, then the separator.
        validatedSerialVersionUID(serialVersionUID, dis);
        int maplen = 0;

        feature_idx = VertexHelper.readIntArray(dis, -1);
        int size = dis.readInt();
        feature_names = new String[size];
        int i;
        for(i = 0; i < size; i++) {
            feature_names[i] = dis.readString();
        }
        size = dis.readInt();
        feature_types = new FeatureType[size];
        for(i = 0; i < size; i++) {
            feature_types[i] = FeatureType.getEnum(dis.readString());
        }
        lookup = new StrIntHashMap();
        maplen = dis.readInt();
        for(i = 0; i < maplen; i++) {
            String key = dis.readString();
            lookup.put(key, dis.readInt());
        }
        separator = dis.readString();
    }

    /**
     * @param in  - input {@link BaseDataStructure} from which values will be transform into data
     * @param out - output {@link BaseDataStructure} whose numeric data receives the one-hot encoding
     */
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        int in_idx = 0;
        int out_idx = 0;
        // Zeroing first leaves every position not set by this call at 0, since the loop only
        // writes ones.
        out.d.zero();
        // When numeric data has at least one column, it is used instead of the string array for
        // every feature.
        boolean numericInput = (in.d != null && in.d.numCols() > 0);

        for(int i = 0; i < feature_idx.length; i++) {
            in_idx = feature_idx[i];
            // return level as string
            String level = getLevel(in, in_idx, i, numericInput);
            // Empty levels are looked up as "nan", so a blank value hits the same key as a "nan"
            // level.
            if(level.equals("")) {
                level = "nan";
            }
            // E.g. with separator "_", feature "color" and level "red", the key is "color_red"; -1
            // means the key is absent.
            out_idx = VertexHelper.lookUpStrIntHashMap(lookup, feature_names[i] + separator + level, -1);
            if(out_idx != -1) {
                out.d.set(out_idx, 1);
            } else {
                // fallback to small_count lookup if available, else ignore
                out_idx = VertexHelper.lookUpStrIntHashMap(lookup, feature_names[i] + separator + "small_count", -1);
                if(out_idx != -1) {
                    out.d.set(out_idx, 1);
                }
            }
        }
    }

    private String getLevel(BaseDataStructure in, int index, int feature, boolean isNumeric) {
        if (isNumeric) {
            double value = in.d.get(index);
            // Types are used only when there is one per feature name; otherwise the value is cast
            // to int, so 3.7 becomes "3". With types, INT and LONG give "3" for 3.0, FLOAT formats
            // through float, and DOUBLE or STRING give "3.0".
            if (feature_types.length == feature_names.length) {
                FeatureType featureType = feature_types[feature];
                if (featureType == FeatureType.INT || featureType == FeatureType.LONG) {
                    return Long.toString((long) value);
                } else if (featureType == FeatureType.FLOAT) {
                    return Float.toString((float) value);
                }
                return Double.toString(value);
            } else {
                return Integer.toString((int) value);
            }
        }

        return in.s[index];
    }
}
