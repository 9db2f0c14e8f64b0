package com.dorralin.prediction;

import java.io.Serializable;

/**
 * One forecast: the value, the series it belongs to (null for a single series), its timestamp and
 * forecast point (epoch milliseconds) and its forecast distance.
 */
public class TimeSeriesScore<T> implements Score<T>, Serializable {
    private static final long serialVersionUID = 1L;

    private final T score;
    private final String seriesId;
    private final Long timestamp;
    private final Long forecastPoint;
    private final double forecastDistance;

    public TimeSeriesScore(T score, String seriesId, Long timestamp, Long forecastPoint, double forecastDistance) {
        this.score = score;
        this.seriesId = seriesId;
        this.timestamp = timestamp;
        this.forecastPoint = forecastPoint;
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

    public Long getForecastPoint() {
        return forecastPoint;
    }

    public double getForecastDistance() {
        return forecastDistance;
    }
}
