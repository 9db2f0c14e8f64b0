/*
 * Declares explanation settings as getter and with-method pairs, one pair per setting: the low and
 * high thresholds, the maximum code count, the explanation type and the feature impacts.
 */
package com.dorralin.prediction;

import java.util.Map;

/**
 * Settings of prediction explanations; every with-method returns a changed copy.
 */
public interface ExplanationParams {

    double getThresholdLow();

    ExplanationParams withThresholdLow(double low);

    double getThresholdHigh();

    ExplanationParams withThresholdHigh(double high);

    int getMaxCodes();

    ExplanationParams withMaxCodes(int codes);

    Explanation.ExplanationType getType();

    ExplanationParams withType(Explanation.ExplanationType type);

    Map<String, FeatureImpact<?>> getFeatureImpact();

    ExplanationParams withFeatureImpact(Map<String, FeatureImpact<?>> map);
}
