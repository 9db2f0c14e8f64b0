/*
 * Checks that an SKDUMMY modeler scores from its stored constant alone, giving 1 for a positive
 * constant and 0 for a zero constant.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class SkdummyTest {

    @Test
    void thresholdsTheStoredConstant() throws Exception {
        // SKDUMMY's tag and header, then DUMMY's, then the constant.
        Params header = Params.tagged().estimatorHeader(false, false, 2, 2);
        // The same header Params is appended twice, once for SKDUMMY and once for DUMMY, before
        // the constant 0.3.
        Modeler positive = Params.modeler(true, "SKDUMMY").then(header).then(header).doubleValue(0.3).estimator("BaseModeler");
        Modeler zero = Params.modeler(true, "SKDUMMY").then(header).then(header).doubleValue(0).estimator("BaseModeler");

        // The row's value 5 plays no part; only the constant decides the result.
        assertEquals(1.0, predict(positive, row(5)));
        assertEquals(0.0, predict(zero, row(5)));
    }
}
