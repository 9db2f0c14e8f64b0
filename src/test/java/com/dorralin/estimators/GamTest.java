package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class GamTest {

    /** A LinearGAM stage: intercept, loss code, coefficients. */
    private static Params linear(double intercept, int loss, double... coef) {
        return Params.tagged().estimatorHeader(false, false, 2, 2).doubleValue(intercept).shortValue(loss).doubles(coef);
    }

    @Test
    void xgamFeedsTheFirstStageMarginWithTheOffsetIntoTheSecond() throws Exception {
        // Column 0 binary (slot 0), column 1 binned at {1, 5} (slots 1-3), column 2 unselected (slot 4);
        // one pair: column 0 (> 0) x column 1 binned at {3}.
        Modeler m = Params.modeler(true, "XGAM").longValue(1).estimatorHeader(false, false, 2, 2)
                .ints(2).ints(0, 1).shorts(0, 2).intValue(1).doubles(1, 5)
                .intValue(1).rawInts(0).rawInts(1).intValue(2).rawInts(0, 1).rawInts(0, 0).rawInts(0, 2)
                .ints().ints().doubles().doubles(3)
                .bool(true).then(linear(0.5, 2, 1, 0.1, 0.2, 0.3, -1)).then(linear(0, 2, 0, 0.4, 0.8, 1.2))
                .estimator("BaseModeler");

        // Stage one 0.5 + 1 + 0.2 - 0.5 = 1.2; cell 2 adds 0.8.
        assertEquals(1 / (1 + Math.exp(-2.0)), predict(m, row(2, 3, 0.5)), 1e-12);
        // Stage one 0.5 + 0.3 - 2 + offset 0.8 = -0.4; cell 1 adds 0.4.
        BaseDataStructure r = row(-1, 7, 2);
        r.offset = 0.8;
        assertEquals(0.5, predict(m, r), 1e-12);
    }

    @Test
    void xgam2AppendsOneHotColumnsThatThePairReads() throws Exception {
        // Column 0 binary (slot 0); column 1 rounded and one-hot encoded as c=1, c=2, other (slots 1-3);
        // one pair: column 0 (> 0) x the one-hot slots.
        Params ooh = Params.tagged().intValue(1).intValue(0).string("c")
                .intValue(3).string("c=1").intValue(0).string("c=2").intValue(1).string("c=-1").intValue(2).string("=");
        Modeler m = Params.modeler(false, "XGAM2").longValue(1).estimatorHeader(false, false, 0, 0)
                .ints(1).ints(0).shorts(0).intValue(0)
                .intValue(1).rawInts(0).rawInts(1).intValue(2).rawInts(0, 1).rawInts(0, 2).rawInts(0, 0)
                .ints().ints(1, 2, 3).doubles().doubles()
                .bool(true).then(linear(0, 1, 1, 10, 20, 30)).then(linear(0, 1, 100, 200, 300, 400, 500, 600))
                .intValue(3).then(ooh).estimator("BaseModeler");

        assertEquals(1 + 20 + 500, predict(m, row(1, 2.4)), 1e-12);
        assertEquals(30 + 300, predict(m, row(0, 7)), 1e-12);
    }

    @Test
    void xgam2WithoutAFirstStageLinksItsInterceptAndOffset() throws Exception {
        // no columns, pairs or encoder: logistic(ln 3 + offset) under loss 2
        Modeler m = Params.modeler(false, "XGAM2").longValue(1).estimatorHeader(false, false, 0, 0).ints().ints().shorts()
                .intValue(0).intValue(0).intValue(0).bool(false).doubleValue(Math.log(3)).shortValue(2).intValue(0).estimator("BaseModeler");
        BaseDataStructure r = row(5);
        assertEquals(0.75, predict(m, r), 1e-12);
        r.offset = -Math.log(3);
        assertEquals(0.5, predict(m, r), 1e-12);
    }
}
