/*
 * Describes a time-series request as one value whose final fields are set only through the nested
 * Builder. The Builder fixes the request type and leaves the unused fields null: a single-point
 * request has no start or end date, and a range request has no forecast point.
 */
package com.dorralin.prediction;

import java.io.Serializable;

/**
 * What a time-series request asks for: one forecast point (null lets the rows decide) or the
 * forecast points of a date range. Dates stay text, in the model's date format.
 */
public class TimeSeriesOptions implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum RequestType { SINGLE_FORECAST_POINT, FORECAST_DATE_RANGE }

    /**
     * Decides which of the other three fields carry a value.
     */
    private final RequestType requestType;
    private final String forecastPoint;
    private final String startDate;
    private final String endDate;

    private TimeSeriesOptions(RequestType requestType, String forecastPoint, String startDate, String endDate) {
        this.requestType = requestType;
        this.forecastPoint = forecastPoint;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public RequestType getRequestType() {
        return requestType;
    }

    public String getForecastPoint() {
        return forecastPoint;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public static class Builder {

        public Builder() {
        }

        /**
         * Same as passing a null forecast point to the overload below.
         */
        public TimeSeriesOptions buildSingleForecastPointRequest() {
            return buildSingleForecastPointRequest(null);
        }

        public TimeSeriesOptions buildSingleForecastPointRequest(String forecastPoint) {
            return new TimeSeriesOptions(RequestType.SINGLE_FORECAST_POINT, forecastPoint, null, null);
        }

        /**
         * Both dates are stored as given; nothing here checks them for null or for their order.
         */
        public TimeSeriesOptions buildForecastDateRangeRequest(String startDate, String endDate) {
            return new TimeSeriesOptions(RequestType.FORECAST_DATE_RANGE, null, startDate, endDate);
        }
    }
}
