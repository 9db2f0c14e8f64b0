package com.dorralin.prediction;

import java.util.HashMap;
import java.util.Map;

/**
 * The shape of prediction_explanation_initialization.json as gson reads it. An absent key takes
 * the default of ExplanationParamsImpl.
 */
public class ExplanationParamsJson {

    private int maxCodes;
    private double thresholdHigh = Double.NaN;
    private double thresholdLow = Double.NaN;
    private Explanation.ExplanationType type = Explanation.ExplanationType.XEMP;
    private Map<String, FeatureImpact<?>> featureImpact = new HashMap<>();

    public ExplanationParams initialize() {
        return new ExplanationParamsImpl(maxCodes, thresholdHigh, thresholdLow, type, featureImpact);
    }
}
