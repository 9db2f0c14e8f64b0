/*
 * Forecasts a time series with a fitted ARIMA model whose coefficients, training target, fitted
 * values and residuals are read from the stream. predict collects each row's timestamp, forecast
 * distance and target, plus history attached to a row. It merges known targets onto the common
 * grid with merge_target, extends the grid toward the requested dates with update_grid, and then
 * runs forecast from every forecast point. Each row receives the step matching its forecast
 * distance. The common grid is instance state that is set at the start of predict and removed at
 * its end, and an exception skips that removal. Only AR and MA terms are computed, with one
 * differencing when the order's second entry is positive; trend and seasonal terms raise
 * exceptions.
 */
package com.dorralin.estimators.v1_4_14;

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

import java.util.stream.IntStream;

public class AUTOARIMA_CODE extends TTSBaseEstimator {
    private static final long serialVersionUID = 1L;
    protected DRList<Long> order;
    protected DRList<Double> target;
    protected DRList<Double> fitted_values;
    protected DRList<Double> random_var;
    protected long needed_points;
    protected com.dorralin.transformers.v1_4_14.StandaloneHistoryRegularizer regularizer;
    private DRList<Double> trend_coef;
    private DRList<Double> ar_coef;
    private DRList<Double> ma_coef;
    private DRList<Double> S_ma_coef;
    private DRList<Double> S_ar_coef;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        this.dateFormat = dis.readString();
        this.order = DRListReader.readLongArray(dis);
        this.target = DRListReader.readDoubleArray(dis);
        this.fitted_values = DRListReader.readDoubleArray(dis);
        this.random_var = DRListReader.readDoubleArray(dis);
        this.init_common_grid = DRListReader.readDateArray(dis, dateFormat);
        this.internal_reg = dis.readBoolean();
        this.is_row_based = dis.readBoolean();
        this.time_step = Tuple.create(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        // Read as an int but kept as a long; forecast points below this count are never forecast.
        this.needed_points = dis.readInt();
        this.trend_coef = DRListReader.readDoubleArray(dis);
        this.ar_coef = DRListReader.readDoubleArray(dis);
        this.ma_coef = DRListReader.readDoubleArray(dis);
        this.S_ma_coef = DRListReader.readDoubleArray(dis);
        this.S_ar_coef = DRListReader.readDoubleArray(dis);

        // data validation and regularization parameters
        if (dis.available() > 0) {
            // Built only when bytes remain after the coefficients; without it,
            // _regularize_time_series returns its input unchanged.
            this.regularizer = new com.dorralin.transformers.v1_4_14.StandaloneHistoryRegularizer(dis);
        }

        log.log("dateFormat: " + this.dateFormat);
        log.log("target: " + this.target);
        log.log("order: " + this.order);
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
    public IEnumerable<Double> predict(IEnumerable<com.dorralin.common.v1_4_14.BaseDataStructure> in) {
        // Resets the per-call grid to the one read from the stream, because merge_target reads and
        // replaces it during the call.
        this.set_this_common_grid(this.init_common_grid);
        log.log("Call predict\n");
        if (!in.iterator().hasNext()) {
            throw new IllegalArgumentException("Could not perform scoring on empty collection of rows");
        }
        DRList<Long> X = new DRArrayList<>();
        DRList<Long> forecast_distance = new DRArrayList<>();
        DRArrayList<Double> target = new DRArrayList<>();
        // history needed to refit model
        DRList<Long> history_X = new DRArrayList<>();
        DRList<Long> history_forecast_distance = new DRArrayList<>();
        DRArrayList<Double> history_target = new DRArrayList<>();
        for (com.dorralin.common.v1_4_14.BaseDataStructure row : in) {
            // History is read from the first row whose history yields any entry; later rows'
            // histories are ignored.
            if (row.history != null && history_X.isEmpty()) {
                log.log("Read History");
                row.history.forEach(history_row -> {
                    // The first vector entry is taken as the time value and mapped onto the
                    // model's timestamp scale.
                    history_X.add(this.getTimeStamp((long) history_row.d.get(0)));
                    history_forecast_distance.add((long) history_row.forecast_distance);
                    Number num = (Number) history_row.target;
                    if (num != null) {
                        history_target.add(num.doubleValue());
                    }
                });
            }
            X.add(this.getTimeStamp((long) row.d.get(0)));
            forecast_distance.add((long) row.forecast_distance);
            Number num = (Number) row.target;
            // Null targets are skipped, so target may be shorter than X and does not align with it
            // position by position.
            if (num != null) {
                target.add(num.doubleValue());
            }
        }

        log.logPythonTimeUnit("x:", X);
        log.logDates("x:", X);
        log.log("forecast_distance: " + forecast_distance);
        log.log("target: " + target);

        log.logPythonTimeUnit("h_x:", history_X);
        log.logDates("h_x(format)", history_X);
        log.log("h_forecast_distance: " + history_forecast_distance);
        log.log("h_target: " + history_target);

        // Rows that no forecast point matches keep 0.0 as their prediction.
        DRList<Double> pred = NP.build(X.size(), 0.0);
        // fd_values is the same list as forecast_distance, so the downscaling below changes both.
        DRList<Long> fd_values = forecast_distance;

        log.log("pred: "+ pred);
        log.log("fd_values: "+fd_values);

        int fd_max = fd_values.max().intValue();
        log.log("fd_max: "+fd_max);
        int fd_min = fd_values.min().intValue();
        log.log("fd_min: "+fd_min);

        // time_step contains the number_of_units parameter,
        // We should downscale fd with this number_of_units
        int number_of_units = this.time_step.getFirstItem();
        if (number_of_units > 1) {
            fd_max = fd_max / number_of_units;
            fd_min = fd_min / number_of_units;
            // Integer division floors the distances: with number_of_units 7, a distance of 14
            // becomes 2 and a distance of 10 becomes 1.
            fd_values.replaceAll(fd -> fd / (number_of_units));
        }

        // Every forecast call produces this many steps, enough for the largest downscaled
        // distance.
        int steps = fd_max;

        // Refit with scoring loop is not allowed
        if (!history_target.isEmpty() && !history_X.isEmpty() && !target.isEmpty()) {
            // When history and fresh targets are both present, the history is dropped and the
            // rows' own targets are used.
            history_target.clear();
            history_X.clear();
            log.log("Refit with scoring loop is not allowed");
        }
        // perform predict using only history
        // roll to future start
        DRList<Long> predict_dates = X;
        DRList<Long> dates;
        // With history, the model is conditioned on the history and predicts at X. With targets
        // only, it is conditioned on X and no new dates are added to the grid. With neither,
        // merge_target falls back to the stored training series.
        if (!history_X.isEmpty()) {
            target = history_target;
            dates = history_X;
        } else if (!target.isEmpty()) {
            dates = X;
            predict_dates = new DRArrayList<>();
        } else {
            // initial scoring
            dates = new DRArrayList<>();
        }

        // Element 0 holds the target series, element 1 the residuals and element 2 the grid they
        // are aligned to.
        DRList<?>[] y_and_random_errors_full_grid = this.merge_target(target, dates);
        DRList<Double> y = (DRList<Double>) y_and_random_errors_full_grid[0];
        DRList<Double> random_errors = (DRList<Double>)y_and_random_errors_full_grid[1];
        DRList<Long> full_grid = (DRList<Long>)y_and_random_errors_full_grid[2];

        log.log("y: " + y);
        log.log("random_errors: " + random_errors);
        log.logPythonTimeUnit("full_grid", full_grid);

        // Extends the grid past its last date so that future rows in X have positions to fall
        // into.
        full_grid = this.update_grid(full_grid, predict_dates);
        log.logPythonTimeUnit("full_grid after update_grid", full_grid);
        log.logPythonTimeUnit("X ", X);
        log.logDates("full_grid", full_grid);
        log.logDates("X", X);
        log.log("full_grid" + full_grid);
        log.log("X" + X);
        // Same as clip(index, 1) - 1: 0 and 1 both map to 0, and 5 maps to 4.
        DRList<Long> index = NP.digitize(X, full_grid);
        // index = np.clip(index, 1, None) - 1
        index.replaceAll(idx -> idx == 0L ? 0 : idx - 1);

        log.log("index: " + index);
        log.log("index -1: " + index);

        // fd for each index
        DRList<Long> index_minus_fd_values = NP.subtract(index, fd_values);

        // Negative forecast points are clamped to 0, which the needed_points check below then
        // usually skips.
        int fp_start = (int) Math.max(0, index_minus_fd_values.min());
        int fp_end = (int) Math.max(0, index_minus_fd_values.max());
        log.log("fp_start: " + fp_start);
        log.log("fp_end: " + fp_end);
        for (int fp = fp_start; fp < fp_end+1; fp++) {
            // if we don't have enough history (for example, ar(1) and we have first row in history)
            if (fp < this.needed_points) {
                // Rows whose forecast point has too few earlier values for the model keep their
                // 0.0 prediction.
                continue;
            }

            // Only the first fp + 1 values and residuals are passed in, so each forecast sees the
            // series up to and including position fp.
            DRList<Double> fp_pred = this.forecast(y.getFromStart(fp + 1), random_errors.getFromStart(fp + 1), steps);
            // The lambda needs an effectively final copy of the loop variable.
            int current_fp_for_function = fp;
            DRList<Integer> mask = NP.getIndexesWhere(index, fd_values, (idx, fd) -> idx - fd == current_fp_for_function);
            if (!mask.isEmpty()) {
                log.log("fp_pred: " + fp_pred);
                log.log("mask: " + mask);
                for (Integer j : mask) {
                    // if fd==1 -> -1 for python
                    int fp_pred_index = fd_values.get(j).intValue() - 1;
                    Double predValue = fp_pred.get(fp_pred_index);
                    log.log("update pred[" + j + "]=" + fp_pred.get(fp_pred_index));
                    pred.set(j, predValue);
                }
                log.log("pred: " + pred);
            }
        }

        this.remove_this_common_grid();
        return new Enumerable<>(pred);
    }

    /**
     * Takes the unique prediction dates and prepends the grid date just before the first of them,
     * or the last grid date when none are later. It regularizes that series, drops the prepended
     * anchor and appends only the dates after the grid's end.
     */
    private DRList<Long> update_grid(DRList<Long> grid, DRList<Long> pred_grid) {
        if (pred_grid.isEmpty()) {
            return grid;
        }
        DRList<Long> unique_grid = NP.unique(pred_grid);
        DRList<Integer> add_grid = NP.getIndexesWhere(grid, d -> d >= unique_grid.first());
        // # on loading there another grid
        int add_grid_index;
        if (add_grid.isEmpty()) {
            add_grid_index = grid.size() - 1;
        } else {
            // The clamp keeps the index at 0 when the first matching grid date is the grid's first
            // element.
            add_grid_index = Math.max(0, add_grid.first() - 1);
        }

        unique_grid.add(0, grid.get(add_grid_index));

        // Only the dates of the result are used; the 1.0 values just give the regularizer a target
        // list of matching length.
        DRList<?>[] target_dates = this._regularize_time_series(NP.build(unique_grid.size(), 1.0), unique_grid);
        DRList<Long> dates = (DRList<Long>) target_dates[1];
        dates.remove(0);
        dates = NP.filter(dates, d -> d > grid.last());
        // When no regularized date lies beyond the grid, the grid is returned unchanged.
        if (dates.isEmpty()) {
            return grid;
        }
        return NP.append(grid, dates);
    }

    /**
     * Builds predictions one step at a time. Each step sums the AR dot product over the last
     * len_ar values and the MA dot product over the last len_ma residuals. The step's prediction
     * is appended to y and a zero to the residuals, so later steps build on earlier predictions.
     */
    private DRList<Double> forecast(DRList<Double> y, DRList<Double> random_errors, int steps) {

        log.log("\tCall forecast");
        log.log("y: " + y);
        log.log("random_errors: " + random_errors);
        log.log("steps: " + steps);

        DRList<Double> pred = NP.build(steps, 0.0);
        int len_trend = trend_coef.size();
        int len_ar = ar_coef.size();
        int len_ma = ma_coef.size();
        int len_sma = S_ma_coef.size();
        int len_sar = S_ar_coef.size();
        log.log("len_trend: " + len_trend);
        log.log("len_ar: " + len_ar);
        log.log("len_ma: " + len_ma);
        log.log("len_sma: " + len_sma);
        log.log("len_sar: " + len_sar);
        // Stays null when no differencing is done, which makes restore_lags return the predictions
        // unchanged.
        Double restore_lag_point = null;

        if (len_trend > 0) {
            throw new IllegalArgumentException("forecast len_trend > 0 not implmemented yet");
        }

        if (order.get(1) > 0) {
            // The last level must be saved before differencing, because restore_lags needs it to
            // turn differences back into levels.
            restore_lag_point = y.last();
            y = this.make_lags(y);
            log.log("make lags - y: " + y);
        }

        for (int step = 0; step < steps; step++) {

            if (len_ar > 0) {
                // Coefficients pair, in list order, with the most recent len_ar values of y.
                pred.set(step, pred.get(step) + NP.dot(ar_coef, y.getFromEnd(len_ar)));
            }
            if (len_ma > 0) {
                pred.set(step, pred.get(step) + NP.dot(ma_coef, random_errors.getFromEnd(len_ma)));
            }
            if (len_sar > 0) {
                // Seasonal terms raise inside the loop, so they fail only when steps is at least
                // 1.
                throw new IllegalArgumentException("forecast len_sar > 0 not implmemented yet");
            }

            if (len_sma > 0) {
                throw new IllegalArgumentException("forecast len_sma > 0 not implmemented yet");
            }

            if (len_sar > 0 && len_ar > 0) {
                throw new IllegalArgumentException("forecast len_sar > 0 && len_ar > 0) not implmemented yet");
            }

            if (len_sma > 0 && len_ma > 0) {
                throw new IllegalArgumentException("forecast len_sma > 0 && len_ma > 0) not implmemented yet");
            }

            y.add(pred.get(step));
            // Future residuals are unknown and are taken as zero for the following MA steps.
            random_errors.add(0D);
        }

        pred = this.restore_lags(pred, restore_lag_point);
        if (len_trend > 0) {
            throw new IllegalArgumentException("forecast len_trend > 0) not implmemented yet");
        }

        log.log("y: " + y);
        log.log("random_errors: " + random_errors);
        log.log("forecast pred : " + pred);

        return pred;
    }

    /**
     * rebuild series using lag(1)
     *
     * @param pred
     * @param fp_data - last 'real' point
     * @return
     */
    protected DRList<Double> restore_lags(DRList<Double> pred, Double fp_data) {
        log.log("START restore_lags");
        log.log("pred" + pred);
        log.log("fp_data" + fp_data);

        if (fp_data == null) {
            return pred;
        }
        // The last real level is added to the first predicted difference before the running sum:
        // with last level 10 and differences [1, 2], the result is [11, 13].
        pred.set(0, pred.first() + fp_data);

        DRList<Double> unlagged_pred = NP.cumsum(pred);
        log.log("unlagged_pred" + unlagged_pred);
        return unlagged_pred;
    }

    /**
     * Creates lag(1) transformations
     *
     * @param y
     * @return
     */
    protected DRList<Double> make_lags(DRList<Double> y) {
        // diff returns n - 1 values; the leading 0 keeps the length n so that positions still
        // match y. For example, [3, 5, 4] gives [0, 2, -1].
        DRList<Double> lagged_y = NP.diff(y);
        lagged_y.add(0, 0.0);
        return lagged_y;
    }

    private DRList<?>[] merge_target(DRList<Double> target, DRList<Long> x) {
        // An empty distance list makes merge_target use all targets and dates without filtering.
        return merge_target(target, x, new DRArrayList<Long>());
    }

    private DRList<?>[] merge_target(DRList<Double> target, DRList<Long> dates, DRList<Long> fd) {
        log.log("\tSTART merge_target");

        if (target.isEmpty()) {
            // With no new targets, the stored training target, residuals and current grid are
            // returned as they are.
            return new DRList[]{this.target, this.random_var, this.this_common_grid()};
        }

        DRList<Double> fd_target;
        DRList<Long> fd_dates;
        if (fd.isEmpty()) {
            fd_target = target;
            fd_dates = dates;
        } else {
            Long fd_min = fd.min();
            // Only the rows at the smallest forecast distance are kept, for both targets and
            // dates.
            fd_target = NP.getValuesWhere(target, fd, (t, f) -> f.equals(fd_min));
            fd_dates = NP.getValuesWhere(dates, fd, (t, f) -> f.equals(fd_min));
        }

        log.log("fd: " + fd);
        log.log("fd_target: " + fd_target);
        log.log("fd_dates: " + fd_dates);

        // # todo how to regularize initial grid?
        // # add last element from init grid to the column
        Long fd_date_min = fd_dates.min();
        DRList<Integer> add_grid = NP.getIndexesWhere(this.this_common_grid(), d -> d >= fd_date_min);
        log.log("add_grid:" + add_grid);
        // # on loading there another grid
        int add_grid_index;
        if (add_grid.isEmpty()) {
            add_grid_index = this.this_common_grid().size() - 1;
        } else {
            add_grid_index = Math.max(0, add_grid.first() - 1);
        }

        log.log("add_grid_index: " + add_grid_index);
        // An anchor is prepended: the grid date just before the earliest new date and the stored
        // target at that position. This lets regularization continue from the training grid, and
        // both lists are trimmed again afterwards.
        fd_dates.add(0, this.this_common_grid().get(add_grid_index));
        // The stored target is indexed by the grid position, so it needs at least add_grid_index +
        // 1 values.
        fd_target.add(0, this.target.get(add_grid_index));

        // # regularize using init _common_grid
        DRList<?>[] result = this._regularize_time_series(fd_target, fd_dates);
        DRList<Double> y = (DRList<Double>) result[0];
        dates = (DRList<Long>) result[1];
        // # remove extra point added in init grid
        y.remove(0);
        dates.remove(0);

        // # update this._common_grid with regularized dates
        // # index - array of new positions for dates in common grid
        DRList<Long> saved_grid = this.this_common_grid();
        // #index, full_grid: inplace update this._common_grid by X
        DRList<Long> index = this._get_date_index(dates);
        DRList<Long> full_grid = this.this_common_grid();

        set_this_common_grid(saved_grid);
        // The series spans the largest new position or the fitted length, whichever is longer;
        // positions not filled below stay NaN.
        DRList<Double> full_target = NP.build((int) Math.max(index.max() + 1, fitted_values.size()), Double.NaN);
        DRList<Double> full_random_var = NP.build(full_target.size(), 0.0);
        // When no new position lies past the fitted values, the series is rebuilt as fitted values
        // plus residuals, and the stored residuals are reused.
        if (full_target.size() == fitted_values.size()) {
            // todo check covered in tests?
            full_target = NP.sum(fitted_values, random_var);
            full_random_var = random_var;
        } else {
            // New values go to their grid positions, the leading entries are overwritten with the
            // stored target, and the residuals beyond the stored ones are derived by
            // generate_random.
            full_target.replaceByIndex(index, y);
            log.log("replace by index full_target" + full_target);
            full_target.replaceFromStartWith(this.target);
            log.log("replace full_target" + full_target);
            full_random_var = this.generate_random(full_target, this.random_var);
        }
        log.log("full_target: " + full_target);
        log.log("full_random_var: " + full_random_var);
        log.logPythonTimeUnit("full_grid: ", full_grid);
        log.log("\tEND merge_target");

        return new DRList[]{full_target, full_random_var, full_grid};

    }

    /**
     * Stored residuals fill the first entries. Each later position gets the actual value minus a
     * one-step forecast from everything before it; an actual of 12 against a forecast of 10 gives
     * 2. The loop is ordered because each forecast reads the residuals set just before it, and a
     * NaN target yields a NaN residual.
     */
    private DRList<Double> generate_random(DRList<Double> full_target, DRList<Double> random_var) {
        log.log("\tCall generate_random :" + full_target);
        int  start = random_var.size();
        DRList<Double> gen_random_var = NP.build(full_target.size(), 0.0);
        gen_random_var.replaceFromStartWith(random_var);
        log.log("gen_random_var: " + gen_random_var);
        IntStream.range(start, full_target.size()).forEachOrdered(i -> {
            DRList<Double> predicted = this.forecast(full_target.getFromStart(i), gen_random_var.getFromStart(i), 1);
            log.log("set gen_random_var[ " + i + "] = " + (full_target.get(i) - predicted.first()));
            gen_random_var.set(i, full_target.get(i) - predicted.first());
        });
        return gen_random_var;
    }

    protected DRList<?>[] _regularize_time_series(DRList<Double> y, DRList<Long> dates) {
        DRList<?>[] result =  new DRList[2];
        // # fixme Old models don't have regularizer, this is kind of messy
        if (this.regularizer == null) {
            result[0] = y;
            result[1] = dates;
        } else {
            // The regularizer's result replaces the two-element array, so its element 0 is the
            // target series and element 1 the dates.
            result = this.regularizer.regularize(y, dates);
        }
        return result;
    }

}
