package com.dorralin.prediction;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One time-series score call, as its subscribers see it.
 */
public interface TimeSeriesRegressionScoreEventInfo {

    ArrayList<Map<String, ?>> getInput();

    List<TimeSeriesScore<Double>> getOutput();

    TimeSeriesOptions getInferenceOptions();

    Duration getDuration();

    IPredictorInfo getSender();
}
