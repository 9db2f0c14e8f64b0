package com.dorralin.general.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.time.DRTimeUnit;
import com.dorralin.common.v1_4_14.time.TimeUtils;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.TimeSeriesOptions;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Turns the rows of a time-series request into the rows its vertices score. From the model's meta
 * info it reads each row's date (a string predictor, in the model's date format), its series (a
 * string predictor; none for a single series) and its target (a double predictor). It finds the
 * forecast points of the request and, for each, gives every row after the point whose forecast
 * distance lies in the forecast window its timestamp, distance, series id and the history of its
 * series: the rows with a target from the start of the feature derivation window to the point.
 * <p>
 * A scored row's numeric part is its date in epoch seconds, then the double predictors other than
 * the target; its string part is the string predictors.
 */
final class TimeSeriesRows implements Serializable {
    private static final long serialVersionUID = 1L;

    static final String TARGET_COLUMN = "Target-Column";

    private final String dateFormat;
    private final int dateIndex;
    private final int seriesIndex;
    private final int targetIndex;
    private final int stepCount;
    private final DRTimeUnit stepUnit;
    private final int[] featureDerivationWindow;
    private final int[] forecastWindow;

    /** The rows of one forecast point, to be scored in one pass. */
    static final class Batch {
        final long forecastPoint;
        final List<BaseDataStructure> rows;

        Batch(long forecastPoint, List<BaseDataStructure> rows) {
            this.forecastPoint = forecastPoint;
            this.rows = rows;
        }
    }

    TimeSeriesRows(Map<String, String> metaInfo, String[] doublePredictors, String[] stringPredictors) throws IOException {
        Map<String, String> info = metaInfo == null ? Map.of() : metaInfo;
        try {
            dateFormat = Objects.requireNonNull(info.get("Date-Format"), "Date-Format");
            dateIndex = indexOf(stringPredictors, info.get("Date-Index-Field"), "Date-Index-Field", "string");
            String seriesColumn = info.get("Series-ID-Column");
            seriesIndex = seriesColumn == null ? -1 : indexOf(stringPredictors, seriesColumn, "Series-ID-Column", "string");
            targetIndex = indexOf(doublePredictors, info.get(TARGET_COLUMN), TARGET_COLUMN, "double");
            String[] step = pair(Objects.requireNonNull(info.get("Time-Step"), "Time-Step"));
            stepCount = Integer.parseInt(step[0]);
            stepUnit = DRTimeUnit.getEnum(step[1]);
            String fdw = info.get("Feature-Derivation-Window");
            featureDerivationWindow = fdw == null ? null : window(fdw);
            forecastWindow = window(Objects.requireNonNull(info.get("Forecast-Window"), "Forecast-Window"));
        } catch (RuntimeException e) {
            throw new IOException("The time-series meta info is incomplete or wrong: " + e.getMessage(), e);
        }
        if (stepCount < 1) {
            throw new IOException("The time step must be at least one unit");
        }
    }

    private static int indexOf(String[] names, String name, String key, String kind) {
        int index = Arrays.asList(names).indexOf(Objects.requireNonNull(name, key));
        if (index < 0) {
            throw new IllegalArgumentException(key + " " + name + " is not among the " + kind + " predictors");
        }
        return index;
    }

    /** "[a,b]" gives {a, b}, trimmed. */
    private static String[] pair(String text) {
        String[] parts = text.trim().substring(1, text.trim().length() - 1).split(",");
        if (parts.length != 2) {
            throw new IllegalArgumentException(text + " is not a pair");
        }
        return new String[] {parts[0].trim(), parts[1].trim()};
    }

    /** "[-24,-1]" gives {1, 24}: signs are dropped and the smaller value comes first. */
    private static int[] window(String text) {
        String[] parts = pair(text);
        int first = Math.abs(Integer.parseInt(parts[0]));
        int second = Math.abs(Integer.parseInt(parts[1]));
        return new int[] {Math.min(first, second), Math.max(first, second)};
    }

    /** One input row with its date (epoch milliseconds), series and target (null when missing). */
    private static final class Dated {
        final Row row;
        final long date;
        final String series;
        final Double target;

        Dated(Row row, long date, String series, Double target) {
            this.row = row;
            this.date = date;
            this.series = series;
            this.target = target;
        }
    }

    /**
     * The batches of a request, one per forecast point that has rows to forecast, in the order of
     * the points; within a batch the rows keep their input order.
     */
    List<Batch> batches(List<Row> rows, TimeSeriesOptions options) {
        List<Dated> dated = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            String date = row.getStrings()[dateIndex];
            if (date.isEmpty()) {
                throw new IllegalArgumentException("Row " + i + " has no date");
            }
            double target = row.getDoubles()[targetIndex];
            dated.add(new Dated(row, TimeUtils.parseDate(date, dateFormat), seriesIndex < 0 ? null : row.getStrings()[seriesIndex],
                    Double.isNaN(target) ? null : target));
        }
        List<Batch> batches = new ArrayList<>();
        for (long forecastPoint : forecastPoints(dated, options)) {
            List<BaseDataStructure> batch = new ArrayList<>();
            Map<String, List<BaseDataStructure>> histories = new HashMap<>();
            for (Dated row : dated) {
                int distance = row.date > forecastPoint ? distance(forecastPoint, row.date) : -1;
                if (distance >= forecastWindow[0] && distance <= forecastWindow[1]) {
                    BaseDataStructure scored = structure(row, distance);
                    scored.history = histories.computeIfAbsent(row.series, series -> history(dated, series, forecastPoint));
                    batch.add(scored);
                }
            }
            if (!batch.isEmpty()) {
                batches.add(new Batch(forecastPoint, batch));
            }
        }
        if (batches.isEmpty()) {
            throw new IllegalArgumentException("No row to forecast: rows dated after the forecast point, within the forecast window "
                    + Arrays.toString(forecastWindow) + ", are needed");
        }
        return batches;
    }

    /** The options' point, the points of their date range, or else the latest date with a target. */
    private List<Long> forecastPoints(List<Dated> rows, TimeSeriesOptions options) {
        if (options != null && options.getRequestType() == TimeSeriesOptions.RequestType.FORECAST_DATE_RANGE) {
            List<Long> points = new ArrayList<>();
            long end = TimeUtils.parseDate(options.getEndDate(), dateFormat);
            long start = TimeUtils.parseDate(options.getStartDate(), dateFormat);
            for (int k = 0; stepUnit.add(start, k * stepCount) <= end; k++) {
                points.add(stepUnit.add(start, k * stepCount));
            }
            return points;
        }
        if (options != null && options.getForecastPoint() != null) {
            return List.of(TimeUtils.parseDate(options.getForecastPoint(), dateFormat));
        }
        return List.of(rows.stream().filter(r -> r.target != null).mapToLong(r -> r.date).max()
                .orElseThrow(() -> new IllegalArgumentException("No row has a target, so no forecast point can be found")));
    }

    /**
     * The units from the forecast point to the date, a whole number of time steps; -1 past the
     * forecast window. A date between two steps is off the model's time grid.
     */
    private int distance(long forecastPoint, long date) {
        for (int k = 1; k * stepCount <= forecastWindow[1]; k++) {
            long gridDate = stepUnit.add(forecastPoint, k * stepCount);
            if (gridDate == date) {
                return k * stepCount;
            }
            if (gridDate > date) {
                throw new IllegalArgumentException("The row dated " + date / 1000 + " s is not on the time grid of "
                        + stepCount + " " + stepUnit + " from the forecast point " + forecastPoint / 1000 + " s");
            }
        }
        return -1;
    }

    /** The series' rows with a target from the start of the feature derivation window to the point, by date. */
    private List<BaseDataStructure> history(List<Dated> rows, String series, long forecastPoint) {
        long from = featureDerivationWindow == null ? Long.MIN_VALUE : stepUnit.add(forecastPoint, -featureDerivationWindow[1]);
        List<BaseDataStructure> history = new ArrayList<>();
        rows.stream().filter(r -> r.target != null && Objects.equals(r.series, series) && r.date >= from && r.date <= forecastPoint)
                .sorted(Comparator.comparingLong(r -> r.date)).forEach(r -> {
                    BaseDataStructure h = structure(r, 0);
                    h.target = r.target;
                    history.add(h);
                });
        return history;
    }

    private BaseDataStructure structure(Dated row, int distance) {
        double[] doubles = row.row.getDoubles();
        BaseDataStructure s = new BaseDataStructure();
        s.d = new DenseDoubleArray(doubles.length);
        s.d.set(0, row.date / 1000.0);
        for (int i = 0, j = 1; i < doubles.length; i++) {
            if (i != targetIndex) {
                s.d.set(j++, doubles[i]);
            }
        }
        s.s = row.row.getStrings();
        s.timestamp = row.date;
        s.forecast_distance = distance;
        s.seriesId = row.series;
        return s;
    }
}
