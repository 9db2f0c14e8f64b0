/*
 * Checks the arguments, loads the model's DRModel and ClassificationPredictorImpl by reflection
 * from the package named by modelId, and then streams the CSV through the predictor. The first
 * record is turned into feature names. Each later record becomes a map from those names to its
 * string cells. Argument errors end the JVM with status 2 before anything is loaded.
 */
package com.dorralin.batch.v1_4_14.processor;

import com.dorralin.prediction.IClassificationPredictor;
import com.dorralin.prediction.MulticlassPredictor;
import com.dorralin.transform.v1_4_14.util.InputUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The command-line batch scorer of one packaged model, given its id with the "dr" prefix. It reads
 * a CSV whose first line names the columns, scores each row and writes one probability column per
 * class label, row for row, to the output file or to standard output.
 */
public class BatchProcessor {

    private static final String USAGE = "Usage: java -jar dorralin-scoring-1.4.14.jar input.csv [output.csv]";

    private final String modelId;

    public BatchProcessor(String modelId) {
        this.modelId = modelId;
    }

    /** Scores args[0] into args[1] or standard output; wrong arguments print the usage and exit with 2. */
    public void run(String[] args) {
        // Any third argument fails at i = 2, and any argument starting with "-" counts as unknown,
        // so both "-x" and "a b c" stop here.
        for (int i = 0; i < args.length; i++) {
            if (i > 1 || args[i].startsWith("-")) {
                exitWithUsage("Unknown argument: " + args[i]);
            }
        }
        if (args.length == 0) {
            exitWithUsage("No input file given");
        }
        // exitWithUsage ends the JVM, so reaching this line means args[0] exists.
        Path input = Paths.get(args[0]);
        if (!Files.isRegularFile(input)) {
            exitWithUsage("No such input file: " + input);
        }
        MulticlassPredictor model = newInstance("DRModel");
        IClassificationPredictor predictor = newInstance("ClassificationPredictorImpl", model);
        String[] labels = predictor.getClassLabels();
        try (Reader reader = Files.newBufferedReader(input, StandardCharsets.UTF_8);
             CSVParser parser = CSVParser.parse(reader, CSVFormat.DEFAULT);
             Writer writer = args.length == 2 ? Files.newBufferedWriter(Paths.get(args[1]), StandardCharsets.UTF_8) : new StandardOutput()) {
            // Because the format carries a header, the printer writes the labels as the first
            // output line before any row.
            CSVPrinter printer = new CSVPrinter(writer, CSVFormat.DEFAULT.builder().setHeader(labels).get());
            Iterator<CSVRecord> records = parser.iterator();
            // An empty input gives no names and no rows, so the output holds only the label
            // header.
            String[] names = records.hasNext() ? InputUtils.getDRColumnNames(records.next().values()) : new String[0];
            while (records.hasNext()) {
                CSVRecord record = records.next();
                Map<String, Object> row = new HashMap<>();
                // Cells past the last name are dropped, and names past the row's end get no key,
                // so a short row is scored with those features absent.
                for (int i = 0; i < names.length && i < record.size(); i++) {
                    row.put(names[i], record.get(i));
                }
                Map<String, Double> scores = predictor.score(row);
                // Scores are written in label order, matching the header, whatever order the map
                // holds them in.
                for (String label : labels) {
                    printer.print(scores.get(label));
                }
                printer.println();
            }
            // The printer is not a resource of the try, so it is flushed into the writer before
            // the writer closes.
            printer.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Creates the class of this name in the model's package, e.g. com.dorralin.prediction.dr&lt;id&gt;.DRModel. */
    @SuppressWarnings("unchecked")
    private <T> T newInstance(String className, Object... args) {
        try {
            Class<?> cls = Class.forName("com.dorralin.prediction." + modelId + "." + className);
            // With no arguments the no-argument constructor is used; with any argument, the one
            // taking a MulticlassPredictor is used.
            Constructor<?> constructor = args.length == 0 ? cls.getDeclaredConstructor() : cls.getDeclaredConstructor(MulticlassPredictor.class);
            constructor.setAccessible(true);
            return (T) constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            // A constructor's own exception arrives wrapped in InvocationTargetException, and its
            // cause is passed on. Errors without a cause, such as a missing constructor, are
            // passed as they are.
            throw new IllegalStateException("The model " + modelId + " cannot be loaded", e.getCause() == null ? e : e.getCause());
        }
    }

    private static void exitWithUsage(String message) {
        System.err.println(message);
        System.err.println(USAGE);
        System.exit(2);
    }

    /** Standard output, which closing only flushes. */
    private static class StandardOutput extends OutputStreamWriter {
        StandardOutput() {
            super(System.out, StandardCharsets.UTF_8);
        }

        @Override
        public void close() throws IOException {
            // Flushing instead of closing keeps System.out usable after try-with-resources closes
            // this writer.
            flush();
        }
    }
}
