/*
 * Time-series regression predictor that callers use with raw column maps. Three convenience score
 * overloads build TimeSeriesOptions through the builder: a single forecast point without a date, a
 * single forecast point with one, or a forecast date range. Each of them delegates to the options
 * overload. That overload converts the maps to rows, calls the wrapped predictor, measures elapsed
 * time and publishes a score event before returning the scores. The getters expose the settings
 * parsed by TimeSeriesBase and state inherited from PredictorBase.
 */
package com.dorralin.prediction.dr660e28b101543af970db0204;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.v1_4_14.PredictorBase;
import com.dorralin.prediction.TimeSeriesScore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The internal implementation of the TimeSeries regression predictor.
 */
public class TimeSeriesRegressionPredictorImpl extends TimeSeriesBase implements ITimeSeriesRegressionPredictor {

    protected TimeSeriesRegressionPredictorImpl(TimeSeriesPredictor predictor) {
        super(predictor);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows) {
        // No forecast point is passed here, so choosing the point is left to the options builder
        // and the predictor.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().
                buildSingleForecastPointRequest();
        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint) {
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().
                buildSingleForecastPointRequest(forecastPoint);
        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate) {
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().
                buildForecastDateRangeRequest(startDate, endDate);
        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions options) {
        // Timing starts before extractRows runs, so the duration counts the map-to-row conversion
        // as well as the predictor call.
        long start = System.nanoTime();
        List<TimeSeriesScore<Double>> score = predictor.score(extractRows(rows), options);
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        // The event carries the original maps, not the extracted rows, and is sent only after
        // scoring returns; if the predictor throws, no event is sent and the exception reaches the
        // caller.
        sendScoreInfo(new ScoreEventInfo(this, rows, score, options, duration));
        return score;
    }

    @Override
    public String getSeriesIdColumnName() {
        return seriesIdColumnName;
    }

    @Override
    public String getDateColumnName() {
        return dateColumnName;
    }

    @Override
    public Map.Entry<Integer, String> getTimeStep() {
        return timeStep;
    }

    @Override
    public Map.Entry<Integer, Integer> getFeatureDerivationWindow() {
        return fdw;
    }

    @Override
    public Map.Entry<Integer, Integer> getForecastWindow() {
        return fw;
    }

    @Override
    public String getDateFormat() {
        return dateFormat;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public Class<?> getPredictorClass() {
        // Reports the interface type rather than this implementation class.
        return ITimeSeriesRegressionPredictor.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return getDefaultParams();
    }

    @Override
    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    @Override
    public Event<TimeSeriesRegressionScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Immutable record of one scoring call, built once per call in score and passed to
     * sendScoreInfo. It keeps the references it was given, so later changes to the input list or
     * its maps show through getInput.
     */
    private static class ScoreEventInfo extends PredictorBase.EventInfoBase implements TimeSeriesRegressionScoreEventInfo {
        private final ArrayList<Map<String, ?>> inputs;
        private final List<TimeSeriesScore<Double>> outputs;
        private final TimeSeriesOptions options;
        private final Duration duration;

        ScoreEventInfo(IPredictorInfo sender, ArrayList<Map<String, ?>> inputs, List<TimeSeriesScore<Double>> outputs,
                       TimeSeriesOptions options, Duration duration) {
            super(sender);
            this.inputs = inputs;
            this.outputs = outputs;
            this.options = options;
            this.duration = duration;
        }

        @Override
        public ArrayList<Map<String, ?>> getInput() {
            return inputs;
        }

        @Override
        public List<TimeSeriesScore<Double>> getOutput() {
            return outputs;
        }

        @Override
        public TimeSeriesOptions getInferenceOptions() {
            return options;
        }

        @Override
        public Duration getDuration() {
            return duration;
        }

        @Override
        public IPredictorInfo getSender() {
            return sender;
        }
    }
}
