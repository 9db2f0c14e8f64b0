/*
 * Declares a time-series model that scores a single prepared Row, or a list of Rows under the
 * given request options.
 */
package com.dorralin.prediction;

import java.util.ArrayList;
import java.util.List;

/**
 * A time-series model scoring prepared rows.
 */
public interface TimeSeriesPredictor {

    double score(Row row) throws Exception;

    String[] get_double_predictors();

    String[] get_string_predictors();

    List<TimeSeriesScore<Double>> score(ArrayList<Row> rows, TimeSeriesOptions options);
}
