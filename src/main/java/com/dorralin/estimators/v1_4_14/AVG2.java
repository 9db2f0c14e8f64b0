/*
 * Averages the entries of the row's feature array into one margin, adds the row's offset, and maps
 * the sum through a link chosen by the short read from the stream: 1 takes the exponential, 2
 * applies VertexHelper.logistic, and any other value returns the sum unchanged.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

public class AVG2 extends BaseEstimator {

    private static final long serialVersionUID = 1L;
    /**
     * Link selector; readParameters must set it before predict is called, and until then it is 0,
     * which returns the raw sum.
     */
    private short link;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        link = dis.readShort();
    }

    @Override
    public double predict(BaseDataStructure in) {
        double prediction = predict_margin(in) + in.offset;
        switch (link){
            case 1:
                return StrictMath.exp(prediction);
            case 2:
                return VertexHelper.logistic(prediction);
            default:
                return prediction;
        }
    }

    @Override
    public double predict_margin(BaseDataStructure in) {
        double sum = 0.0;
        for (int i = 0; i < in.d.size(); i++) {
            sum += in.d.get(i);
        }
        // An empty d gives 0.0/0, which is NaN. Example: d = [1, 2, 6] gives 9/3 = 3.0.
        return sum / in.d.size();
    }
}
