package com.dorralin.prediction;

import java.io.Serializable;

/**
 * One forecast: the value, the series it belongs to, its timestamp and its forecast distance.
 */
public class TimeSeriesScore<T> implements Score<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final T score;
    private final String seriesId;
    private final Long timestamp;
    private final double forecastDistance;

    public TimeSeriesScore(T score, String seriesId, Long timestamp, double forecastDistance) {
        this.score = score;
        this.seriesId = seriesId;
        this.timestamp = timestamp;
        this.forecastDistance = forecastDistance;
    }

    @Override
    public T getScore() {
        return score;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public double getForecastDistance() {
        return forecastDistance;
    }
}
