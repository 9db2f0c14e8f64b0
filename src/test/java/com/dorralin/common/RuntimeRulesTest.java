/*
 * Checks that DRDataInputStream and VertexHelper read back exactly what Params writes, that a
 * transformer stream with the wrong version tag is refused, and that Enumerable map and zip run
 * lazily. Each stream test ends with read() returning -1, which proves the readers together used
 * up every written byte, no more and no fewer.
 */
package com.dorralin.common;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Parameter stream readers, the version tag check and the lazy sequences. */
class RuntimeRulesTest {

    @Test
    void arraysReadTheirLengthOrTakeIt() throws Exception {
        // ints, doubles, floats and shorts write a length before their values, while the raw
        // writers and shortValue write the values only. A reader given -1 takes the length from
        // the stream; given a count, it uses that count.
        DRDataInputStream dis = new Params().ints(1, 2).rawInts(3).doubles(0.5).rawDoubles(1.5, 2.5)
                .floats(0.25f).shorts(7, 8).shortValue(9).stream();
        assertArrayEquals(new int[] {1, 2}, VertexHelper.readIntArray(dis, -1));
        assertArrayEquals(new int[] {3}, VertexHelper.readIntArray(dis, 1));
        assertArrayEquals(new double[] {0.5}, VertexHelper.readDoubleArray(dis, -1));
        assertArrayEquals(new double[] {1.5, 2.5}, VertexHelper.readDoubleArray(dis, 2));
        assertArrayEquals(new float[] {0.25f}, VertexHelper.readFloatArray(dis, -1));
        assertArrayEquals(new short[] {7, 8}, VertexHelper.readShortArray(dis, -1));
        assertArrayEquals(new short[] {9}, VertexHelper.readShortArray(dis, 1));
        assertEquals(-1, dis.read());
    }

    @Test
    void stringsAndMapsReadTheirCounts() throws Exception {
        // Layout: the string, a map count of 2 with its key and value pairs, then a dict count of
        // 2 where key 4 holds two doubles and key 7 holds an empty list; "né" shows a non-ASCII
        // character survives.
        DRDataInputStream dis = new Params().string("né").intValue(2).string("a").intValue(1).string("b").intValue(2)
                .intValue(2).intValue(4).doubles(1, 2).intValue(7).doubles().stream();
        assertEquals("né", dis.readString());
        assertEquals(Map.of("a", 1, "b", 2), dis.readStringIntMap());
        assertEquals(Map.of(4, List.of(1.0, 2.0), 7, List.of()), VertexHelper.readDoubleListsDict(dis));
        assertEquals(-1, dis.read());
    }

    @Test
    void aWrongVersionTagIsRefused() {
        // Building the transformer from this stream must fail with IOException.
        assertThrows(IOException.class, () -> new Params().longValue(2).intValue(1).transformer("SCTXT4"));
    }

    @Test
    void mapAndZipAreLazyAndReiterable() {
        AtomicInteger calls = new AtomicInteger();
        // The counter records every call to the mapping function.
        IEnumerable<Integer> tens = Enumerable.from(List.of(1, 2, 3)).map(x -> {
            calls.incrementAndGet();
            return x * 10;
        });
        IEnumerable<Integer> sums = tens.zip(Enumerable.from(List.of(5, 6)), Integer::sum);
        // Building the map and the zip computes nothing yet.
        assertEquals(0, calls.get());
        // zip stops at the shorter input: 10 + 5 and 20 + 6, so only two mapping calls happen.
        assertEquals(List.of(15, 26), sums.toList());
        assertEquals(List.of(10, 20, 30), tens.toList());
        assertEquals(List.of(10, 20, 30), tens.toList());
        // 8 = 2 from the zip + 3 + 3 from the two toList calls, so every iteration runs the
        // mapping again and nothing is cached.
        assertEquals(8, calls.get());
    }
}
