package com.dorralin.general.v1_4_14;

import com.dorralin.prediction.Row;
import com.dorralin.transform.v1_4_14.util.InputUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/**
 * The blueprint check that DRModel.main runs, set up by its public fields. It builds the blueprint
 * at configPath on the class path with all its parameters, scores the rows of check.csv beside
 * bp.json and compares each result with the row's expected value per class label. The rows are
 * scored in parallel when isConcurrentMode is "true"; each row's result is printed when isDebug is
 * not empty. It ends with a summary and fails with an IllegalStateException when a row differs.
 */
public class CheckBluePrint {

    /** The largest difference from an expected value that still counts as a match. */
    private static final double TOLERANCE = 1e-9;

    public String configPath;
    public String isConcurrentMode;
    public String isDebug;

    public static void run(CheckBluePrint check) {
        String checkPath = check.configPath.substring(0, check.configPath.lastIndexOf('/') + 1) + "check.csv";
        BluePrintFacade<Row, Map<String, Double>> blueprint;
        List<CSVRecord> records;
        try (InputStream in = CheckBluePrint.class.getResourceAsStream(checkPath)) {
            if (in == null) {
                throw new FileNotFoundException(checkPath + " is not on the class path");
            }
            blueprint = BluePrintFacade.create(check.configPath, false);
            records = CSVParser.parse(new InputStreamReader(in, StandardCharsets.UTF_8),
                    CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get()).getRecords();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> labels = blueprint.getConfigReader().getConfigModel().classLabels;
        IntStream rows = IntStream.range(0, records.size());
        if ("true".equals(check.isConcurrentMode)) {
            rows = rows.parallel();
        }
        Map<String, Double>[] results = rows.mapToObj(i -> blueprint.score(row(blueprint, records.get(i)))).toArray(Map[]::new);
        int mismatches = 0;
        for (int i = 0; i < results.length; i++) {
            boolean match = true;
            for (String label : labels) {
                match &= Math.abs(results[i].get(label) - Double.parseDouble(records.get(i).get(label))) <= TOLERANCE;
            }
            mismatches += match ? 0 : 1;
            if (check.isDebug != null && !check.isDebug.isEmpty()) {
                System.out.println("Row " + (i + 1) + (match ? " matches: " : " differs: ") + results[i]);
            }
        }
        System.out.println("Checked " + results.length + " rows of " + check.configPath + ": " + mismatches + " mismatches");
        if (mismatches > 0) {
            throw new IllegalStateException(mismatches + " of " + results.length + " rows differ from their expected predictions");
        }
    }

    /** The row's double predictors as numbers (empty cells and null tokens are NaN) and its string predictors. */
    private static Row row(BluePrintFacade<Row, ?> blueprint, CSVRecord record) {
        String[] doubleNames = blueprint.getDoublePredictors();
        String[] stringNames = blueprint.getStringPredictors();
        double[] doubles = new double[doubleNames.length];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = InputUtils.stringToDouble(record.get(doubleNames[i]));
        }
        String[] strings = new String[stringNames.length];
        for (int i = 0; i < strings.length; i++) {
            String cell = record.get(stringNames[i]);
            strings[i] = InputUtils.isNull(cell) ? "" : cell;
        }
        return new Row(doubles, strings);
    }
}
