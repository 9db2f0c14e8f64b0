/*
 * Wraps a MulticlassPredictor behind the classification predictor API. Rows arrive as maps or
 * iterables, are turned into a Row, scored and timed, and the result may be published to
 * score-event subscribers. Explanation scoring finds and calls the predictor's method through
 * reflection, and class labels are read once, by reflection, from the predictor's classLabels
 * field and then cached.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.ClassificationScoreEventInfo;
import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;

public class ClassificationPredictorImpl extends PredictorBase<MulticlassPredictor, ClassificationScoreEventInfo> implements IClassificationPredictor, Serializable {

    /**
     * Both DRModel and ClassificationBlueprintFacade declare a public method with this name taking
     * (Row, ExplanationParams).
     */
    private static final String EXPLANATIONS_METHOD = "scoreClassificationWithExplanations";
    /**
     * Stays null until the first getClassLabels call fills it.
     */
    private String[] classLabels;

    protected ClassificationPredictorImpl(MulticlassPredictor predictor) {
        super(predictor);
    }

    @Override
    public Map<String, Double> score(Map<String, ?> row) {
        try {
            // The timing covers feature extraction and scoring only, not event dispatch.
            long start = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            // This map overload sends the event whether or not anyone subscribes, because the
            // input is already a map.
            sendScoreInfo(new ScoreEventInfo(this, row, proba, duration));
            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Map<String, Double> score(Iterable<?> row) {
        try {
            long start = System.nanoTime();
            Row rowToScore = extractFeatures(row);
            Map<String, Double> proba = predictor.classificationScore(rowToScore);
            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            // The event needs the input as a map, so the iterable is converted with
            // extractFeaturesMap only when there are subscribers.
            if (!scoreEvent.getSubscribers().isEmpty()) {
                sendScoreInfo(new ScoreEventInfo(this, extractFeaturesMap(row), proba, duration));
            }
            return proba;
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(exception);
        } catch (Exception exception) {
            throw new UnsupportedOperationException("Scoring failed", exception);
        }
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(final Map<String, ?> row) {
        return scoreWithExplanations(row, null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(final Iterable<?> row) {
        // The iterable is converted to a feature map up front, so the map overload can both score
        // it and use it as the event input.
        return scoreWithExplanations(extractFeaturesMap(row), null);
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(final Map<String, ?> row, ExplanationParams predictionExplanationParams) {
        if (predictionExplanationParams == null) {
            // A null argument means the defaults from PredictorBase are used.
            predictionExplanationParams = getDefaultPredictionExplanationParams();
        }
        long start = System.nanoTime();
        // Extraction sits outside the try, so its exceptions reach the caller unwrapped.
        Row features = extractFeatures(row);
        try {
            Method predictorMethod = getPredictorMethod(EXPLANATIONS_METHOD, Row.class, ExplanationParams.class);
            // Standard reflection wraps any exception thrown inside the invoked method in
            // InvocationTargetException, so such failures leave through the final catch as a
            // RuntimeException.
            Score<Map<String, Double>> score = (Score<Map<String, Double>>)predictorMethod.invoke(predictor, features, predictionExplanationParams);

            Duration duration = Duration.ofNanos(System.nanoTime() - start);
            if (!scoreEvent.getSubscribers().isEmpty()) {
                sendScoreInfo(new ScoreEventInfo(this, row, score.getScore(), duration));
            }
            return score;
        } catch (UnsupportedOperationException e) {
            throw new UnsupportedOperationException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Score<Map<String, Double>> scoreWithExplanations(final Iterable<?> row, ExplanationParams predictionExplanationParams) {
        return scoreWithExplanations(extractFeaturesMap(row), predictionExplanationParams);
    }

    @Override
    public String[] getClassLabels() {
        // Double-checked locking: only the first caller that finds the cache empty, inside the
        // lock, runs the reflective lookup.
        if (null == classLabels) {
            synchronized (this) {
                if (null == classLabels) {
                    classLabels = retrieveClassLabels();
                }
            }
        }
        return classLabels;
    }

    @Override
    public String getModelId() {
        return modelId;
    }

    @Override
    public Class<?> getPredictorClass() {
        return IClassificationPredictor.class;
    }

    @Override
    public ExplanationParams getDefaultPredictionExplanationParams() {
        return super.getDefaultParams();
    }

    @Override
    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    /**
     * Looks up a field named classLabels on the predictor's runtime class. A missing field or an
     * access failure both end in UnsupportedOperationException, and setAccessible lets a private
     * field, such as DRModel's, be read.
     */
    private String[] retrieveClassLabels() {
        try {
            Field classLabelsField = getField(predictor.getClass(), "classLabels");
            if (classLabelsField == null) {
                throw new UnsupportedOperationException("Class labels not available.");
            }
            classLabelsField.setAccessible(true);
            return (String[])classLabelsField.get(predictor);
        } catch (IllegalAccessException e) {
            throw new UnsupportedOperationException("Class labels not available.");
        }
    }

    /**
     * Carries one scoring call to subscribers: the sender, the input row as a map, the class
     * probabilities and how long scoring took.
     */
    private static class ScoreEventInfo extends ScoreEventInfoBase<Map<String, ?>, Map<String, Double>> implements ClassificationScoreEventInfo {

        ScoreEventInfo(IPredictorInfo sender, Map<String, ?> input, Map<String, Double> output, Duration duration) {
            super(sender, input, output, duration);
        }

        @Override
        public Map<String, ?> getInput() {
            return input;
        }

        @Override
        public Map<String, Double> getOutput() {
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

    /**
     * This is the same event whose subscriber list decides whether the iterable and explanation
     * paths publish results.
     */
    @Override
    public Event<ClassificationScoreEventInfo> getScoreEvent() {
        return scoreEvent;
    }
}
