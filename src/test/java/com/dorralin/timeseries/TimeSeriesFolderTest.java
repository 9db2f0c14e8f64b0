/*
 * Writes time-series model folders into a temp directory and loads them through
 * BlueprintFacadeModel. Each folder holds a blueprint JSON whose metaInfo names the date column,
 * the sales target, an optional store series column, the step, a derivation window [-3,0] and a
 * forecast window [1,2], along with binary vertex parameters. The tests cover an ARIMA folder, a
 * two-store forecast-distance folder with and without a boosting XLModeler, the generic map
 * output, and how rows are placed on the step grid. The table helper flattens scores into value,
 * day, forecast-point day, distance and series, so whole results compare as lists.
 */
package com.dorralin.timeseries;

import com.dorralin.Params;
import com.dorralin.prediction.IGenericPredictor;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.ITimeSeriesRegressionPredictor;
import com.dorralin.prediction.TimeSeriesRegressionScoreEventInfo;
import com.dorralin.prediction.TimeSeriesScore;
import com.dorralin.prediction.v1_4_14.BlueprintFacadeModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class TimeSeriesFolderTest {
    @TempDir
    Path dir;

    /** A time-series folder over sales (the target), promo, date and, when given, store; an XLModeler's stream adds it after v. */
    <T extends IPredictorInfo> T load(String type, String series, String step, String vertex, Params params, Params... xl) throws Exception {
        // Each call gets its own subfolder, so one test can load two folders, as twoDays does
        // below.
        Path folder = Files.createTempDirectory(dir, type);
        params.saveAs(folder.resolve("v.bin"));
        // When no XLModeler is given, next stays empty and the vertices array holds only v.
        String next = "";
        if (xl.length > 0) {
            xl[0].saveAs(folder.resolve("xl.bin"));
            next = ",{'id':'xl','task':'XLModeler','kind':'modeler','inputs':['v'],'outputSize':1,'parameters':'xl.bin'}";
        }
        // The series argument is either empty or a complete "'Series-ID-Column':...," entry, so
        // the JSON stays valid in both cases.
        Files.writeString(folder.resolve("bp.json"), ("{'model':{'type':'" + type + "','classLabels':['sales']},"
                + "'blueprint':{'isTS':true,'metaInfo':{'Date-Index-Field':'date'," + series + "'Time-Step':'" + step
                + "','Feature-Derivation-Window':'[-3,0]','Forecast-Window':'[1,2]','Date-Format':'%Y-%m-%d','Target-Column':'sales'},"
                + "'doublePredictors':['sales','promo'],'stringPredictors':['date','store'],'vertices':[{'id':'v'," + vertex
                + ",'inputs':['numeric'],'outputSize':1,'parameters':'v.bin'}" + next + "]}}").replace('\'', '"'));
        return BlueprintFacadeModel.loadFromFilesystem(folder.resolve("bp.json").toString());
    }

    ITimeSeriesRegressionPredictor arima() throws Exception {
        // The series argument is empty, so this folder has no series column and its scores report
        // a null series id.
        return load("REGRESSION", "", "[1,DAY]", "'task':'BaseModeler','kind':'modeler'", Params.modeler(false, "AUTOARIMA_CODE")
                .then(Params.tagged().estimatorHeader(false, false, 1, 1)).then(TimeSeriesTest.arima("DAY")));
    }

    /** Two stores; distance 1 predicts 10 + 2 promo, distance 2 predicts 20 + 3 promo (the date's coefficient is 0); given an XLModeler, they boost it. */
    <T extends IPredictorInfo> T stores(String type, String step, Params... xl) throws Exception {
        // The leading flag is true exactly when an XLModeler is passed; the two sgdModeler blocks
        // hold the models for the two distances.
        return load(type, "'Series-ID-Column':'store',", step, "'task':'ForecastDistanceModeler','kind':'modeler'",
                Params.tagged().bool(xl.length > 0).string("BaseModeler").intValue(2).intValue(1).then(Params.sgdModeler(false, 0, 10, 0, 2))
                        .intValue(2).then(Params.sgdModeler(false, 0, 20, 0, 3)), xl);
    }

    static ArrayList<Map<String, ?>> rows(Object... dateStoreSalesPromo) {
        ArrayList<Map<String, ?>> rows = new ArrayList<>();
        for (int i = 0; i < dateStoreSalesPromo.length; i += 4) {
            // Dates are built as "2024-01-0" plus the day, so days must run from 1 to 9.
            rows.add(Map.of("date", "2024-01-0" + dateStoreSalesPromo[i], "store", dateStoreSalesPromo[i + 1],
                    "sales", dateStoreSalesPromo[i + 2], "promo", dateStoreSalesPromo[i + 3]));
        }
        return rows;
    }

    /** Each score as value, day of January, forecast point's day, distance and series. */
    static List<List<?>> table(List<? extends TimeSeriesScore<?>> scores) {
        // Millisecond timestamps become days of January by subtracting ms(0) and dividing by
        // 86400000; "" + id turns a missing series into "null".
        return scores.stream().<List<?>>map(s -> List.of(s.getScore(), (int) ((s.getTimestamp() - TimeSeriesTest.ms(0)) / 86400000),
                (int) ((s.getForecastPoint() - TimeSeriesTest.ms(0)) / 86400000), s.getForecastDistance(), "" + s.getSeriesId())).toList();
    }

    @Test
    void arimaFolderForecastsFromTheHistoryBeforeEachForecastPoint() throws Exception {
        ITimeSeriesRegressionPredictor p = arima();
        // Rows are given as date, store, sales and promo: Jan 4 has sales 10, Jan 5 has 6, and Jan
        // 6 and 7 have no target.
        ArrayList<Map<String, ?>> rows = rows(4, "", 10, 0, 5, "", 6, 0, 6, "", "", 0, 7, "", "", 0);
        // The last target, Jan 5, is the point: residuals 10 - 4 = 6 and 6 - 8 = -2 give 0.5*6 - 0.5*2 = 2, then 1.
        assertEquals(List.of(List.of(2.0, 6, 5, 1.0, "null"), List.of(1.0, 7, 5, 2.0, "null")), table(p.score(rows)));
        // From Jan 4 (history 10, residual 6): 0.5*10 + 0.5*6 = 8, then 4; Jan 7 lies past the window.
        List<List<?>> fromJan4 = List.of(List.of(8.0, 5, 4, 1.0, "null"), List.of(4.0, 6, 4, 2.0, "null"));
        // The second argument sets the forecast point, overriding the last target date.
        assertEquals(fromJan4, table(p.score(rows, "2024-01-04")));
        List<List<?>> range = new ArrayList<>(fromJan4);
        range.addAll(table(p.score(rows)));
        // With a range of points the forecasts come point by point, Jan 4's before Jan 5's.
        assertEquals(range, table(p.score(rows, "2024-01-04", "2024-01-05")));
    }

    @Test
    void twoSeriesFolderScoresEachRowWithTheModelOfItsDistanceAndTellsSubscribers() throws Exception {
        ITimeSeriesRegressionPredictor p = stores("REGRESSION", "[1,DAY]");
        // The time step and both windows come back as entries of their two numbers.
        assertEquals(List.of("date", "store", Map.entry(1, "DAY"), Map.entry(0, 3), Map.entry(1, 2), "%Y-%m-%d"), List.of(p.getDateColumnName(),
                p.getSeriesIdColumnName(), p.getTimeStep(), p.getFeatureDerivationWindow(), p.getForecastWindow(), p.getDateFormat()));
        List<TimeSeriesRegressionScoreEventInfo> events = new ArrayList<>();
        p.getScoreEvent().getSubscribers().add(events::add);
        // The point is Jan 4, the last date with sales: distance 1 gives A 10 + 2*1 = 12 and B 10
        // + 0 = 10; distance 2 gives A 20 + 0 = 20 and B 20 + 3*2 = 26.
        List<TimeSeriesScore<Double>> scores = p.score(rows(4, "A", 5, 0, 4, "B", 7, 0, 5, "A", "", 1, 5, "B", "", 0, 6, "A", "", 0, 6, "B", "", 2));
        assertEquals(List.of(List.of(12.0, 5, 4, 1.0, "A"), List.of(10.0, 5, 4, 1.0, "B"), List.of(20.0, 6, 4, 2.0, "A"),
                List.of(26.0, 6, 4, 2.0, "B")), table(scores));
        // One event covers the whole batch, and its output is the returned list.
        assertEquals(1, events.size());
        assertEquals(scores, events.get(0).getOutput());
        assertEquals(p, events.get(0).getSender());
    }

    @Test
    void boostedDistanceModelsHandTheirValuesToTheNextVertex() throws Exception {
        // The distance models write predictions_to_boost; an XLModeler without features and with link 0 gives it back.
        ITimeSeriesRegressionPredictor p = stores("REGRESSION", "[1,DAY]",
                Params.tagged().bool(true).bool(true).bool(false).shortValue(0).then(Params.sgdModeler(false, 0, 0)));
        // The values match the folder without the XLModeler, so the second vertex passes the
        // boosted value through unchanged.
        assertEquals(List.of(List.of(12.0, 5, 4, 1.0, "A"), List.of(26.0, 6, 4, 2.0, "B")),
                table(p.score(rows(4, "A", 5, 0, 4, "B", 7, 0, 5, "A", "", 1, 6, "B", "", 2))));
    }

    @Test
    void genericTimeSeriesFolderGivesAMapPerForecastRow() throws Exception {
        IGenericPredictor p = stores("GENERIC", "[1,DAY]");
        // There is one map per forecast row, with the target named by its column: B on Jan 5 with
        // promo 2 gives 10 + 2*2 = 14.
        assertEquals(List.of(Map.of("timestamp", TimeSeriesTest.ms(5), "forecastPoint", TimeSeriesTest.ms(4), "forecastDistance", 1.0,
                        "seriesId", "B", "sales", 14.0)), p.scoreToMap(rows(4, "B", 7, 0, 5, "B", "", 2)));
    }

    @Test
    void distancesCountGridStepsAndRowsOffTheGridOrPastTheWindowAreNotForecast() throws Exception {
        ITimeSeriesRegressionPredictor p = stores("REGRESSION", "[1,DAY]");
        // Jan 5 is missing: Jan 6 stays at distance 2; Jan 7 is past the window [1, 2].
        assertEquals(List.of(List.of(23.0, 6, 4, 2.0, "A")), table(p.score(rows(4, "A", 5, 0, 6, "A", "", 1, 7, "A", "", 1))));
        // Two-day steps: Jan 6 is one step away (distance 2); Jan 5 lies between steps.
        ITimeSeriesRegressionPredictor twoDays = stores("REGRESSION", "[2,DAY]");
        // On the two-day grid, Jan 6 with promo 2 gives 20 + 3*2 = 26.
        assertEquals(List.of(List.of(26.0, 6, 4, 2.0, "A")), table(twoDays.score(rows(4, "A", 5, 0, 6, "A", "", 2))));
        // Jan 5 is one day after Jan 4 and so falls between two-day steps, which is rejected.
        assertThrows(IllegalArgumentException.class, () -> twoDays.score(rows(4, "A", 5, 0, 5, "A", "", 2)));
        // No row after the point within the window, or no target to find the point.
        assertThrows(IllegalArgumentException.class, () -> p.score(rows(4, "A", 5, 0, 7, "A", "", 1)));
        assertThrows(IllegalArgumentException.class, () -> p.score(rows(5, "A", "", 1)));
    }
}
