package com.dorralin.common.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.List;
import java.util.Map;

/**
 * One row as the tasks see it: its numeric part d, its string part s, and the values that travel
 * with it through a blueprint.
 */
public class BaseDataStructure {
    public DoubleArray d;
    public String[] s;
    public double offset;
    public double exposure;
    public double predictions_to_boost;
    public double forecast_distance;
    public Long timestamp;
    public String seriesId;
    public Map<String, Double> naive_prediction;
    public List<BaseDataStructure> history;
    public Object target;
    public int baseline_index;
    public double scale = 1;

    public BaseDataStructure() {
    }

    /** Takes every field of other; the arrays are shared, not copied. */
    public void copy(BaseDataStructure other) {
        d = other.d;
        s = other.s;
        offset = other.offset;
        exposure = other.exposure;
        predictions_to_boost = other.predictions_to_boost;
        forecast_distance = other.forecast_distance;
        timestamp = other.timestamp;
        seriesId = other.seriesId;
        naive_prediction = other.naive_prediction;
        history = other.history;
        target = other.target;
        baseline_index = other.baseline_index;
        scale = other.scale;
    }
}
