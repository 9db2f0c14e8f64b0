/*
 * Scores batches of input maps with a time-series regression predictor and publishes an event for
 * each call. Three convenience overloads each build a TimeSeriesOptions (default single forecast
 * point, a given forecast point, or a date range) and delegate to the options overload. That
 * overload converts the maps to rows, calls the wrapped predictor, times it, and sends an event
 * carrying inputs, outputs, options and duration. The getters return, without copying, the
 * settings that TimeSeriesBase parsed and the base class's state.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.prediction.TimeSeriesPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.TimeSeriesScore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TimeSeriesRegressionPredictorImpl extends TimeSeriesBase implements ITimeSeriesRegressionPredictor {
    protected TimeSeriesRegressionPredictorImpl(TimeSeriesPredictor predictor) {
        super(predictor);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows) {
        // all of the batch rows are treated as belonging to one forecast point
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest();
        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String forecastPoint) {
        // The forecast point stays text, in the model's date format.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildSingleForecastPointRequest(forecastPoint);

        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, String startDate, String endDate) {
        // Start and end are handed to the builder as given; no date parsing happens here.
        TimeSeriesOptions options = new TimeSeriesOptions.Builder().buildForecastDateRangeRequest(startDate, endDate);

        return score(rows, options);
    }

    @Override
    public List<TimeSeriesScore<Double>> score(ArrayList<Map<String, ?>> rows, TimeSeriesOptions options) {
        // System.nanoTime is monotonic, so the measured duration is unaffected by wall-clock
        // changes.
        long start = System.nanoTime();
        // Row extraction runs inside the timed window, so map-to-row conversion counts toward the
        // reported duration.
        List<TimeSeriesScore<Double>> score = predictor.score(extractRows(rows), options);
        Duration duration = Duration.ofNanos(System.nanoTime() - start);
        // The event is sent only after scoring succeeds; if predictor.score throws, no event is
        // sent. The event holds the caller's input list and the result list themselves, so later
        // changes to either are visible to listeners.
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
     * Snapshot of one scoring call handed to score-event listeners; its fields are final, but the
     * lists are stored as passed, not copied.
     */
    private static class ScoreEventInfo
            extends PredictorBase.EventInfoBase
            implements TimeSeriesRegressionScoreEventInfo {

        private final ArrayList<Map<String, ?>> inputs;
        private final List<TimeSeriesScore<Double>> outputs;
        private final TimeSeriesOptions options;
        private final Duration duration;

        ScoreEventInfo(IPredictorInfo sender, ArrayList<Map<String, ?>> inputs,
                       List<TimeSeriesScore<Double>> outputs, TimeSeriesOptions options, Duration duration) {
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
