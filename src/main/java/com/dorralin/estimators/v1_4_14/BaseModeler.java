/*
 * Prepares each input row for a wrapped estimator and writes the estimator's results into output
 * rows. readParameters reads settings in a fixed order and, when scoresDims is not negative,
 * builds the estimator by reflection; a negative scoresDims leaves estimator null and empties
 * useCols. Each predict path copies the row, adds log exposure to the offset, clips the offset and
 * narrows d to useCols before scoring. Predictions pass through the censoring cap, except streamed
 * regression, which uses a symmetric bound, and the margin paths, which are not capped. Streamed
 * predictions also copy timestamp, forecast distance and series id from each prepared input onto
 * its result.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.function.Supplier;

public class BaseModeler extends AbstractDRTask implements Modeler {

    private static final long serialVersionUID = 1L;
    /**
     * Read from the stream; a negative value marks a modeler with no estimator section.
     */
    protected int scoresDims;
    /**
     * Bound for clip_offset; the offset is clamped to the range from -clipThreshold to
     * clipThreshold.
     */
    protected float clipThreshold;
    protected boolean classification;
    protected boolean addExposure;
    protected boolean clipOffset;
    protected boolean predictionsToBoost;
    protected boolean clippedLogit;
    protected int[] useCols;
    protected int[] featureSelectionCols;
    /**
     * Upper censoring bound for capPrediction; NaN disables it.
     */
    protected double rightCens;
    /**
     * Lower censoring bound for capPrediction; NaN disables it.
     */
    protected double leftCens;
    /**
     * Built in readParameters; it stays null when scoresDims is negative, so any predict call then
     * throws NullPointerException.
     */
    protected BaseEstimator estimator;

    public BaseModeler() {
    }

    /**
     * Validates the serial id, then reads this modeler's settings and, if present, its estimator.
     * @param dis Data input stream to read from
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        addExposure = dis.readBoolean();
        clipOffset = dis.readBoolean();
        clipThreshold = dis.readFloat();
        useCols = VertexHelper.readIntArray(dis, -1);
        leftCens = dis.readDouble();
        rightCens = dis.readDouble();
        predictionsToBoost = dis.readBoolean();
        featureSelectionCols = VertexHelper.readIntArray(dis, -1);
        scoresDims = dis.readInt();
        // The classification flags and the estimator appear in the stream only when scoresDims is
        // non-negative, so this read order must match how the stream was written.
        if (scoresDims >= 0) {
            classification = dis.readBoolean();
            clippedLogit = dis.readBoolean();
            String estClassname = dis.readString();
            Class<?> cls;
            cls = Class.forName(Constants.getEstimatorClass(estClassname));
            estimator = (BaseEstimator) cls.getDeclaredConstructor().newInstance();
            estimator.readParameters(dis);
        } else {
            // With no estimator, useCols is emptied so initialize_input keeps d at full width.
            useCols = new int[0];
        }

    }


    protected void clip_offset(BaseDataStructure in) {
        if (clipOffset) {
            // Example: with clipThreshold 5, offset 7 becomes 5 and offset -9 becomes -5; values
            // inside the range are unchanged.
            in.offset = Math.max(Math.min(in.offset, clipThreshold), -clipThreshold);
        }
    }

    /**
     * Apply any required exposure by adding log(exposure) to the offset. Clip offset if required. Reduce our
     * input data structure's feature space down to those indexed by this model's required columns.
     *
     * @param in Our input data structure, to be prepared for the model's estimator
     */
    public void initialize_input(BaseDataStructure in) {
        if (addExposure) {
            // Exposure 1 adds 0; exposure 0 adds negative infinity and a negative exposure makes
            // the offset NaN.
            in.offset += Math.log(in.exposure);
        }
        clip_offset(in);
        // An empty useCols keeps every column as is.
        if (useCols.length > 0) {
            DoubleArray selected_input;
            // The narrowed array keeps the sparse or dense kind of the input.
            if (in.d instanceof SparseDoubleArray){
                selected_input = new SparseDoubleArray(useCols.length);
            }
            else {
                selected_input = new DenseDoubleArray(useCols.length);
            }
            for (int i = 0; i < useCols.length; i++) {
                // Example: useCols [4, 1] makes the new d hold old d[4] in slot 0 and old d[1] in
                // slot 1.
                selected_input.set(i, in.d.get(useCols[i]));
            }
            in.d = selected_input;
        }
    }

    // Works on a copy so the caller's input is left unchanged
    public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {
        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(in);
        return copy;
    }

    private double capPrediction(double value) {
        if (!Double.isNaN(rightCens)) {
            // Example: rightCens 10 and leftCens 0 turn 12 into 10 and -3 into 0; the lower bound
            // is applied last, so it wins if leftCens exceeds rightCens.
            value = Math.min(rightCens, value);
        }
        if (!Double.isNaN(leftCens)) {
            value = Math.max(leftCens, value);
        }
        return value;
    }

    // For time series models the prediction is clipped to a symmetric bound
    private double capTsPrediction(double value) {
        // The bound is about 4.24e152; a NaN value passes through both comparisons unchanged.
        double bound = Math.sqrt(1.7976931348623156E305);
        value = Math.min(value, bound);
        value = Math.max(value, -bound);
        return value;
    }

    /**
     * In multinomial scenario it is expected that the array 'd' for output will have a length equal to 'class_count'.
     */
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        in = prep_apply(in);
        // Because in now refers to the copy, the offset and column changes below never reach the
        // caller's row.
        initialize_input(in);
        // The boost path writes one capped value to out.predictions_to_boost and leaves out.d
        // untouched.
        if (predictionsToBoost) {
            if (classification) {
                out.predictions_to_boost = capPrediction(estimator.predict_proba(in));
            } else {
                out.predictions_to_boost = capPrediction(estimator.predict(in));
            }
        } else {
            if (classification) {
                // Scores fill out.d slot by slot, so the scores array needs at least out.d.size()
                // entries.
                if (estimator.is_multiclass) {
                    double[] scores;
                    // fit_skipped selects predict_fit_skipped in place of predict_multi.
                    if (estimator.fit_skipped) {
                        scores = estimator.predict_fit_skipped(in);
                    } else {
                        scores = estimator.predict_multi(in);
                    }
                    for (int i = 0; i < out.d.size(); i++) {
                        out.d.set(i, capPrediction(scores[i]));
                    }
                } else {
                        // Binary classification writes the predict_proba value into slot 0 only.
                        out.d.set(0, capPrediction(estimator.predict_proba(in)));
                }
            } else {
                out.d.set(0, capPrediction(estimator.predict(in)));
            }
        }
    }

    /**
     * In multinomial case it is expected that the output array 'd' will have a length equal to 'class_count'.
     */
    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        in = prep_apply(in);
        initialize_input(in);
        if (predictionsToBoost) {
            // Slot 0 is set to 0 and the margin goes to predictions_to_boost instead; margins here
            // are never capped.
            out.d.set(0, 0);
            out.predictions_to_boost = estimator.predict_margin(in);
        } else {
            if (estimator.is_multiclass) {
                double[] scores;
                // clippedLogit, read from the stream, is passed on to the estimator's multiclass
                // margin.
                scores = estimator.predict_margin_multi(in, clippedLogit);
                for (int i = 0; i < out.d.size(); i++) {
                    out.d.set(i, scores[i]);
                }
            } else {
                out.d.set(0, estimator.predict_margin(in));
            }
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // With no feature-selection columns, out is left as supplied.
        if (featureSelectionCols.length == 0) return;
        // useCols takes precedence when non-empty. Example: useCols empty and featureSelectionCols
        // [2, 0] write in.d[2] to out slot 0 and in.d[0] to slot 1.
        int[] selected_features = (useCols.length > 0) ? useCols : featureSelectionCols;
        for (int i = 0; i < selected_features.length; i++) {
            out.d.set(i, in.d.get(selected_features[i]));
        }
    }

    @Override
    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in,
                                                  Supplier<BaseDataStructure> outputInitializer) throws Exception {
        in = in.map(r -> {
            // Copying and preparing run inside map, whose lambda cannot throw checked exceptions,
            // so failures are wrapped in RuntimeException.
            try {
                r = prep_apply(r);
                initialize_input(r);
            } catch (Exception e) {
                throw new RuntimeException("Could not copy data.", e);
            }
            return r;
        });

        IEnumerable<BaseDataStructure> results;
        if (predictionsToBoost) {
            IEnumerable<Double> output;
            if (classification) {
                output = estimator.predict_proba(in).map(this::capPrediction);
            } else {
                output = estimator.predict(in).map(this::capPrediction);
            }

            results = output.map(v -> {
                BaseDataStructure out = outputInitializer.get();
                out.predictions_to_boost = v;
                return out;
            });

        } else if (classification) {
            if (estimator.is_multiclass) {
                IEnumerable<double[]> scores;
                if (estimator.fit_skipped) {
                    // With fit_skipped, rows are scored one at a time; otherwise the estimator
                    // scores the whole sequence at once.
                    scores = in.map(r->estimator.predict_fit_skipped(r));
                } else {
                    scores = estimator.predict_multi(in);
                }
                results = scores
                        .map(score -> {
                            BaseDataStructure out = outputInitializer.get();
                            for (int i = 0; i < out.d.size(); i++) {
                                out.d.set(i, capPrediction(score[i]));
                            }
                            return out;
                        });
            } else {
                results = estimator.predict_proba(in)
                        .map(score -> {
                            BaseDataStructure out = outputInitializer.get();
                            out.d.set(0, capPrediction(score));
                            return out;
                        });
            }
        } else {
            results = estimator.predict(in)
                    .map(score -> {
                        BaseDataStructure out = outputInitializer.get();
                        // Regression results use the symmetric bound from capTsPrediction instead
                        // of the censoring bounds used by the single-row predict.
                        score = capTsPrediction(score);
                        out.d.set(0, score);
                        return out;
                    });
        }
        // Results are paired with the prepared inputs in order, so the estimator's output must
        // yield one value per input row for the copied fields to line up.
        return results.zip(in, (res, input) -> {
            res.timestamp = input.timestamp;
            res.forecast_distance = input.forecast_distance;
            res.seriesId = input.seriesId;
            return res;
        });
    }

    @Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in,
                                                         Supplier<BaseDataStructure> outputInitializer) throws Exception {
        // Each row goes through the single-row predict_margin, which makes its own copy, with a
        // fresh output from the supplier.
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                predict_margin(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception {
        // Each row goes through the single-row transform with a fresh output, so rows are not
        // narrowed by initialize_input first.
        return in.map(row -> {
            try {
                BaseDataStructure output = outputInitializer.get();
                transform(row, output);
                return output;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public BaseEstimator getEstimator() {
        return estimator;
    }

}
