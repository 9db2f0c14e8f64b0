package com.dorralin.prediction;

import java.util.HashMap;
import java.util.Map;

/**
 * The shape of prediction_explanation_initialization.json as gson reads it. An absent key takes
 * the default of ExplanationParamsImpl.
 */
public class ExplanationParamsJson {

    private Integer maxCodes;
    private Double thresholdHigh;
    private Double thresholdLow;
    private Explanation.ExplanationType type;
    private Map<String, FeatureImpact<?>> featureImpact;

    public ExplanationParams initialize() {
        return new ExplanationParamsImpl(
                maxCodes == null ? 0 : maxCodes,
                thresholdHigh == null ? Double.NaN : thresholdHigh,
                thresholdLow == null ? Double.NaN : thresholdLow,
                type == null ? Explanation.ExplanationType.XEMP : type,
                featureImpact == null ? new HashMap<>() : featureImpact);
    }
}
