/*
 * Unit tests of the time-series parts beneath the folders: the HISTREG transformer,
 * StandaloneHistoryRegularizer, the AUTOARIMA_CODE and VARMAX_CODE estimators inside a
 * BaseModeler, and the estimator's date grid. The helpers write estimator parameters as Params
 * byte streams and build BaseDataStructure rows carrying an epoch-second date, a forecast
 * distance, a series, a target and optional history rows. forecast passes all rows through
 * BaseModeler.predict as one stream and reads back the first output column. Each test's comment
 * works its expected numbers by hand from ARMA or VAR recursions.
 */
package com.dorralin.timeseries;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.util.DRArrayList;
import com.dorralin.common.v1_4_14.util.DRList;
import com.dorralin.common.v1_4_14.util.DRListReader;
import com.dorralin.estimators.v1_4_14.AUTOARIMA_CODE;
import com.dorralin.estimators.v1_4_14.BaseModeler;
import com.dorralin.transformers.v1_4_14.StandaloneHistoryRegularizer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimeSeriesTest {
    /** Epoch seconds of day n of January 2024 (day 1 is a Monday). */
    static double day(int n) {
        // day(0) is the day before January 1, so day(n) falls on January n.
        return 1703980800 + 86400.0 * n;
    }

    static long ms(int n) {
        // Milliseconds, used where the code keeps dates as long epoch millis.
        return (long) day(n) * 1000;
    }

    static Params dates(String... v) {
        // A count followed by each date string.
        Params p = new Params().intValue(v.length);
        for (String s : v) p.string(s);
        return p;
    }

    static BaseDataStructure row(int n, double fd, String series, Double target, BaseDataStructure... history) {
        BaseDataStructure r = Params.row(day(n));
        r.forecast_distance = fd;
        r.seriesId = series;
        r.target = target;
        // An empty history is stored as null, not as an empty list.
        r.history = history.length == 0 ? null : List.of(history);
        return r;
    }

    /** A regression BaseModeler vertex holding the named estimator. */
    static BaseModeler modeler(String name, Params fields) throws Exception {
        return Params.modeler(false, name).then(Params.tagged().estimatorHeader(false, false, 1, 1)).then(fields).estimator("BaseModeler");
    }

    static double[] forecast(BaseModeler m, BaseDataStructure... rows) throws Exception {
        // The supplier makes a fresh one-column output for each row, and column 0 holds the
        // forecast.
        return m.predict(new Enumerable<>(List.of(rows)), () -> Params.out(1, 0)).toList().stream()
                .mapToDouble(r -> r.d.get(0)).toArray();
    }

    /** ARMA(1,1), y' = 0.5 y + 0.5 e, fitted on Jan 1-3: 2, 4, 8 with no residuals. */
    static Params arima(String timeUnit) {
        return new Params().string("%Y-%m-%d").longs(1, 0, 1).doubles(2, 4, 8).doubles(2, 4, 8).doubles(0, 0, 0)
                .then(dates("2024-01-01", "2024-01-02", "2024-01-03")).bool(false).bool(false)
                .intValue(1).string(timeUnit).intValue(1).doubles().doubles(0.5).doubles(0.5).doubles().doubles();
    }

    /** VAR(1) plus a trend, with an MA term on B: A' = 0.5 A, B' = 0.5 A + 0.5 B + e_B; Jan 1-2: A 1, 4; B 2, 2. */
    static BaseModeler varmax(int stepDays, double... trend) throws Exception {
        return modeler("VARMAX_CODE", new Params().string("%Y-%m-%d").intValue(2).string("A").intValue(0)
                .string("B").intValue(1).ints(1, 1).doubles(1, 2, 4, 2).doubles(1, 2, 4, 2).doubles(0, 0, 0, 0)
                .then(dates("2024-01-01", "2024-01-02")).bool(false).bool(false).intValue(stepDays).string("DAY")
                .intValue(1).doubles(trend).doubles(0.5, 0, 0.5, 0.5).doubles(0, 0, 0, 1)
                .then(regularizer().intValue(0)));
    }

    static Params regularizer() {
        return Params.tagged().string("%Y-%m-%d").longValue(ms(1)).intValue(1).string("DAY").intValue(7).string("DAY");
    }

    @Test
    void histregCopiesTheDateOfEachRowInTheStreamOnly() throws Exception {
        Transformer t = Params.tagged().string("%Y-%m-%d").longValue(0).intValue(1).string("DAY")
                .intValue(1).string("DAY").transformer("HISTREG");
        // A single-row transform is unsupported; the transformer works only on a stream.
        assertThrows(UnsupportedOperationException.class, () -> t.transform(Params.row(5, 6), Params.out(2, 0)));
        List<BaseDataStructure> out = t.transform(new Enumerable<>(List.of(Params.row(5, 6), Params.row(7, 8))),
                () -> Params.out(2, 0)).toList();
        // Column 0 takes each row's date value, 5 and 7, and column 1 stays 0.
        assertArrayEquals(new double[] {5, 0}, Params.values(out.get(0).d));
        assertArrayEquals(new double[] {7, 0}, Params.values(out.get(1).d));
    }

    @Test
    void regularizerStepsOverDaysOutsideTheCommonEventsAndCarriesValuesForward() throws Exception {
        Params weekdays = regularizer().intValue(1).string("weekdays").intValue(5);
        // Five event entries, one for each day-of-week value from 2 to 6.
        for (int dayOfWeek = 2; dayOfWeek <= 6; dayOfWeek++) weekdays.intValue(3).intValue(dayOfWeek).intValue(-1).intValue(-1);
        // Friday 5th and Tuesday 9th: the weekend is skipped, Monday takes Friday's value.
        DRList[] r = new StandaloneHistoryRegularizer(weekdays.stream())
                .regularize(new DRArrayList<>(List.of(1.0, 2.0)), new DRArrayList<>(List.of(ms(5), ms(9))));
        // Monday Jan 8 is inserted with Friday's 1.0, while Jan 6 and 7 are left out.
        assertEquals(List.of(1.0, 1.0, 2.0), r[0]);
        assertEquals(List.of(ms(5), ms(8), ms(9)), r[1]);
        // With no events every day is kept; an off-grid value shows from the next grid date.
        r = new StandaloneHistoryRegularizer(regularizer().intValue(0).stream()).regularize(
                new DRArrayList<>(List.of(1.0, 2.0, 3.0)), new DRArrayList<>(List.of(ms(5), ms(6) + 3600000, ms(8))));
        // The value at Jan 6 plus one hour first shows on Jan 7, so Jan 6 carries Jan 5's 1.0.
        assertEquals(List.of(1.0, 1.0, 2.0, 3.0), r[0]);
        assertEquals(List.of(ms(5), ms(6), ms(7), ms(8)), r[1]);
    }

    @Test
    void autoArimaRowTargetsForecastOneStepInSampleAndSkipOriginsBeforeNeededPoints() throws Exception {
        // Origins Jan 1 (skipped: needed_points 1), Jan 3 (0.5*8) and Jan 4 (0.5*10 + 0.5*(10 - 4)).
        double[] f = forecast(modeler("AUTOARIMA_CODE", arima("DAY")),
                row(2, 1, "s", 3.0), row(4, 1, "s", 10.0), row(5, 1, "s", 6.0));
        // Each row's target joins the history before the next row, so the Jan 5 row sees Jan 4's
        // 10 against its one-step forecast of 4.
        assertArrayEquals(new double[] {0, 4, 8}, f);
    }

    @Test
    void varmaxForecastsTwoSeriesFromTheirHistories() throws Exception {
        // Residuals: Jan 3 A 2 - 2, B 6 - 3; Jan 4 A 2 - 1, B 8 - (1 + 3 + 3). From Jan 4:
        // A 0.5*2 = 1, B 0.5*2 + 0.5*8 + 1 = 6; then A 0.5, B 0.5*1 + 0.5*6 = 3.5.
        double[] f = forecast(varmax(1),
                row(5, 1, "A", null, row(3, 0, "A", 2.0), row(4, 0, "A", 2.0)), row(6, 2, "A", null),
                row(5, 1, "B", null, row(3, 0, "B", 6.0), row(4, 0, "B", 8.0)), row(6, 2, "B", null));
        // The outputs follow the input row order: A at distances 1 and 2, then B.
        assertArrayEquals(new double[] {1, 0.5, 6, 3.5}, f);
    }

    @Test
    void varmaxWithoutHistoryForecastsFromTheModelAlsoAfterSerialization() throws Exception {
        // A 0.5*4 + trend 1, B 0.5*4 + 0.5*2 - 1; the unseen series C keeps 0.
        BaseModeler m = varmax(1, 1, -1);
        BaseDataStructure[] rows = {row(3, 1, "A", null), row(3, 1, "B", null), row(3, 1, "C", null)};
        // Series C is unknown to the model and gets 0; the copy below must keep the fitted state
        // to give the same numbers.
        assertArrayEquals(new double[] {3, 2, 0}, forecast(m, rows));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(m);
        BaseModeler copy = (BaseModeler) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertArrayEquals(new double[] {3, 2, 0}, forecast(copy, rows));
    }

    @Test
    void varmaxFindsDistancesThatFallBetweenItsSteps() throws Exception {
        // Two-day steps: distance 3 lies one step ahead, so A 0.5*4 + 1 and B 0.5*4 + 0.5*2 - 1.
        assertArrayEquals(new double[] {3, 2}, forecast(varmax(2, 1, -1), row(3, 3, "A", null), row(3, 3, "B", null)));
    }

    @Test
    void dateIndexExtendsTheGridByCalendarStepsAndInsertsOffGridDates() throws Exception {
        AUTOARIMA_CODE arima = (AUTOARIMA_CODE) modeler("AUTOARIMA_CODE", arima("MONTH")).getEstimator();
        // The date is parsed with the given pattern into epoch millis, matching ms(15).
        long jan15 = DRListReader.readDateArray(dates("15.01.2024 00:00").stream(), "%d.%m.%Y %H:%M").first();
        assertEquals(ms(15), jan15);
        long d = 86400000L;
        // Jan 15 to Feb 15 is 31 days, and Feb 15 to Mar 15 is 29 days in the leap year 2024.
        long feb15 = jan15 + 31 * d;
        long mar15 = feb15 + 29 * d;
        arima.set_this_common_grid(new DRArrayList<>(List.of(jan15, feb15)));
        // Extended monthly to April 15, with February 16 inserted.
        assertEquals(List.of(4L, 2L), arima._get_date_index(new DRArrayList<>(List.of(mar15 + 31 * d, feb15 + d))));
        assertEquals(List.of(jan15, feb15, feb15 + d, mar15, mar15 + 31 * d), arima.this_common_grid());
        // An unsupported time unit fails when the modeler is built.
        assertThrows(IllegalArgumentException.class, () -> modeler("AUTOARIMA_CODE", arima("FORTNIGHT")));
    }
}
