package com.dorralin.common.v1_4_14.util;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * The time-series tasks' debug trace, written at java.util.logging level FINE, so it is quiet
 * unless that level is enabled for this class's logger. A deserialized instance resolves to the
 * single one.
 */
public final class DRLogger implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final DRLogger INSTANCE = new DRLogger();
    private static final Logger LOGGER = Logger.getLogger(DRLogger.class.getName());

    private DRLogger() {
    }

    public static DRLogger getInstance() {
        return INSTANCE;
    }

    public void log(Object message) {
        LOGGER.fine(() -> String.valueOf(message));
    }

    /** The times (epoch milliseconds) in Python's unit, epoch seconds. */
    public void logPythonTimeUnit(String label, List<Long> times) {
        if (LOGGER.isLoggable(Level.FINE)) {
            log(label + " " + times.stream().map(t -> String.valueOf(t / 1000.0)).collect(Collectors.joining(", ", "[", "]")));
        }
    }

    /** The times (epoch milliseconds) as UTC dates. */
    public void logDates(String label, List<Long> times) {
        if (LOGGER.isLoggable(Level.FINE)) {
            log(label + " " + times.stream().map(t -> Instant.ofEpochMilli(t).toString()).collect(Collectors.joining(", ", "[", "]")));
        }
    }

    public void logBaseDataStructure(IEnumerable<BaseDataStructure> rows) {
        if (LOGGER.isLoggable(Level.FINE)) {
            for (BaseDataStructure row : rows) {
                log("row seriesId=" + row.seriesId + " timestamp=" + row.timestamp
                        + " forecast_distance=" + row.forecast_distance + " target=" + row.target);
            }
        }
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
