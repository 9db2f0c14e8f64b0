package com.dorralin.prediction;

import java.time.Duration;
import java.util.Map;

/**
 * One regression score call, as its subscribers see it.
 */
public interface RegressionScoreEventInfo {

    Map<String, ?> getInput();

    Double getOutput();

    Duration getDuration();

    IPredictorInfo getSender();
}
