package com.dorralin.common.v1_4_14;

import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.time.DRTimeUnit;
import com.dorralin.common.v1_4_14.tuple.Tuple;
import com.dorralin.common.v1_4_14.util.DRArrayList;
import com.dorralin.common.v1_4_14.util.DRList;
import com.dorralin.common.v1_4_14.util.DRLogger;

import java.util.Collections;
import java.util.List;

/**
 * A time-series estimator. It forecasts whole batches of rows, each holding its date in d[0] as
 * epoch seconds, on a grid of dates in epoch milliseconds: the common grid read with the model,
 * which a predict call installs as its working grid for the calling thread and may extend.
 */
public abstract class TTSBaseEstimator extends BaseEstimator {
    private static final long serialVersionUID = 1L;

    protected final DRLogger log = DRLogger.getInstance();
    protected String dateFormat;
    protected DRList<Long> init_common_grid;
    protected boolean internal_reg;
    protected boolean is_row_based;
    protected Tuple<Integer, DRTimeUnit> time_step;
    private transient ThreadLocal<DRList<Long>> common_grid;

    /** A single row is forecast as a batch of one. */
    @Override
    public double predict(BaseDataStructure in) throws Exception {
        return predict(new Enumerable<>(List.of(in))).iterator().next();
    }

    private synchronized ThreadLocal<DRList<Long>> commonGrid() {
        if (common_grid == null) {
            common_grid = new ThreadLocal<>();
        }
        return common_grid;
    }

    public DRList<Long> this_common_grid() {
        return commonGrid().get();
    }

    /** Installs grid as the working grid; it is used as it is and never changed in place. */
    public void set_this_common_grid(DRList<Long> grid) {
        commonGrid().set(grid);
    }

    public void remove_this_common_grid() {
        commonGrid().remove();
    }

    /** The date of d[0] (epoch seconds) in the grid's unit, epoch milliseconds. */
    protected Long getTimeStamp(double epochSeconds) {
        return Math.round(epochSeconds * 1000);
    }

    /**
     * The position of each date in the working grid. The grid is first extended by time steps past
     * its last date until it reaches the latest date, and dates that still fall off it are inserted
     * in order; the extended grid is installed as the working grid.
     */
    public DRList<Long> _get_date_index(DRList<Long> dates) {
        DRList<Long> grid = new DRArrayList<>(this_common_grid());
        Long latest = dates.max();
        while (grid.last() < latest) {
            long next = time_step.getSecondItem().add(grid.last(), time_step.getFirstItem());
            if (next <= grid.last()) {
                throw new IllegalStateException("The time step " + time_step.getFirstItem() + " " + time_step.getSecondItem() + " does not advance the grid");
            }
            grid.add(next);
        }
        for (Long date : dates) {
            int position = Collections.binarySearch(grid, date);
            if (position < 0) {
                grid.add(-position - 1, date);
            }
        }
        set_this_common_grid(grid);
        DRList<Long> index = new DRArrayList<>(dates.size());
        for (Long date : dates) {
            index.add((long) Collections.binarySearch(grid, date));
        }
        return index;
    }
}
