package com.dorralin.prediction;

import java.util.Map;

/**
 * What every public predictor tells about its model.
 */
public interface IPredictorInfo {

    /** The model id without its "dr" prefix, or null when the model has none. */
    String getModelId();

    /** The public predictor interface this predictor implements. */
    Class<?> getPredictorClass();

    ExplanationParams getDefaultPredictionExplanationParams();

    Map<String, String> getModelInfo();
}
