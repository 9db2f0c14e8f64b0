/*
 * Wraps an estimator that is loaded from a stream and runs predictions, margins and feature
 * selection through it. readParameters must run first: it fills the settings for exposure and
 * offset handling, column selection and censoring, and it builds the estimator by reflection. Each
 * prediction copies the input row, adjusts its offset and reduces its features to the selected
 * columns, then calls the estimator and writes the capped result either to out.d or to
 * predictions_to_boost. The batch methods do the same over an IEnumerable and then copy the
 * timestamp, forecast distance and series id across from the prepared inputs.
 */
package com.dorralin.estimators.dr62ba982fdb81f229640e8b36;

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

    protected int scoresDims;
    protected float clipThreshold;
    protected boolean classification;
    protected boolean addExposure;
    protected boolean clipOffset;
    protected boolean predictionsToBoost;
    protected boolean clippedLogit;

    protected int[] useCols;
    protected int[] featureSelectionCols;
    protected double rightCens;
    protected double leftCens;
    protected BaseEstimator estimator;

    /**
     * Fields are read in a fixed order that must match the order the stream was written in. A
     * negative scoresDims means no estimator follows in the stream, and column selection is turned
     * off.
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
        if (scoresDims >= 0) {
            classification = dis.readBoolean();
            clippedLogit = dis.readBoolean();
            String estClassname = dis.readString();
            // The stored class name is mapped through Constants and then instantiated with its
            // no-argument constructor. The estimator then reads its own parameters from the same
            // stream, right after this object's fields.
            Class<?> cls = Class.forName(Constants.getEstimatorClass(estClassname));
            estimator = (BaseEstimator) cls.getDeclaredConstructor().newInstance();
            estimator.readParameters(dis);
        } else {
            useCols = new int[0];
        }
    }

    /**
     * Prepare input data for predict.
     * @param in input data
     */
    public void initialize_input(BaseDataStructure in) {
        // The exposure is added as a log term before clipping, so the clip applies to the combined
        // offset.
        if (addExposure) {
            in.offset += Math.log(in.exposure);
        }

        // Clamps the offset to [-clipThreshold, clipThreshold]. With a threshold of 5, an offset
        // of 7.2 becomes 5 and -9 becomes -5.
        if (clipOffset) {
            in.offset = Math.max(Math.min(in.offset, clipThreshold), -clipThreshold);
        }
        // Position i of the new vector takes column useCols[i] of the input, so useCols {4, 1}
        // turns x into [x4, x1]. The sparse or dense storage kind of the input is kept.
        if (useCols.length > 0) {
            DoubleArray selected_input;
            if (in.d instanceof SparseDoubleArray) {
                selected_input = new SparseDoubleArray(useCols.length);
            } else {
                selected_input = new DenseDoubleArray(useCols.length);
            }

            for (int i = 0; i < useCols.length; i++) {
                selected_input.set(i, in.d.get(useCols[i]));
            }
            in.d = selected_input;
        }
    }

    /**
     * Prepare copy of input data for predict.
     * @param in input data
     * @return prepared copy of input data
     */
    public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {
        // initialize_input reassigns offset and d on the object it receives. Working on this new
        // object leaves those fields of the caller's row unchanged.
        BaseDataStructure copy = new BaseDataStructure();
        copy.copy(in);
        return copy;
    }

    /**
     * Caps the prediction values to satisfy right and left censorship limits.
     *
     * @return double value
     */
    private double capPrediction(double value) {
        // A NaN bound means no limit on that side. With rightCens 1 and leftCens NaN, a value of
        // 1.3 becomes 1.
        if (!Double.isNaN(rightCens))
            value = Math.min(rightCens, value);
        if (!Double.isNaN(leftCens))
            value = Math.max(leftCens, value);
        return value;
    }

    private double capTsPrediction(double value) {
        // Clamps to plus or minus the square root of the constant. The batch regression path uses
        // this limit in place of the censoring limits.
        final double bound = Math.sqrt(1.7976931348623156E305);
        value = Math.min(value, bound);
        value = Math.max(value, - bound);
        return value;
    }

    /**
     * Which result is computed depends on predictionsToBoost first, then on classification, then
     * on is_multiclass. Boosting results go to predictions_to_boost, and all other results go to
     * out.d. In the multiclass case, out.d.size() decides how many scores are copied, so the
     * estimator must return at least that many.
     */
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        in = prep_apply(in);
        initialize_input(in);

        if(predictionsToBoost) {
            if (classification) {
                out.predictions_to_boost = capPrediction(estimator.predict_proba(in));
            } else {
                out.predictions_to_boost = capPrediction(estimator.predict(in));
            }
        } else if (classification) {
            if(estimator.is_multiclass) {
                double[] scores;
                if(estimator.fit_skipped)
                    scores = estimator.predict_fit_skipped(in);
                else
                    scores = estimator.predict_multi(in);

                for (int i=0; i<out.d.size(); i++) {
                    out.d.set(i, capPrediction(scores[i]));
                }
            } else {
                out.d.set(0, capPrediction(estimator.predict_proba(in)));
            }
        } else {
            out.d.set(0, capPrediction(estimator.predict(in)));
        }
    }

    /**
     * No censoring cap is applied to margins. In boosting mode, d[0] is set to 0 and the margin
     * goes to predictions_to_boost. The clippedLogit flag is passed only to the multiclass margin
     * call.
     */
    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        in = prep_apply(in);
        initialize_input(in);

        if (predictionsToBoost) {
            out.d.set(0, 0.0);
            out.predictions_to_boost = estimator.predict_margin(in);
        } else if (estimator.is_multiclass) {
            double[] scores = estimator.predict_margin_multi(in, clippedLogit);

            for (int i = 0; i < out.d.size(); i++) {
                out.d.set(i, scores[i]);
            }
        } else {
            out.d.set(0, estimator.predict_margin(in));
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // With no feature selection configured, out is left untouched.
        if (featureSelectionCols.length == 0) {
            return;
        }
        // useCols takes precedence when it is set. The input is read without initialize_input, so
        // the indices refer to the raw input columns, and out.d must have at least as many slots
        // as there are indices.
        int[] selected_features = useCols.length > 0 ? useCols : featureSelectionCols;
        for (int i = 0; i < selected_features.length; ++i) {
            out.d.set(i, in.d.get(selected_features[i]));
        }
    }

    /**
     * The batch form of predict. One difference: in the regression branch the result is clamped
     * with capTsPrediction rather than capPrediction.
     */
    @Override
    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer)
            throws Exception {
        // copy the input so that the caller's rows are not affected
        in = in.map(r -> {
            // The lambda cannot throw checked exceptions, so any failure is rethrown as a
            // RuntimeException.
            try {
                r = prep_apply(r);
                initialize_input(r);
                return r;
            } catch (Exception e) {
                throw new RuntimeException("Could not copy data.", e);
            }
        });

        IEnumerable<BaseDataStructure> results;

        if (predictionsToBoost) {
            IEnumerable<Double> output;
            if (classification) {
                output = estimator.predict_proba(in).map(this::capPrediction);
            } else {
                output = estimator.predict(in).map(this::capPrediction);
            }
            results = output.map((v) -> {
                BaseDataStructure out = outputInitializer.get();
                out.predictions_to_boost = v;
                return out;
            });

        } else if (classification) {
            if (estimator.is_multiclass) {
                IEnumerable<double[]> scores;
                if(estimator.fit_skipped) {
                    scores = in.map(r -> estimator.predict_fit_skipped(r));
                } else {
                    scores = estimator.predict_multi(in);
                }

                results = scores.map(score -> {
                    BaseDataStructure out = outputInitializer.get();
                    for (int i=0; i<out.d.size(); i++) {
                        out.d.set(i, capPrediction(score[i]));
                    }
                    return out;
                });
            } else {
                results = estimator.predict_proba(in).map(score -> {
                    BaseDataStructure out = outputInitializer.get();
                    out.d.set(0, capPrediction(score));
                    return out;
                });
            }
        } else {
            results = estimator.predict(in).map(score -> {
                BaseDataStructure out = outputInitializer.get();
                score = capTsPrediction(score);
                out.d.set(0, score);
                return out;
            });
        }
        // post-process the results in order to add timestamp, forecast distance and series id
        return results.zip(in, (res, inputRow) -> {
            // zip pairs results with prepared inputs by position, so each result row takes its
            // identifiers from the input row it was scored from.
            res.timestamp = inputRow.timestamp;
            res.forecast_distance = inputRow.forecast_distance;
            res.seriesId = inputRow.seriesId;
            return res;
        });
    }

    /**
     * Delegates row by row to the single-row predict_margin, which makes its own copy of each row.
     * Checked exceptions are wrapped unchecked.
     */
    @Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in,
            Supplier<BaseDataStructure> outputInitializer) throws Exception {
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

    /**
     * Delegates row by row to the single-row transform, with the same unchecked wrapping.
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
            Supplier<BaseDataStructure> outputInitializer) throws Exception {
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
