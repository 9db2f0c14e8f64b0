package com.dorralin.general.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.ParameterLoader;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.general.v1_4_14.ConfigReader.ConfigVertex;
import com.dorralin.prediction.Explanation;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ExplanationUtil;
import com.dorralin.prediction.FeatureImpact;
import com.dorralin.prediction.Row;
import com.dorralin.prediction.Score;
import com.dorralin.prediction.TimeSeriesOptions;
import com.dorralin.transform.v1_4_14.util.InputUtils;
import com.dorralin.prediction.TimeSeriesScore;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.function.Supplier;

/**
 * The blueprint engine. It reads a model folder's bp.json, builds each vertex's task by name,
 * reads the task's parameters from the vertex's file and scores a row by running the vertices
 * in order: each gets the concatenation of its inputs (the row's numeric part, its string part
 * or earlier vertices' outputs) and writes an output of its declared widths. The last vertex's
 * output is the prediction: a value for regression, otherwise one value per class label (a
 * single probability with two labels is that of the second label).
 * <p>
 * I is Row and O is Map&lt;String, Double&gt; (classification and generic models) or Double
 * (regression). A time-series blueprint takes a List&lt;Row&gt; and gives one TimeSeriesScore per
 * forecast row (see TimeSeriesRows), running the vertices on their stream path once per forecast
 * point; its value is the last vertex's first number, or for a generic model its numbers by label.
 */
public class BluePrintFacade<I, O> implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String NUMERIC = "numeric";
    private static final String STRING = "string";
    private static final String TRANSFORMER = "transformer";
    private static final String MODELER = "modeler";

    private final ConfigReader configReader;
    private final ModelFolder folder;
    private final String[] doublePredictors;
    private final String[] stringPredictors;
    private final List<ConfigVertex> vertices;
    private volatile AbstractDRTask[] tasks;
    private TimeSeriesOptions tsOptions;
    private final TimeSeriesRows timeSeriesRows;

    private BluePrintFacade(ConfigReader configReader, ModelFolder folder, boolean lazy) throws IOException {
        this.configReader = configReader;
        this.folder = folder;
        ConfigReader.ConfigBluePrint blueprint = configReader.getConfigBluePrint();
        doublePredictors = names(blueprint.getDoublePredictors());
        stringPredictors = names(blueprint.getStringPredictors());
        vertices = blueprint.getVertices();
        checkGraph();
        timeSeriesRows = blueprint.isTS() ? new TimeSeriesRows(blueprint.getMetaInfo(), doublePredictors, stringPredictors) : null;
        if (!lazy) {
            tasks = loadTasks();
        }
    }

    private static String[] names(List<String> names) {
        return names == null ? new String[0] : names.toArray(new String[0]);
    }

    /** Reads the model whose bp.json is at configPath on the class path, e.g. /dr&lt;id&gt;/bp.json. */
    public static <I, O> BluePrintFacade<I, O> create(String configPath, boolean lazy) throws IOException {
        int slash = configPath.lastIndexOf('/');
        return read(new ModelFolder(configPath.substring(0, slash + 1), true), configPath.substring(slash + 1), lazy);
    }

    /** Reads the model whose bp.json is the file at configPath. */
    public static <I, O> BluePrintFacade<I, O> readFromFileSystem(String configPath, boolean lazy) throws IOException {
        Path path = Paths.get(configPath).toAbsolutePath();
        return read(new ModelFolder(path.getParent().toString(), false), path.getFileName().toString(), lazy);
    }

    private static <I, O> BluePrintFacade<I, O> read(ModelFolder folder, String configName, boolean lazy) throws IOException {
        try (InputStream in = folder.open(configName)) {
            return new BluePrintFacade<>(new ConfigReader(in), folder, lazy);
        }
    }

    private void checkGraph() throws IOException {
        if (vertices == null || vertices.isEmpty()) {
            throw new IOException("The blueprint has no vertices");
        }
        Set<String> known = new HashSet<>(List.of(NUMERIC, STRING));
        for (ConfigVertex v : vertices) {
            if (!TRANSFORMER.equals(v.kind) && !MODELER.equals(v.kind)) {
                throw new IOException("Vertex " + v.id + ": kind " + v.kind + " is neither " + TRANSFORMER + " nor " + MODELER);
            }
            if (v.inputs == null || v.inputs.isEmpty() || !known.containsAll(v.inputs)) {
                throw new IOException("Vertex " + v.id + ": inputs " + v.inputs + " are not all among " + known);
            }
            known.add(v.id);
        }
        ConfigReader.ConfigModel model = configReader.getConfigModel();
        int width = vertices.get(vertices.size() - 1).outputSize;
        if (model.type == Constants.Model.REGRESSION) {
            if (width < 1) {
                throw new IOException("The last vertex of a regression blueprint gives no value");
            }
        } else if (configReader.getConfigBluePrint().isTS() && model.type != Constants.Model.GENERIC) {
            return;
        } else if (model.classLabels == null
                || width != model.classLabels.size() && !(width == 1 && model.classLabels.size() == 2 && model.type != Constants.Model.GENERIC)) {
            throw new IOException("The last vertex gives " + width + " values for the class labels " + model.classLabels);
        }
    }

    private AbstractDRTask[] loadTasks() throws IOException {
        AbstractDRTask[] loaded = new AbstractDRTask[vertices.size()];
        for (int i = 0; i < loaded.length; i++) {
            ConfigVertex v = vertices.get(i);
            boolean transformer = TRANSFORMER.equals(v.kind);
            try {
                String className = transformer ? Constants.getTransformerClass(v.task) : Constants.getEstimatorClass(v.task);
                Object task = Class.forName(className).getDeclaredConstructor().newInstance();
                if (!(transformer ? task instanceof Transformer : task instanceof Modeler)) {
                    throw new IOException(className + " is not a " + v.kind);
                }
                loaded[i] = (AbstractDRTask) task;
                loaded[i].setParameterLoader(folder);
                byte[] parameters;
                try (InputStream in = v.parameters == null ? InputStream.nullInputStream() : folder.open(v.parameters)) {
                    parameters = in.readAllBytes();
                }
                loaded[i].readParameters(new DRDataInputStream(new ByteArrayInputStream(parameters)));
            } catch (Exception e) {
                throw new IOException("Vertex " + v.id + " (" + v.task + "): " + e, e);
            }
        }
        return loaded;
    }

    private AbstractDRTask[] tasks() {
        AbstractDRTask[] result = tasks;
        if (result == null) {
            synchronized (this) {
                if (tasks == null) {
                    try {
                        tasks = loadTasks();
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                }
                result = tasks;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public O score(I input) {
        if (configReader.getConfigBluePrint().isTS()) {
            return (O) scoreTimeSeries((List<Row>) input);
        }
        BaseDataStructure out = run((Row) input);
        ConfigReader.ConfigModel model = configReader.getConfigModel();
        if (model.type == Constants.Model.REGRESSION) {
            return (O) Double.valueOf(out.d.get(0));
        }
        List<String> labels = model.classLabels;
        Map<String, Double> result = new LinkedHashMap<>();
        if (out.d.size() == 1 && labels.size() == 2) {
            result.put(labels.get(0), 1 - out.d.get(0));
            result.put(labels.get(1), out.d.get(0));
        } else {
            for (int i = 0; i < labels.size(); i++) {
                result.put(labels.get(i), out.d.get(i));
            }
        }
        return (O) result;
    }

    private BaseDataStructure run(Row row) {
        AbstractDRTask[] tasks = tasks();
        BaseDataStructure numeric = new BaseDataStructure();
        numeric.d = new DenseDoubleArray(row.getDoubles().length);
        for (int i = 0; i < row.getDoubles().length; i++) {
            numeric.d.set(i, row.getDoubles()[i]);
        }
        BaseDataStructure strings = new BaseDataStructure();
        strings.s = row.getStrings();
        Map<String, BaseDataStructure> outputs = new HashMap<>();
        outputs.put(NUMERIC, numeric);
        outputs.put(STRING, strings);
        BaseDataStructure out = null;
        for (int i = 0; i < tasks.length; i++) {
            ConfigVertex v = vertices.get(i);
            BaseDataStructure in = input(v.inputs, outputs);
            out = output(v);
            try {
                if (MODELER.equals(v.kind)) {
                    ((Modeler) tasks[i]).predict(in, out);
                } else {
                    ((Transformer) tasks[i]).transform(in, out);
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Vertex " + v.id + " (" + v.task + ") failed", e);
            }
            outputs.put(v.id, out);
        }
        return out;
    }

    /** A fresh output of the vertex's widths: outputSize numbers and, above 0, stringOutputSize strings. */
    private static BaseDataStructure output(ConfigVertex v) {
        BaseDataStructure out = new BaseDataStructure();
        out.d = new DenseDoubleArray(v.outputSize);
        out.s = v.stringOutputSize > 0 ? new String[v.stringOutputSize] : null;
        return out;
    }

    /**
     * One input is handed on as a copy with all its fields; several are joined, numeric parts and
     * string parts apart, in order, and take their other fields from the last input listed.
     */
    private static BaseDataStructure input(List<String> names, Map<String, BaseDataStructure> outputs) {
        BaseDataStructure in = new BaseDataStructure();
        in.copy(outputs.get(names.get(names.size() - 1)));
        if (names.size() == 1) {
            return in;
        }
        List<Double> d = new ArrayList<>();
        List<String> s = new ArrayList<>();
        for (String name : names) {
            BaseDataStructure part = outputs.get(name);
            for (int i = 0; part.d != null && i < part.d.size(); i++) {
                d.add(part.d.get(i));
            }
            if (part.s != null) {
                s.addAll(List.of(part.s));
            }
        }
        in.d = new DenseDoubleArray(d.size());
        for (int i = 0; i < d.size(); i++) {
            in.d.set(i, d.get(i));
        }
        in.s = s.isEmpty() ? null : s.toArray(new String[0]);
        return in;
    }

    private List<TimeSeriesScore<Object>> scoreTimeSeries(List<Row> rows) {
        ConfigReader.ConfigModel model = configReader.getConfigModel();
        List<TimeSeriesScore<Object>> scores = new ArrayList<>();
        for (TimeSeriesRows.Batch batch : timeSeriesRows.batches(rows, tsOptions)) {
            List<BaseDataStructure> out = runStream(batch.rows);
            for (int i = 0; i < out.size(); i++) {
                Object value = out.get(i).d.get(0);
                if (model.type == Constants.Model.GENERIC) {
                    Map<String, Double> byLabel = new LinkedHashMap<>();
                    for (int j = 0; j < model.classLabels.size(); j++) {
                        byLabel.put(model.classLabels.get(j), out.get(i).d.get(j));
                    }
                    value = byLabel;
                }
                BaseDataStructure row = batch.rows.get(i);
                scores.add(new TimeSeriesScore<>(value, row.seriesId, row.timestamp, batch.forecastPoint, row.forecast_distance));
            }
        }
        return scores;
    }

    /**
     * Runs the vertices on their stream path over the rows, in order. Each vertex's input rows
     * join their inputs as in the single-row path and carry the scored row's timestamp, forecast
     * distance, series id, history and target.
     */
    private List<BaseDataStructure> runStream(List<BaseDataStructure> rows) {
        AbstractDRTask[] tasks = tasks();
        List<Map<String, BaseDataStructure>> outputs = new ArrayList<>();
        for (BaseDataStructure row : rows) {
            BaseDataStructure numeric = new BaseDataStructure();
            numeric.d = row.d;
            BaseDataStructure strings = new BaseDataStructure();
            strings.s = row.s;
            outputs.add(new HashMap<>(Map.of(NUMERIC, numeric, STRING, strings)));
        }
        List<BaseDataStructure> out = null;
        for (int i = 0; i < tasks.length; i++) {
            ConfigVertex v = vertices.get(i);
            List<BaseDataStructure> in = new ArrayList<>(rows.size());
            for (int r = 0; r < rows.size(); r++) {
                BaseDataStructure joined = input(v.inputs, outputs.get(r));
                BaseDataStructure row = rows.get(r);
                joined.timestamp = row.timestamp;
                joined.forecast_distance = row.forecast_distance;
                joined.seriesId = row.seriesId;
                joined.history = row.history;
                joined.target = row.target;
                in.add(joined);
            }
            Supplier<BaseDataStructure> initializer = () -> output(v);
            try {
                IEnumerable<BaseDataStructure> result = MODELER.equals(v.kind)
                        ? ((Modeler) tasks[i]).predict(new Enumerable<>(in), initializer)
                        : ((Transformer) tasks[i]).transform(new Enumerable<>(in), initializer);
                out = result.toList();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Vertex " + v.id + " (" + v.task + ") failed", e);
            }
            for (int r = 0; r < rows.size(); r++) {
                outputs.get(r).put(v.id, out.get(r));
            }
        }
        return out;
    }

    /**
     * Scores a classification row and explains one class's probability: the second label's (the
     * positive class) with two labels, otherwise the first label's, the value score(Row) of the
     * classification predictors gives.
     */
    @SuppressWarnings("unchecked")
    public Score<Map<String, Double>> scoreClassificationWithExplanations(Row row, ExplanationParams params) throws Exception {
        Map<String, Double> scores = (Map<String, Double>) score((I) row);
        List<String> labels = configReader.getConfigModel().classLabels;
        String explained = labels.get(labels.size() == 2 ? 1 : 0);
        return ExplanationUtil.initializeClassificationScore(scores, explain(row, params, scores.get(explained), labels.size() == 2,
                synthetic -> ((Map<String, Double>) score((I) synthetic)).get(explained)));
    }

    /** Scores a regression row and explains its value. */
    @SuppressWarnings("unchecked")
    public Score<Double> scoreRegressionWithExplanations(Row row, ExplanationParams params) throws Exception {
        double value = (Double) score((I) row);
        return ExplanationUtil.initializeRegressionScore(value, explain(row, params, value, false, synthetic -> (Double) score((I) synthetic)));
    }

    /**
     * The explanations of a prediction, none unless it is below the low threshold or above the
     * high one (a NaN threshold bounds nothing). Each feature of the impact map gets the strength
     * ExplanationUtil.computeScore gives between the prediction and the predictions of the row
     * with the feature's value replaced by each of its synthetic values, weighted; the maxCodes
     * strongest by absolute strength are kept, strongest first.
     */
    private List<Explanation> explain(Row row, ExplanationParams params, double prediction, boolean binary, ToDoubleFunction<Row> predict) {
        List<Explanation> explanations = new ArrayList<>();
        if (params.getMaxCodes() <= 0 || !(prediction < params.getThresholdLow() || prediction > params.getThresholdHigh())) {
            return explanations;
        }
        for (Map.Entry<String, FeatureImpact<?>> impact : params.getFeatureImpact().entrySet()) {
            int d = List.of(doublePredictors).indexOf(impact.getKey());
            int s = List.of(stringPredictors).indexOf(impact.getKey());
            if (d < 0 && s < 0) {
                throw new IllegalArgumentException("The feature impact names " + impact.getKey() + ", which is no predictor of the model");
            }
            List<?> values = impact.getValue().getValues();
            double[] synthetic = new double[values.size()];
            for (int i = 0; i < synthetic.length; i++) {
                Object value = values.get(i);
                double[] doubles = row.getDoubles().clone();
                String[] strings = row.getStrings().clone();
                if (d >= 0) {
                    doubles[d] = value instanceof Number ? ((Number) value).doubleValue() : InputUtils.stringToDouble(String.valueOf(value));
                } else {
                    strings[s] = value == null ? "" : value.toString();
                }
                synthetic[i] = predict.applyAsDouble(new Row(doubles, strings));
            }
            double strength = ExplanationUtil.computeScore(prediction, synthetic, impact.getValue().getWeights(), binary,
                    configReader.getConfigModel().metric);
            explanations.add(new Explanation(impact.getKey(), d >= 0 ? (Object) row.getDoubles()[d] : row.getStrings()[s], strength));
        }
        explanations.sort(Comparator.comparingDouble(explanation -> -Math.abs(explanation.getStrength())));
        return new ArrayList<>(explanations.subList(0, Math.min(params.getMaxCodes(), explanations.size())));
    }

    public String[] getDoublePredictors() {
        return doublePredictors;
    }

    public String[] getStringPredictors() {
        return stringPredictors;
    }

    public ConfigReader getConfigReader() {
        return configReader;
    }

    /** Keeps the options of the next time-series requests. */
    public void setTsOptions(TimeSeriesOptions tsOptions) {
        this.tsOptions = tsOptions;
    }

    /**
     * A model folder on the class path or on disk. It opens the vertices' parameter files and,
     * as their ParameterLoader, a task's named files: &lt;task class simple name&gt;/&lt;name&gt;.
     */
    private static class ModelFolder implements ParameterLoader, Serializable {
        private static final long serialVersionUID = 1L;

        private final String base;
        private final boolean classPath;

        ModelFolder(String base, boolean classPath) {
            this.base = base;
            this.classPath = classPath;
        }

        InputStream open(String name) throws IOException {
            if (!classPath) {
                return Files.newInputStream(Paths.get(base, name));
            }
            InputStream in = BluePrintFacade.class.getResourceAsStream(base + name);
            if (in == null) {
                throw new FileNotFoundException(base + name + " is not on the class path");
            }
            return in;
        }

        @Override
        public InputStream getInputStream(String taskSimpleName, String paramName) throws IOException {
            try (InputStream in = open(taskSimpleName + "/" + paramName)) {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }
}
