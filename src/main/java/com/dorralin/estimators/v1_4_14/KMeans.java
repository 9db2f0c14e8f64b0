/*
 * Assigns an input row to its nearest cluster. The inherited getClusterDistances gives the
 * distance to every cluster, and the index of the smallest one is written into the first output
 * slot. predict_margin returns the same value as predict. The stream overloads run each row
 * through the single-row method, using a fresh output taken from the supplied initializer.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.function.Supplier;

public class KMeans extends com.dorralin.transformers.v1_4_14.KMeans implements Modeler {

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) {
        DoubleArray transformed = getClusterDistances(in.d, true);
        out.d.set(0, minIndex(transformed));
    }

    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) {
        predict(in, out);
    }

    @Override
    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) {
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                predict(row, output);
                return output;
            } catch (Exception e) {
                // Any exception raised while producing a row, including one from the initializer,
                // is wrapped in an unchecked RuntimeException so that it can leave the mapping
                // lambda.
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    @Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) {
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                predict_margin(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException("Something went wrong");
            }
        });
    }

    // index of the nearest cluster, comparing distances in float precision
    private int minIndex(DoubleArray distances) {
        int smallestIndex = 0;
        double smallestValue = distances.get(0);
        for (int i = 1; i < distances.size(); i++) {
            // The negated >= on values cast to float lets a later index win only when it is
            // strictly smaller after rounding, so ties keep the earlier index. A NaN never
            // compares >=, so it also wins. For example, with {2.0, NaN, 1.0} index 1 is taken
            // first, then 1.0 >= NaN is false and index 2 wins.
            if (!((float)distances.get(i) >= (float) smallestValue)) {
                smallestIndex = i;
                smallestValue = distances.get(i);
            }
        }
        
        return smallestIndex;
    }
}
