package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class AdisoforCalTest {

    @Test
    void scalesCapsFlipsAndCalibratesTheIsolationScore() throws Exception {
        // One stump on column 0 at 0.5: left leaf 1 sample, right leaf 2; with maxSamples 2 (sklearn) c = 1.
        Params cart = Params.tagged().estimatorHeader(false, false, 1, 1).intValue(1).intValue(3)
                .rawInts(0, -2, -2).rawDoubles(0.5, 0, 0).rawInts(1, -1, -1).rawInts(2, -1, -1).rawInts(3, 1, 2)
                .intValue(3).intValue(1).intValue(1).rawDoubles(0, 0, 0);
        Modeler m = Params.modeler(true, "ADISOFOR_CAL").longValue(1).estimatorHeader(false, false, 2, 2)
                .intValue(1).intValue(2).doubleValue(0.5772156649).doubleValue(-0.5).bool(true)
                .intValue(1).ints(0).doubleValue(0).doubleValue(0.2)
                .intValue(1).then(cart).intValue(1).doubleValue(-1).doubleValue(0).estimator("BaseModeler");

        // Left: depth 1 + c(1) = 1, score 2^-1, decision 0.5 - 0.5 = 0, scaled 0, flipped 1.
        assertEquals(1 / (1 + Math.exp(-1)), predict(m, row(0)), 1e-12);
        // Right: depth 1 + c(2) = 2, score 2^-2, decision 0.25, scaled 1.25 capped to 1, flipped 0.
        assertEquals(0.5, predict(m, row(1)), 1e-12);
    }
}
