/*
 * Averages the row's feature array into one margin and turns it into a prediction by the transform
 * code read from the stream; predict_multi instead averages per class by spreading the entries
 * across classes in turn.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class AVGBL extends BaseEstimator {

    private static final long serialVersionUID = 1L;
    private short tf;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        tf = dis.readShort();
    }

    @Override
    public double predict(BaseDataStructure in) throws Exception {
        // No offset is added to the margin here.
        double prediction = predict_margin(in);
        switch (tf){
            case 1:
                return StrictMath.exp(prediction);
            case 2:
                // Code 2 is the logistic function written out: margin 0 gives 1/(1+1) = 0.5, and
                // margin 2 gives about 0.88.
                return 1/(1+StrictMath.exp(-prediction));
            default:
                return prediction;
        }
    }

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        double sum = 0.0;
        for (int i = 0; i < in.d.size(); i++) {
            sum += in.d.get(i);
        }
        return sum / in.d.size();
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) {
        double[] sums = new double[class_count];
        int[] counts = new int[class_count];
        for (int i = 0; i < in.d.size(); i++) {
            // Entries go to classes in turn: with class_count 3, indices 0, 3, 6 feed class 0 and
            // 1, 4, 7 feed class 1. A class_count of 0 with a non-empty d makes the modulo throw
            // ArithmeticException.
            int j = i % class_count;
            sums[j] += in.d.get(i);
            counts[j]++;
        }
        double[] results = new double[class_count];
        for (int i = 0; i < class_count; i++) {
            // A class that got no entries, because d has fewer entries than class_count, divides
            // 0.0 by 0 and gives NaN.
            results[i] = sums[i]/counts[i];
        }
        return results;
    }
}
