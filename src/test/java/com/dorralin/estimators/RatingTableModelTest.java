/*
 * Checks the rating-table modeler against small tables that are served through its parameter
 * loader. The helper supplies three named resources (predictor names, the log bound and the CSV
 * table) from memory. It also records every stream that is opened and not yet closed, so that it
 * can assert that none is left open once the loader is set. The tests then score rows under the
 * log and logit links, covering numeric, categorical, text and interaction blocks, offset,
 * exposure, trend and left censoring.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.estimators.v1_4_14.RatingTableModel;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class RatingTableModelTest {

    /** The rating table by name, served its predictor names, log bound and table; it closes each stream it reads. */
    private static RatingTableModel table(String logMax, String csv, String... doubles) throws Exception {
        RatingTableModel model = new Params().estimator("RatingTableModel");
        // Numeric predictor names first, as a count and then names, followed by the three string
        // predictors every table here uses.
        Params names = new Params().intValue(doubles.length);
        for (String name : doubles) names.string(name);
        names.intValue(3).string("color").string("region").string("desc");
        // Map.of gives null for any other name, so the model may ask only for these three
        // resources.
        Map<String, byte[]> files = Map.of("codegen_input_predictors", names.toBytes(),
                "log_max", new Params().doubleValue(Double.parseDouble(logMax)).toBytes(),
                "transparent.csv", csv.getBytes(StandardCharsets.UTF_8));
        // A name is added when its stream is served and removed when that stream's close runs.
        Set<String> open = new HashSet<>();
        model.setParameterLoader((task, name) -> {
            open.add(name);
            return new ByteArrayInputStream(files.get(name)) {
                @Override
                public void close() {
                    open.remove(name);
                }
            };
        });
        // An empty set means that each stream served during setParameterLoader was closed before
        // the call returned.
        assertEquals(Set.of(), open);
        return model;
    }

    private static double predict(RatingTableModel model, BaseDataStructure in) throws Exception {
        // A single output slot holds the prediction.
        BaseDataStructure out = Params.out(1, 0);
        model.predict(in, out);
        return out.d.get(0);
    }

    @Test
    void ratingTableSumsEveryBlockKindUnderTheLogLink() throws Exception {
        // The log bound is 3 here, which is the clamp used in the first assertion.
        RatingTableModel model = table("3", """
                Intercept: 0.5
                Link function: log

                Type,Feature Name,Transform1,Value1,Transform2,Value2,Coefficient
                NUM,age,Binning,"(-inf, 30)",,,0.1
                NUM,age,Binning,"[30, inf)",,,0.2
                NUM,age,Binning,Missing Value,,,0.3
                NUM,age,Missing flag,1,,,0.05
                NUM,income,,,,,0.01
                NUM,income,Constant splines,"(-inf, 100]",,,0.4
                NUM,income,Constant splines,"(100, inf)",,,-0.4
                CAT,color,One-hot,'red',,,0.3
                CAT,color,One-hot,Other Categories,,,-0.1
                CAT,region,Dummy,'north',,,0.7
                CAT,region,1-Dummy,'south',,,-0.2
                TXT,desc,Matrix of word-grams counts,good,,,1.0
                TXT,desc,Matrix of word-grams counts,very good,,,0.5
                TXT,desc,Matrix of word-grams counts using tfidf,"(bad, 2.0)",,,-0.5
                2W-INT,( age & color ),Binning,"[30, inf)",One-hot,'red',1.0
                """, "age", "income");
        // 0.5 + 0.2 (30 in [30, inf)) + 0.5 + 0.4 + 0.3 + 0.7 + 1 (age & color) = 3.6, clamped to 3, plus the text
        // residual 2 * 1.0 + 2 * 0.5 left outside the clamp.
        assertEquals(Math.exp(6.0), predict(model, row(Params.dense(30, 50), "red", "north", "Very good, very GOOD")), 1e-9);
        // 0.5 + 0.3 (missing bin) + 0.05 (missing flag) + 1 + 0.4 (100 in (-inf, 100]) - 0.1 (other)
        // - 0.2 (1-Dummy), plus the tfidf residual 2 * 2.0 * -0.5.
        assertEquals(Math.exp(-0.05), predict(model, row(Params.dense(Double.NaN, 100), "blue", "south", "bad bad")), 1e-12);
    }

    @Test
    void offsetExposureTrendLogitAndCensoring() throws Exception {
        // The table has headers only and no coefficient rows, so only the intercept, offset,
        // exposure and trend terms contribute.
        RatingTableModel model = table("10", """
                Intercept: 1
                Link function: logit
                Offset: offset
                Exposure: exposure
                Trend: t
                Trend^1 coefficient: 0.5
                Censoring left: 0.2

                Feature Name,Transform1,Coefficient
                """, "t");
        // The dense value 2 is the numeric predictor t; the three string predictors are empty.
        BaseDataStructure in = row(Params.dense(2), "", "", "");
        in.offset = 0.5;
        // log(e) = 1, which adds exactly one to the sum.
        in.exposure = Math.E;
        // 1 + 0.5 + log(e) + 2 * 0.5
        assertEquals(1 / (1 + Math.exp(-3.5)), predict(model, in), 1e-12);
        // 1 - 5 gives logistic(-4) = 0.018, censored up to 0.2; a zero exposure is skipped.
        assertEquals(0.2, predict(model, row(Params.dense(-10), "", "", "")), 0);
    }
}
