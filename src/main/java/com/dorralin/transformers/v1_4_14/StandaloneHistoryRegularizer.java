package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.time.CommonEvent;
import com.dorralin.common.v1_4_14.time.DRTimeUnit;
import com.dorralin.common.v1_4_14.tuple.Tuple;
import com.dorralin.common.v1_4_14.util.DRArrayList;
import com.dorralin.common.v1_4_14.util.DRList;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Puts a series on the regular grid of its time step, as the time-series estimators read it from
 * the tail of their stream: a version tag, the date format, the start date, the time step and the
 * periodicity (each an int and a unit), and the common events in HISTREG's layout. Grid dates
 * outside the common events are skipped.
 */
public class StandaloneHistoryRegularizer implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Tuple<Integer, DRTimeUnit> timeStep;
    private final CommonEventValidator validator;

    public StandaloneHistoryRegularizer(DRDataInputStream dis) throws IOException {
        long version = dis.readLong();
        if (version != serialVersionUID) {
            throw new IOException("StandaloneHistoryRegularizer: serial version " + version + " in the stream, " + serialVersionUID + " expected");
        }
        // The date format, the start date and the periodicity are not needed to regularize.
        dis.readString();
        dis.readLong();
        timeStep = Tuple.create(dis.readInt(), DRTimeUnit.getEnum(dis.readString()));
        dis.readInt();
        dis.readString();
        List<CommonEvent> events = new ArrayList<>();
        for (Set<CommonEvent> group : HISTREG.readCommonEvents(dis).values()) {
            events.addAll(group);
        }
        validator = new CommonEventValidator(events);
    }

    /**
     * Returns {values, dates}: the dates run from the first input date by time steps up to the
     * latest input date, keeping the first and those the common events accept. Each value is the
     * one of the latest input date at or before its grid date, so gaps carry the last value
     * forward.
     */
    public DRList[] regularize(DRList<Double> y, DRList<Long> dates) {
        TreeMap<Long, Double> observed = new TreeMap<>();
        for (int i = 0; i < dates.size(); i++) {
            observed.put(dates.get(i), y.get(i));
        }
        DRList<Double> values = new DRArrayList<>();
        DRList<Long> grid = new DRArrayList<>();
        long date = dates.first();
        while (date <= observed.lastKey()) {
            if (grid.isEmpty() || validator.isValid(date)) {
                grid.add(date);
                values.add(observed.floorEntry(date).getValue());
            }
            long next = timeStep.getSecondItem().add(date, timeStep.getFirstItem());
            if (next <= date) {
                throw new IllegalStateException("The time step " + timeStep.getFirstItem() + " " + timeStep.getSecondItem() + " does not advance the grid");
            }
            date = next;
        }
        return new DRList[]{values, grid};
    }
}
