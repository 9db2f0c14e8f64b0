/*
 * Holds the settings for prediction explanations: the maximum code count, the high and low
 * thresholds, the explanation type and per-feature impact data. Each field is final, and every
 * with-method returns a new instance that copies the other four fields. The feature-impact map is
 * stored and handed on by reference, so instances derived from one another share the same map
 * object.
 */
package com.dorralin.prediction;

import java.util.HashMap;
import java.util.Map;

public class ExplanationParamsImpl implements ExplanationParams {

    private final int maxCodes;
    private final double thresholdHigh;
    private final double thresholdLow;
    private final Explanation.ExplanationType type;
    private final Map<String, FeatureImpact<?>> featureImpact;

    public ExplanationParamsImpl(int maxCodes, double thresholdHigh, double thresholdLow, Explanation.ExplanationType type,
            Map<String, FeatureImpact<?>> featureImpact) {
        this.maxCodes = maxCodes;
        this.thresholdHigh = thresholdHigh;
        this.thresholdLow = thresholdLow;
        this.type = type;
        this.featureImpact = featureImpact;
    }

    /**
     * Defaults are zero codes, both thresholds NaN, the XEMP type and an empty mutable HashMap.
     */
    public ExplanationParamsImpl() {
        this(0, Double.NaN, Double.NaN, Explanation.ExplanationType.XEMP, new HashMap<>());
    }

    @Override
    public double getThresholdLow() {
        return thresholdLow;
    }

    @Override
    public ExplanationParams withThresholdLow(double low) {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, low, type, featureImpact);
    }

    @Override
    public double getThresholdHigh() {
        return thresholdHigh;
    }

    @Override
    public ExplanationParams withThresholdHigh(double high) {
        return new ExplanationParamsImpl(maxCodes, high, thresholdLow, type, featureImpact);
    }

    @Override
    public int getMaxCodes() {
        return maxCodes;
    }

    @Override
    public ExplanationParams withMaxCodes(int codes) {
        return new ExplanationParamsImpl(codes, thresholdHigh, thresholdLow, type, featureImpact);
    }

    @Override
    public Explanation.ExplanationType getType() {
        return type;
    }

    @Override
    public ExplanationParams withType(Explanation.ExplanationType type) {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, thresholdLow, type, featureImpact);
    }

    @Override
    public Map<String, FeatureImpact<?>> getFeatureImpact() {
        // Returns the stored map itself, so a change made through it is seen by every instance
        // sharing that map.
        return featureImpact;
    }

    @Override
    public ExplanationParams withFeatureImpact(Map<String, FeatureImpact<?>> map) {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, thresholdLow, type, map);
    }

}
