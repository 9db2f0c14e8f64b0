/*
 * Decodes length-prefixed lists from a DRDataInputStream. Each reader takes an int count, then
 * reads that many elements in turn into a new DRArrayList sized to that count. The date reader
 * turns each string element into epoch milliseconds through TimeUtils.parseDate.
 */
package com.dorralin.common.v1_4_14.util;

import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.time.TimeUtils;

import java.io.IOException;

/**
 * Reads DRLists from a parameter stream: an int count, then that many elements.
 */
public final class DRListReader {

    private DRListReader() {
    }

    public static DRList<Long> readLongArray(DRDataInputStream dis) throws IOException {
        // A negative count makes the list constructor throw IllegalArgumentException, and zero
        // gives an empty list.
        int n = dis.readInt();
        DRList<Long> values = new DRArrayList<>(n);
        for (int i = 0; i < n; i++) {
            values.add(dis.readLong());
        }
        return values;
    }

    public static DRList<Integer> readIntArray(DRDataInputStream dis) throws IOException {
        int n = dis.readInt();
        DRList<Integer> values = new DRArrayList<>(n);
        for (int i = 0; i < n; i++) {
            values.add(dis.readInt());
        }
        return values;
    }

    public static DRList<Double> readDoubleArray(DRDataInputStream dis) throws IOException {
        int n = dis.readInt();
        DRList<Double> values = new DRArrayList<>(n);
        for (int i = 0; i < n; i++) {
            values.add(dis.readDouble());
        }
        return values;
    }

    /** Dates written as strings in the strftime-style dateFormat, read as epoch milliseconds. */
    public static DRList<Long> readDateArray(DRDataInputStream dis, String dateFormat) throws IOException {
        int n = dis.readInt();
        DRList<Long> values = new DRArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // A string that does not match dateFormat throws from parseDate inside this loop,
            // leaving the stream partway through the list.
            values.add(TimeUtils.parseDate(dis.readString(), dateFormat));
        }
        return values;
    }
}
