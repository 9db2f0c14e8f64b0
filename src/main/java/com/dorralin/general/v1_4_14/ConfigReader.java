package com.dorralin.general.v1_4_14;

import com.dorralin.common.v1_4_14.Constants;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Reads a model's bp.json: the model part (type, class labels, metric) and the blueprint part
 * (time-series flag, model info, predictor names and vertices).
 */
public class ConfigReader implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Config config;

    public ConfigReader(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, Config.class);
        } catch (JsonParseException e) {
            throw new IOException("bp.json cannot be read: " + e.getMessage(), e);
        }
        if (config == null || config.model == null || config.blueprint == null) {
            throw new IOException("bp.json needs a model and a blueprint");
        }
    }

    public ConfigModel getConfigModel() {
        return config.model;
    }

    public ConfigBluePrint getConfigBluePrint() {
        return config.blueprint;
    }

    private static class Config implements Serializable {
        private static final long serialVersionUID = 1L;
        ConfigModel model;
        ConfigBluePrint blueprint;
    }

    /** The model: a type other than GENERIC or REGRESSION, or none, is classification. */
    public static class ConfigModel implements Serializable {
        private static final long serialVersionUID = 1L;
        public Constants.Model type;
        public List<String> classLabels;
        /** The optimisation metric, as explanations put a prediction on the decision scale. */
        public String metric;
    }

    public static class ConfigBluePrint implements Serializable {
        private static final long serialVersionUID = 1L;
        private boolean isTS;
        private Map<String, String> metaInfo;
        private List<String> doublePredictors;
        private List<String> stringPredictors;
        private List<ConfigVertex> vertices;

        public boolean isTS() {
            return isTS;
        }

        public Map<String, String> getMetaInfo() {
            return metaInfo;
        }

        public List<String> getDoublePredictors() {
            return doublePredictors;
        }

        public List<String> getStringPredictors() {
            return stringPredictors;
        }

        public List<ConfigVertex> getVertices() {
            return vertices;
        }
    }

    /**
     * One task of the blueprint: its id, its task name, its kind ("transformer" or "modeler"),
     * its inputs ("numeric", "string" or earlier vertex ids), the widths of its numeric and
     * string outputs and its parameter file.
     */
    public static class ConfigVertex implements Serializable {
        private static final long serialVersionUID = 1L;
        public String id;
        public String task;
        public String kind;
        public List<String> inputs;
        public int outputSize;
        public int stringOutputSize;
        public String parameters;
    }
}
