/*
 * Loads explanation settings from a JSON resource stored next to a model's bp.json on the
 * classpath, and turns predictions into explanation scores. A score is the original prediction
 * minus a weighted sum of synthetic predictions, with every value first moved onto a decision
 * scale. That scale is a clipped logit for binary models, a clamped log for log-link metrics, and
 * the raw value otherwise.
 */
package com.dorralin.prediction;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class ExplanationUtil {

    /**
     * The model counts as packaged only when its bp.json is found on the classpath; otherwise
     * default settings are returned without reading any JSON.
     */
    public static ExplanationParams getModelExplanationParams(String modelId) {
        if (!isLoadingFromJar(modelId)) {
            return new ExplanationParamsImpl();
        }

        final String predictionExplanationResourcePath = String.format("/dr%s/prediction_explanation_initialization.json",
                modelId);
        return extractExplanationParamsFromStream(
            ExplanationUtil.class.getResourceAsStream(predictionExplanationResourcePath));
    }

    /**
     * Gson maps the JSON onto ExplanationParamsJson, whose initialize() builds the result; an
     * IOException from the reader becomes an UncheckedIOException.
     */
    public static ExplanationParams extractExplanationParamsFromStream(InputStream paramsStream) {
        final Gson gson = new Gson();
        // The stream is closed once read, whether parsing succeeds or fails.
        try (InputStreamReader reader = new InputStreamReader(paramsStream, StandardCharsets.UTF_8)) {
            final ExplanationParamsJson paramsJson = gson.fromJson(reader, ExplanationParamsJson.class);
            return paramsJson.initialize();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Example: a regression model with a null metric, an original prediction of 10, synthetic
     * predictions [6, 8] and weights [0.5, 0.5] gives 10 − (3 + 4) = 3. The weights array must be
     * at least as long as synthPreds.
     */
    public static double computeScore(double originalPred, double[] synthPreds, double[] weights, boolean isBinary, String metric) {
        double result = 0.0;
        for(int i = 0; i < synthPreds.length; i++) {
            double synthPred = synthPreds[i];
            double weight = weights[i];
            result += weight * toDecisionScale(synthPred, metric, isBinary);
        }
        return (toDecisionScale(originalPred, metric, isBinary) - result);
    }

    public static Score<Map<String, Double>> initializeClassificationScore(Map<String, Double> score, List<Explanation> explanations) {
        return new ClassificationScore(score, explanations);
    }

    public static Score<Double> initializeRegressionScore(double score, List<Explanation> explanations) {
        return new RegressionScore(score, explanations);
    }

    /**
     * Clamps the value into [eps, 1 − eps] before taking log(v / (1 − v)), so 0 and 1 give finite
     * results: with eps 1e-6, 1.0 becomes 0.999999 and the result is about 13.8, while 0.5 gives
     * 0.
     */
    private static Double clipped_logit(Double value, Double eps) {
        value = Math.min(value, 1.0 - eps);
        value = Math.max(value, eps);
        return Math.log(value / (1.0 - value));
    }

    /**
     * The binary check comes first, so a binary model uses the logit whatever metric is named.
     */
    private static Double toDecisionScale(Double value, String metric, boolean isBinary) {
        if (isBinary) {
            return clipped_logit(value, 1e-6);
        }

        if (metric == null) {
            return value;
        }

        switch (metric) {
        case "Poisson Deviance" :
        case "Weighted Poisson Deviance" :
        case "Tweedie Deviance" :
        case "Weighted Tweedie Deviance" :
        case "Gamma Deviance" :
        case "Weighted Gamma Deviance" :
        case "RMSLE" :
        case "Weighted RMSLE" :
            // Values below 1e-6, including 0, are raised to 1e-6 before the log, giving about
            // −13.8 instead of negative infinity.
            return Math.log(Math.max(1e-6, value));
        default :
            return value;
        }
    }

    private static boolean isLoadingFromJar(String modelId) {
        final String bpJsonResource = String.format("/dr%s/bp.json", modelId);
        URL resourceUrl = ExplanationUtil.class.getResource(bpJsonResource);

        return (resourceUrl != null);
    }

}
