/*
 * Reads an EqClassifier whose equation nodes are stored in prefix order after the estimator
 * header, and checks that the logistic of the evaluated equation is its score.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class EqClassifierTest {

    @Test
    void evaluatesTheEquationTree() throws Exception {
        // logistic((x0 * 2 - x1) / 4 + 0.5), nodes in prefix order.
        Modeler m = Params.modeler(true, "EqClassifier").longValue(1).estimatorHeader(false, false, 2, 2)
                .intValue(6).intValue(2).intValue(5).intValue(3).intValue(4).intValue(1).intValue(0)
                .intValue(0).doubleValue(2).intValue(1).intValue(1).intValue(0).doubleValue(4)
                .intValue(0).doubleValue(0.5).estimator("BaseModeler");

        // (3*2 - 2) / 4 + 0.5 = 1.5.
        assertEquals(1 / (1 + Math.exp(-1.5)), predict(m, row(3, 2)), 1e-12);
        // (-1*2 - 0) / 4 + 0.5 = 0, whose logistic is 0.5.
        assertEquals(0.5, predict(m, row(-1, 0)), 1e-12);
    }
}
