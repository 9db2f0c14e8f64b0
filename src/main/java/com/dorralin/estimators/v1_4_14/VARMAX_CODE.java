/*
 * Scores a multi-series autoregressive moving-average model with a per-series trend term, whose
 * coefficients and training state are loaded by readParameters. predict sorts the incoming rows,
 * gathers each series' history, and calls merge_target to lay that history onto a time grid that
 * update_grid extends, with generate_random computing residuals for the new grid rows. It then
 * calls forecast once per forecast origin and maps each predicted step back to the rows in their
 * input order. Series values live in flat lists laid out row by row, with one grid time per row
 * and one column per series_map entry.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.TTSBaseEstimator;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import com.dorralin.common.v1_4_14.numpy.NP;
import com.dorralin.common.v1_4_14.time.DRTimeUnit;
import com.dorralin.common.v1_4_14.tuple.Tuple;
import com.dorralin.common.v1_4_14.util.DRArrayList;
import com.dorralin.common.v1_4_14.util.DRList;
import com.dorralin.common.v1_4_14.util.DRListReader;
import com.dorralin.transformers.v1_4_14.StandaloneHistoryRegularizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

@SuppressWarnings({ "serial", "nls" })
public class VARMAX_CODE extends TTSBaseEstimator{

    private static final long serialVersionUID = 1L;

    // Maps a series id to its column in the flat per-row lists; its size is the series count that
    // every index formula multiplies by.
    protected Map<String, Integer> series_map;

    protected DRList<Integer> order;

    // Training values in the flat row-by-series layout, which merge_target copies into the front
    // of any extended target.
    protected DRList<Double> target;

    // Only its size is used: merge_target compares it with grid length times series count to
    // decide whether the grid grew.
    protected DRList<Double> fitted_values;

    // Residuals in the same layout as target; generate_random copies them first and computes new
    // ones after their end.
    protected DRList<Double> random_var;

    // Forecast origins with a grid position below this are skipped in predict, and their rows keep
    // a prediction of 0.
    protected long needed_points;

    // Set only when bytes remain in the stream after the coefficients; update_grid uses it to
    // produce evenly spaced dates.
    protected StandaloneHistoryRegularizer regularizer;

    // One intercept per series, added at every forecast step.
    protected DRList<Double> trend_coef;
    // Lag coefficients laid out as [lag, equation, series], so the lag count is the size divided
    // by the series count squared; ma_coef uses the same layout.
    protected DRList<Double> ar_coef;
    protected DRList<Double> ma_coef;

    protected DRList<Double> S_ma_coef;
    protected DRList<Double> S_ar_coef;

    // Key that records a row's input position: two keys are equal when series id, timestamp and
    // forecast distance all match, with null matching only null.
    class Point {
        String seriesId;
        Long timestamp;
        Long forecase_distance;

        public Point(String seriesId, Long timestamp, Long forecase_distance) {
            this.seriesId = seriesId;
            this.timestamp = timestamp;
            this.forecase_distance = forecase_distance;
        }

        @Override
        public String toString() {
            return seriesId + "-" + timestamp + "-" + forecase_distance;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((this.forecase_distance == null) ? 0 : this.forecase_distance.hashCode());
            result = prime * result + ((this.seriesId == null) ? 0 : this.seriesId.hashCode());
            result = prime * result + ((this.timestamp == null) ? 0 : this.timestamp.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Point other = (Point)obj;
            if (this.forecase_distance == null) {
                if (other.forecase_distance != null) {
                    return false;
                }
            } else if (!this.forecase_distance.equals(other.forecase_distance)) {
                return false;
            }
            if (this.seriesId == null) {
                if (other.seriesId != null) {
                    return false;
                }
            } else if (!this.seriesId.equals(other.seriesId)) {
                return false;
            }
            if (this.timestamp == null) {
                if (other.timestamp != null) {
                    return false;
                }
            } else if (!this.timestamp.equals(other.timestamp)) {
                return false;
            }
            return true;
        }
    }

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        // The stream must supply the fields in exactly this order; the regularizer is optional and
        // is read last.
        validatedSerialVersionUID(serialVersionUID, dis);
        // read regular values
        this.dateFormat = dis.readString();
        this.series_map = dis.readStringIntMap();
        this.order = DRListReader.readIntArray(dis);
        this.target = DRListReader.readDoubleArray(dis);
        this.fitted_values = DRListReader.readDoubleArray(dis);
        this.random_var = DRListReader.readDoubleArray(dis);
        this.init_common_grid = DRListReader.readDateArray(dis, this.dateFormat);
        this.internal_reg = dis.readBoolean();
        this.is_row_based = dis.readBoolean();
        this.time_step = Tuple.create(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        this.needed_points = dis.readInt();
        this.trend_coef = DRListReader.readDoubleArray(dis);
        this.ar_coef = DRListReader.readDoubleArray(dis);
        this.ma_coef = DRListReader.readDoubleArray(dis);
        // try reading an object
        if (dis.available() > 0) { // serialized java object
            this.regularizer = new StandaloneHistoryRegularizer(dis);
        }
        log.log("dateFormat: " + this.dateFormat);
        log.log("series_map: " + this.series_map);
        log.log("order: " + this.order);
        log.log("target: " + this.target);
        log.logPythonTimeUnit("common_grid", this.init_common_grid);
        log.logDates("common_grid", this.init_common_grid);
        log.log("fitted_values: " + this.fitted_values);
        log.log("internal_reg: " + this.internal_reg);
        log.log("is_row_based: " + this.is_row_based);
        log.log("random_var: " + this.random_var);
        log.log("time_step: " + this.time_step.getFirstItem() + " " + this.time_step.getSecondItem());
        log.log("needed_points: " + this.needed_points);
        log.log("trend_coef: " + this.trend_coef);
        log.log("ar_coef: " + this.ar_coef);
        log.log("ma_coef: " + this.ma_coef);
        log.log("S_ma_coef: " + this.S_ma_coef);
        log.log("S_ar_coef: " + this.S_ar_coef);
        log.log("regularizer: " + this.regularizer);
    }

    @Override
    public IEnumerable<Double> predict(IEnumerable<BaseDataStructure> in) throws Exception {
        log.log("Call predict");
        // Start from the grid saved at load time; it may be replaced during scoring and is removed
        // again before returning.
        set_this_common_grid(this.init_common_grid);

        if (!in.iterator().hasNext()) { // TODO - should not be an exception
            throw new IllegalArgumentException("Could not perform scoring on empty collection of rows");
        }

        // sort by timestamp, then by series, then by forecast distance
        Map<Point, Integer> originalIndex = new HashMap<>();
        Map<String, Integer> seriesIds = new HashMap<>();
        List<BaseDataStructure> sortedIn = in.toList();
        for (BaseDataStructure bds : sortedIn) {
            // The timestamp comes from the first feature value and is stored on the row, so both
            // the sort and the keys use it.
            bds.timestamp = getTimeStamp(bds.d.get(0));
            // Records the row's position in the caller's order, used at the end to put each
            // prediction back.
            originalIndex.put(new Point(bds.seriesId, bds.timestamp, (long)bds.forecast_distance), originalIndex.size());
            if (!seriesIds.containsKey(bds.seriesId)) {
                // Series are numbered by first appearance, and that number sets their order in the
                // sort below.
                seriesIds.put(bds.seriesId, seriesIds.size());
            }
        }

        // Example: rows at the same time for A fd 2, B fd 1 and A fd 1, with A seen first, sort as
        // A fd 1, A fd 2, B fd 1.
        sortedIn.sort((o1, o2) -> {
            Long leftTimestamp = o1.timestamp;
            Long rightTimestamp = o2.timestamp;
            if (!leftTimestamp.equals(rightTimestamp)) {
                return leftTimestamp.compareTo(rightTimestamp);
            }

            Integer leftSeriesId = seriesIds.get(o1.seriesId);
            Integer rightSeriesId = seriesIds.get(o2.seriesId);
            if (leftSeriesId == null || leftSeriesId.equals(rightSeriesId)) {
                Double leftFD = o1.forecast_distance;
                Double rightFD = o2.forecast_distance;
                return  leftFD.compareTo(rightFD);
            } else {
                return leftSeriesId.compareTo(rightSeriesId);
            }
        });

        // the DRList<> variables are used to prepare the prediction request
        DRList<Long> X = new DRArrayList<>();
        DRList<Long> forecast_distance = new DRArrayList<>();
        DRList<Double> target = new DRArrayList<>();
        DRList<String> csd = new DRArrayList<>();

        // Sorted by time, then by series number; the TreeSet drops a second row with the same time
        // and series number.
        class HistoryRow implements Comparable<HistoryRow> {
            Integer seriesId;
            Long X;
            Double target;
            public String seriesValue;
            public HistoryRow(Integer seriesId, String seriesValue, Long X, Double target) {
                this.seriesId = seriesId;
                this.seriesValue = seriesValue;
                this.X = X;
                this.target = target;
            }
            @Override
            public int compareTo(HistoryRow o) {
                if (!this.X.equals(o.X))
                    return this.X.compareTo(o.X);
                else
                    return this.seriesId.compareTo(o.seriesId);
            }
        }
        SortedSet<HistoryRow> history = new TreeSet<>();
        Map<String, Integer> input_series_map = new LinkedHashMap<>();
        log.logBaseDataStructure(new Enumerable<>(sortedIn));
        Iterator iterator = sortedIn.iterator();
        while (iterator.hasNext()) {
            BaseDataStructure row = (BaseDataStructure) iterator.next();
            // History is taken only from the first row of each series that carries it; later rows
            // of that series add none.
            if (row.history != null && !input_series_map.containsKey(row.seriesId)) {
                Iterator historyIterator = row.history.iterator();
                while (historyIterator.hasNext()) {
                    BaseDataStructure history_row = (BaseDataStructure) historyIterator.next();
                    long history_x = this.getTimeStamp(history_row.d.get(0));
                    Number num = (Number) history_row.target;
                    // The series number is the count of series already collected, so it follows
                    // the order in which series with history appear; a missing target becomes NaN.
                    history.add(new HistoryRow(input_series_map.size(), row.seriesId, history_x, num == null ? Double.NaN : num.doubleValue()));
                }
                input_series_map.put(row.seriesId, input_series_map.size());
            }
            csd.add(row.seriesId);
            X.add(row.timestamp);
            log.log("row.timestamp" + row.timestamp);
            forecast_distance.add((long) row.forecast_distance);
            Number numTarget = (Number) row.target;
            // Null targets are skipped, so this list can be shorter than X.
            if (numTarget != null) {
                target.add(numTarget.doubleValue());
            }
        }

        DRList<Long> p_history_X;
        DRList<Long> p_history_forecast_distance;
        DRList<Double> p_history_target;
        DRList<String> p_history_csd;

        // TODO - need to check if history needs to be used at all
        if (history.isEmpty() || X.max() > history.last().X) {
            p_history_X = new DRArrayList<>(history.size());
            p_history_forecast_distance = new DRArrayList<>(history.size());
            p_history_target = new DRArrayList<>(history.size());
            p_history_csd = new DRArrayList<>(history.size());
            for (HistoryRow h : history) {
                p_history_X.add(h.X);
                p_history_target.add(h.target);
                p_history_csd.add(h.seriesValue);
                p_history_forecast_distance.add(0L);
            }
        } else {
            p_history_X = new DRArrayList<>(forecast_distance.size());
            p_history_forecast_distance = new DRArrayList<>(forecast_distance.size());
            p_history_target = new DRArrayList<>(forecast_distance.size());
            p_history_csd = new DRArrayList<>(forecast_distance.size());
            DRList<Long> unique_fd = NP.unique(forecast_distance);
            for (HistoryRow h : history) {
                for (Long h_fd : unique_fd) {
                    p_history_X.add(h.X);
                    p_history_target.add(h.target);
                    p_history_csd.add(h.seriesValue);
                    p_history_forecast_distance.add(h_fd);
                }
            }
        }

        log.logPythonTimeUnit("x:", X);
        log.log("forecast_distance: " + forecast_distance);
        log.log("target: " + target);
        log.logPythonTimeUnit("h_x:", p_history_X);
        log.log("h_forecast_distance: " + p_history_forecast_distance);
        log.log("h_target: " + p_history_target);

        log.log("csd: " + csd);
        log.log("h_csd: " + p_history_csd);

        check_keywords(X, csd);

        // From here on, target holds the history values, not the scored rows' own targets.
        target = p_history_target;
        final DRList<Long> dates = p_history_X;
        final DRList<Long> predict_dates = X;
        final DRList<String> csd_ref = p_history_csd;



        log.log("---Start---predict");
        log.log("X: " + X);
        log.logPythonTimeUnit("dates: ", dates);
        log.log("csd: " + csd);
        log.log("csd_ref: " + csd_ref);
        log.log("forecast_distance: " + forecast_distance);
        log.log("target: " + target);

        DRList<Double> pred = NP.build(X.size(), Double.valueOf(0.0));
        // fd_values is a copy, so the division below leaves forecast_distance as the rows gave it.
        DRList<Long> fd_values = new DRArrayList<>(forecast_distance);
        if (fd_values.isEmpty()) {
            fd_values = NP.build(X.size(), 1L);
        }
        int fd_max = fd_values.max().intValue();
        int fd_min = fd_values.min().intValue();
        log.log("fd_max: " + fd_max);
        log.log("fd_min: " + fd_min);

        // Distances arrive in raw time units; dividing by the step count turns them into grid
        // steps, e.g. a step of 7 with distance 14 gives 2. Integer division drops any remainder.
        int number_of_units = time_step.getFirstItem();
        if (number_of_units > 1) {
            fd_max /= number_of_units;
            fd_min /= number_of_units;
            fd_values.replaceAll(a -> a / number_of_units);
        }
        // The largest distance sets how many steps each forecast call produces.
        final int steps = fd_max;

        // Returns the flat target, its residuals and the grid they are laid on.
        DRList<?>[] y_and_random_errors_and_full_grid = merge_target(target, dates, csd_ref, false);
        DRList<Double> y = (DRList<Double>) y_and_random_errors_and_full_grid[0];
        DRList<Double> random_errors = (DRList<Double>) y_and_random_errors_and_full_grid[1];
        DRList<Long> full_grid = (DRList<Long>) y_and_random_errors_and_full_grid[2];
        // Extend the grid so that every scored timestamp has a slot.
        full_grid = update_grid(full_grid, predict_dates);

        log.log("full_grid: " + full_grid);

        // Each scored time is mapped to a grid position: the digitize result is shifted down by
        // one, and a negative result becomes 0.
        DRList<Long> index = NP.digitize(X, full_grid);
        index.replaceAll(a -> a < 0l ? 0l : a - 1);
        log.log("index: " + index);
        // we need to forecast from max(0, series_start) to max(0,
        // series_end) to take into account "NaN" forecast distance for history
        // also forecast_distance starts from 1
        DRList<Long> index_minus_fd_values = NP.subtract(index, fd_values);
        // Origin is grid position minus steps ahead, e.g. position 10 with distance 2 is forecast
        // from origin 8; both bounds are clamped at 0.
        int fp_start = (int) Math.max(0, index_minus_fd_values.min());
        int fp_end = (int) Math.max(0, index_minus_fd_values.max());

        log.log("fp_start: " + fp_start);
        log.log("fp_end: " + fp_end);

        for (int fp = fp_start; fp < fp_end + 1; fp++) {
            // Origins below needed_points are skipped, so rows forecast from them keep 0.
            if (fp < this.needed_points) {
                continue;
            }
            // Uses rows 0 through fp of y and of the errors, which is (fp+1) times the series
            // count values, and predicts steps rows ahead.
            DRList<Double> fp_pred = this.forecast(y.getFromStart((fp + 1) * series_map.size()),
                    random_errors.getFromStart((fp + 1) * series_map.size()), steps);
            int current_fp_for_function = fp;
            // Selects the rows whose own origin equals fp.
            DRList<Integer> mask = NP.getIndexesWhere(index, fd_values, (grid_index, fd) -> (grid_index - fd) == current_fp_for_function);

            if (!mask.isEmpty()) {
                log.log("fp_pred: " + fp_pred);
                log.log("mask: " + mask);
                for (Integer j : mask) {
                    // Rows whose series the model does not know keep a prediction of 0.
                    if (series_map.containsKey(csd.get(j))) {
                        // Picks block fd-1 of the forecast plus the series column, e.g. 3 series,
                        // column 1, distance 2 gives 1 + 1*3 = 4.
                        int indexPred = (int) (series_map.get(csd.get(j)) + (fd_values.get(j) - 1) * series_map.size());
                        log.log("indexPred: " + indexPred);
                        Double predValue = fp_pred.get(indexPred);
                        log.log("update pred[" + j + "]=" + predValue);
                        pred.set(j, predValue);
                    }
                }
            }
        }

        log.log("pred: " + pred);
        log.log(originalIndex);
        // csd, X and forecast_distance are in sorted order, so each key finds the input position
        // of pred[i].
        DRList<Double> pred_unsorted = NP.build(pred.size(), 0.0);
        for (int i = 0; i < pred.size(); i++) {
            // The row's own forecast distance, so the key matches the one stored on input.
            final Long forecase_distance = forecast_distance.get(i);
            Point key = new Point(csd.get(i),X.get(i), forecase_distance );
            pred_unsorted.set(originalIndex.get(key), pred.get(i));
        }
        // Removes the grid that was set at the start of predict.
        this.remove_this_common_grid();
        return new Enumerable<>(pred_unsorted);
    }

    /*
     * merge the user's target e.g. given current training process and predict date range i.e. Values will be NAN.
     * generate random error random residuals
     * return updated grid if more points are required
     */
    private DRList<?>[] merge_target(DRList<Double> target, DRList<Long> dates, DRList<String> csd, boolean update_grid) {
        log.log("Call merge_target");
        log.log("target: " + target);
        log.log("this.target: " + this.target);
        // With no history, the stored training values, residuals and grid are returned unchanged.
        if (target.isEmpty()) {
            return new DRList[]{this.target, this.random_var, this_common_grid()};
        }
        DRList<Long> fd_dates_unique = NP.unique(dates);
        // Extend the grid to cover every history date.
        DRList<Long> full_grid = update_grid(this_common_grid(), fd_dates_unique);

        log.log("full_grid: " + full_grid);

        // If the extended grid adds no rows beyond those the model was fit on, the stored arrays
        // already match it.
        if (full_grid.size() * series_map.size() == this.fitted_values.size()) {
            return new DRList[]{this.target, this.random_var, full_grid};
        }

        // New slots start as NaN so that gaps can be found after the history is written in.
        DRList<Double> full_target = NP.build(full_grid.size() * series_map.size(), Double.NaN);
        DRList<Double> full_random_var = NP.build(full_target.size(), Double.valueOf(0.0));
        log.log("full_target: " + full_target);

        DRList<Long> old_grid = this_common_grid();
        // The date index is computed against the extended grid; the old grid is then restored
        // unless update_grid asks to keep the new one.
        set_this_common_grid(full_grid);
        DRList<Long> index = _get_date_index(dates);

        if (!update_grid) {
            set_this_common_grid(old_grid);
        }

        log.log("target: " + this.target);
        // Training values fill the front, and history then overwrites by grid row and series
        // column, e.g. row 4, column 1 with 2 series lands at 4*2+1 = 9.
        full_target.replaceFromStartWith(this.target);
        log.log("full_target: " + full_target);

        int count = 0;
        for (int index_i = 0; index_i < index.size(); index_i++) {
            int i = index.get(index_i).intValue();
            String sid = csd.get(index_i);
            if (series_map.containsKey(sid)) {
                full_target.set(i * series_map.size() + series_map.get(sid), target.get(count));
            }
            // count moves in step with index_i, taking one target per dated history row.
            count += 1;
        }

        if (full_target.contains(Double.NaN)) {
            DRList<Integer> indexNaN = NP.getIndexesWhere(full_target, a -> a.isNaN());
            log.log("indexNaN: " + indexNaN);
            // TODO - assumes there are no consecutive nulls
            for (Integer i_NaN : indexNaN) {
                // Each NaN takes the value of the same series one grid row earlier; positions are
                // visited in ascending order.
                full_target.set(i_NaN, full_target.get(i_NaN - series_map.size()));
            }
        }

        // Residuals for the new rows are computed from the filled target.
        full_random_var = generate_random(full_target, random_var);

        log.log("full_target: " + full_target);
        log.log("full_random_var: " + full_random_var);
        log.log("full_grid: " + full_grid);
        log.log("End merge_target");
        return new DRList[]{full_target, full_random_var, full_grid};
    }

    private DRList<Long> update_grid(DRList<Long> grid, DRList<Long> pred_grid) {
        log.log("Call update_grid");
        log.logPythonTimeUnit("grid", grid);
        log.logPythonTimeUnit("pred_grid", pred_grid);
        if (pred_grid.isEmpty()) {
            return grid;
        }
        // The earliest new date picks an anchor: the grid point just before the first grid point
        // at or after that date, at least index 0, or the last grid point when no grid point
        // reaches it.
        DRList<Long> unique_grid = NP.unique(pred_grid);
        DRList<Integer> add_grid = NP.getIndexesWhere(grid, a -> a >= unique_grid.first());
        int add_grid_int;
        if (add_grid.isEmpty()) {
            add_grid_int = grid.size() - 1;
        } else {
            add_grid_int = Math.max(0, add_grid.first() - 1);
        }

        unique_grid.add(0, grid.get(add_grid_int));

        // The regularizer is given placeholder targets of 1.0, and only the dates it returns are
        // used.
        DRList<Double> target = NP.build(unique_grid.size(), Double.valueOf(1.0));
        DRList<Long> dates = this.regularizer.regularize(target, unique_grid)[1];
        dates.remove(0); // remove the element we added to get the right interval
        // Only dates after the current grid end are appended, so no appended date is at or before
        // the grid's last point.
        dates = NP.filter(dates, a -> a > grid.last());

        log.logPythonTimeUnit("dates", dates);
        log.logPythonTimeUnit("grid", grid);

        if (dates.size() == 0) {
            return grid;
        }
        return NP.append(grid, dates);
    }

    private DRList<Double> generate_random(DRList<Double> full_target, DRList<Double> random_var) {
        log.log("Call generate_random");
        // New residuals start right after the stored ones.
        int start = random_var.size();
        DRList<Double> gen_random_var = NP.build(full_target.size(), 0.0);
        gen_random_var.replaceFromStartWith(this.random_var);

        log.log("start: " + start);

        // Each pass handles one grid row: it forecasts one step from all earlier values and stores
        // actual minus predicted. E.g. with 2 series, 10 stored residuals and 14 values, it
        // handles the rows at 10 and 12.
        for (int i = start; i < full_target.size(); i += series_map.size()) {
            log.log("gen_random_var i: " + i);
            // Residuals computed for earlier new rows feed the MA terms of later rows, so the rows
            // must be processed in order.
            DRList<Double> predicted = forecast(full_target.getFromStart(i), gen_random_var.getFromStart(i));
            DRList<Long> flatten_i = NP.range(i, series_map.size());
            log.log("flatten_i: " + flatten_i);
            DRList<Double> target_to_raplace = full_target.getByIndex(flatten_i);
            for (int k = 0; k < target_to_raplace.size(); k++) {
                target_to_raplace.set(k, target_to_raplace.get(k) - predicted.get(k));
            }
            log.log("target_to_raplace: " + target_to_raplace);
            gen_random_var.replaceByIndex(flatten_i, target_to_raplace);
        }
        log.log("End gen_random_var: " + gen_random_var);
        return gen_random_var;
    }

    /*
    return the next time step prediction for multi series.
    e.g y1, y2 are two series with a sample size of n. the code below will return Y1_n+1, Y2_n+1
     */
    private DRList<Double> forecast(DRList<Double> y, DRList<Double> random_erros) {
        // One-step forecast, as used by generate_random.
        return this.forecast(y, random_erros, 1);
    }

    protected DRList<Double> forecast(DRList<Double> y, DRList<Double> random_erros, int steps) {
        log.log("Call forecast");
        log.log("y: " + y);
        log.log("random_erros: " + random_erros);
        log.log("steps: " + steps);
        int n_series = series_map.size();
        log.log("n_series: " + n_series);
        DRList<Double> pred = NP.build(n_series * steps, Double.valueOf(0.0));
        // Coefficient count divided by series count squared gives the lag count, e.g. 8 AR
        // coefficients with 2 series give 2 lags.
        int len_ar = this.ar_coef.isEmpty() ? 0 : this.ar_coef.size() / (n_series * n_series);
        int len_ma = this.ma_coef.isEmpty() ? 0 : this.ma_coef.size() / (n_series * n_series);
        log.log("len_ar: " + len_ar);
        log.log("len_ma: " + len_ma);
        for (int step = 0; step < steps; step++) {

            // The same per-series intercepts, trend_coef[0] through trend_coef[n-1], are added at
            // every step.
            if (!this.trend_coef.isEmpty()) {
                int end_i = step * n_series + n_series;
                int trend_coef_i = 0;
                for (int i = step * n_series; i < end_i; i++) {
                    pred.set(i, pred.get(i) + this.trend_coef.get(trend_coef_i++));
                }
            }
            for (int eq = 0; eq < n_series; eq++) { // one equation per series
                if (len_ar > 0) {
                    for (int n = 0; n < n_series; n++) {
                        for (int i = 0; i < len_ar; i++) {
                            // irow counts back from the last row in y, so lag 0 uses the newest
                            // row; lags that reach past the first row are skipped.
                            int irow = y.size() / n_series - 1 - i;
                            if (irow < 0) {
                                break; // no more rows to use
                            }
                            // pred[step, eq] += ar_coef[i, eq, n] * y[irow, n]
                            int iPred =  step * n_series + eq;
                            // With 2 series, lag 1, equation 0 and series 1, the index is 1*4 +
                            // 0*2 + 1 = 5.
                            int iAr_coef = i * n_series * n_series + eq * n_series + n;
                            int iY = n_series * irow + n;
                            double newPred = pred.get(iPred) + (this.ar_coef.get(iAr_coef) * y.get(iY));
                            pred.set(iPred, newPred);
                            log.log("step:" + step + " eq:" + eq + " n:" + n + " i:" + i + " irow: " + irow);
                            log.log("iPred:" + iPred + " iAr_coef:" + iAr_coef + "iY: " + iY + " new Pred: " + newPred);
                        }
                    }
                }
                if (len_ma > 0) {
                    for (int n = 0; n < n_series; n++) {
                        for (int i = 0; i < len_ma; i++) {
                            int irow = y.size() / n_series - 1 - i;
                            if (irow < 0) {
                                break; // no more rows to use
                            }
                            int iPred =  step * n_series + eq;
                            int iMa_coef = i * n_series * n_series + eq * n_series + n;
                            int iY = n_series * irow + n;
                            // Same layout as the AR terms, but multiplied by past residuals
                            // instead of values.
                            double newPred = pred.get(iPred) + (this.ma_coef.get(iMa_coef) * random_erros.get(iY));
                            pred.set(iPred, newPred);
                        }
                    }
                }
            }
            List<Double> predForStep = pred.subList(step * n_series, step*n_series + n_series); // step => step we are predicting for
            log.log("predForStep: " + predForStep);
            // Appending this step's predictions, with zero residuals, makes them the newest row,
            // so the next step's lag 0 uses them; this changes the lists passed in.
            y.addAll(predForStep);
            random_erros.addAll(NP.build(n_series, Double.valueOf(0.0)));
            log.log("updated y: " + y);
            log.log("updated random_errors: " + random_erros);
        }
        log.log("End forecast pred: " + pred);
        return pred;
    }

    // Rejects scoring that has no timestamps or no series ids.
    private void check_keywords(DRList<Long> dates, DRList<String> csd) {
        if (dates.isEmpty()) {
            throw new IllegalArgumentException("predict empty date data in TTS modeler");
        }
        if (csd.isEmpty()) {
            throw new IllegalArgumentException("predict needs multiseries column");
        }
    }

}
