package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

/**
 * One classification score call, as its subscribers see it.
 */
public interface ClassificationScoreEventInfo {

    Map<String, ?> getInput();

    Map<String, Double> getOutput();

    Duration getDuration();

    IPredictorInfo getSender();
}
