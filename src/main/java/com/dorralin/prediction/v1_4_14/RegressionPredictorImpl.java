/*
 * Scores map or positional input with a regression model, with or without explanations. Positional
 * input is first named as a map, so the map form does the work: it builds a Row, scores it, times
 * the call and hands the input, output and duration to the score event's subscribers. Argument
 * errors stay IllegalArgumentException; any other failure becomes UnsupportedOperationException.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.IRegressionPredictor;
import com.dorralin.prediction.RegressionPredictor;
import com.dorralin.prediction.RegressionScoreEventInfo;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.time.Duration;
import java.util.Map;

/**
 * Wraps a RegressionPredictor, times each scoring call and passes the input, output and duration
 * to sendScoreInfo.
 */
public class RegressionPredictorImpl extends PredictorBase<RegressionPredictor, RegressionScoreEventInfo> implements IRegressionPredictor, Serializable {
    private static final long serialVersionUID = 1L;

    protected RegressionPredictorImpl(RegressionPredictor predictor) {
        super(predictor);
    }

    @Override
    public Double score(Map<String, ?> row) {
        try {
            // Timing starts before row extraction, so the duration covers conversion and scoring.
            long start = System.nanoTime();
            double value = predictor.score(extractFeatures(row));
            // Sent inside the try, so a subscriber that throws also hits the catches below and no
            // value is returned.
            sendScoreInfo(new ScoreEventInfo(this, row, value, Duration.ofNanos(System.nanoTime() - start)));
            return value;
        } catch (IllegalArgumentException exception) {
            // Wraps the original, such as a column holding a non-number, as its cause; it must
            // come before the broader catch.
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Double score(Iterable<?> row) {
        // A wrong value count throws here, outside the try, so that IllegalArgumentException is
        // not wrapped.
        return score(extractFeaturesMap(row));
    }

    @Override
    public Score<Double> scoreWithExplanations(Map<String, ?> row) {
        return scoreWithExplanations(row, null);
    }

    @Override
    public Score<Double> scoreWithExplanations(Iterable<?> row) {
        return scoreWithExplanations(extractFeaturesMap(row), null);
    }

    @Override
    public Score<Double> scoreWithExplanations(Map<String, ?> row, ExplanationParams params) {
        try {
            long start = System.nanoTime();
            // A null params means the model's packaged explanation settings.
            Score<Double> score = predictor.scoreRegressionWithExplanations(extractFeatures(row), params == null ? getDefaultParams() : params);
            // The event carries only the predicted value, not the explanations.
            sendScoreInfo(new ScoreEventInfo(this, row, score.getScore(), Duration.ofNanos(System.nanoTime() - start)));
            return score;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Score<Double> scoreWithExplanations(Iterable<?> row, ExplanationParams params) {
        return scoreWithExplanations(extractFeaturesMap(row), params);
    }

    @Override
    public Class<?> getPredictorClass() {
        return IRegressionPredictor.class;
    }

    @Override
    public Event<RegressionScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }

    /**
     * Holds the caller's input map by reference, not a copy.
     */
    private static class ScoreEventInfo extends ScoreEventInfoBase<Map<String, ?>, Double> implements RegressionScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Double output, Duration duration) {
            super(sender, input, output, duration);
        }

        @Override
        public Map<String, ?> getInput() {
            return input;
        }

        @Override
        public Double getOutput() {
            return output;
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
