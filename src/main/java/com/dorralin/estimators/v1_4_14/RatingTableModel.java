/*
 * Rating-table predictor that builds an additive score from a model described in text.
 * setParameterLoader must run before predict: it reads the numeric and categorical predictor
 * names, the log clamp bound and a CSV. The CSV's preamble holds key: value parameters, and its
 * body holds feature rows that are grouped into FeaturePair objects by feature name and
 * transforms. predict adds the intercept, each feature's contribution and any offset, exposure and
 * trend terms, then applies the link function, the censoring bounds and an optional target
 * back-transform. The static helpers check and parse numeric text.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.IRatingTable;
import com.dorralin.common.v1_4_14.ParameterLoader;
import com.dorralin.common.v1_4_14.VertexHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Rating table predictor, implemented in accordance with the specification
 * Do not alter anything in this file
 */
public class RatingTableModel extends BaseModeler implements Serializable, IRatingTable {
    // Parameters dictionary
    private final Map<String, String> parameters;
    private final List<TransparentTransformer> features;

    // predictors lists
    private Map<String, Integer> doublePredictorsMap;
    private Map<String, Integer> stringPredictorsMap;
    private String[] doublePredictors;
    private String[] stringPredictors;

    /**
     * Bound for the non-residual part of the score under the log link; predict clamps that part to
     * [-logMax, logMax] before exponentiating.
     */
    private double logMax;

    /**
     * Constructor for transparent model
     */
    public RatingTableModel() throws Exception {
        super();
        // The estimator slot holds a stub whose predict and readParameters throw, because this
        // class computes predictions itself.
        this.estimator = new RatingTableDummyEstimator();
        this.parameters = new HashMap<>();
        this.features = new ArrayList<>();
    }

    private ParameterLoader parameterLoader;
    @Override
    public void setParameterLoader(ParameterLoader parameterLoader) {
        this.parameterLoader = parameterLoader;
        try {
            // Predictor names must be read before the CSV, because readParameters builds the
            // name-to-position maps from them. The stream holds a count and names for numeric
            // predictors, then the same for categorical ones. Each stream is closed once read.
            try (DRDataInputStream dis = getDrDataInputStream("codegen_input_predictors")) {
                int nReal = dis.readInt();
                this.doublePredictors = new String[nReal];
                for (int i = 0; i < nReal; i++) {
                    doublePredictors[i] = dis.readString();
                }
                int nCat = dis.readInt();
                this.stringPredictors = new String[nCat];
                for (int i = 0; i < nCat; i++) {
                    stringPredictors[i] = dis.readString();
                }
            }
            try (DRDataInputStream dis = getDrDataInputStream("log_max")) {
                this.logMax = dis.readDouble();
            }
            // read model from a string in codegen format
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getInputStream("transparent.csv"), StandardCharsets.UTF_8))) {
                readParameters(reader);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private DRDataInputStream getDrDataInputStream(String param) {
        return new DRDataInputStream(getInputStream(param));
    }

    private InputStream getInputStream(String param) {
        try {
            // Streams are looked up by this class's simple name plus the parameter key, and an
            // IOException is rethrown unchecked.
            return parameterLoader.getInputStream(getClass().getSimpleName(), param);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read model parameters from a CSV string (codegen format)
     * @param reader Reader with CSV string
     * @throws Exception Missing predictors or cannot initialize
     */
    private void readParameters(BufferedReader reader) throws Exception {
        // read parameters first
        String line;
        // Stops at the first line whose first comma-separated field is empty, a blank line
        // included, and skips lines whose first field lacks ": ". Every other line is split into
        // key and value, e.g. "Link function: log" gives "Link function" and "log". The reader is
        // left just past the stopping line, so the next line becomes the CSV header below.
        while ((line = reader.readLine()) != null) {
            String[] columns = line.split(",");
            if (columns.length < 1 || columns[0].equals("")) {
                break;
            } else if (!columns[0].contains(": ")) { // not a parameter => skip line
                continue;
            }
            String[] parts = columns[0].split(": ");
            this.parameters.put(parts[0], parts[1]);
        }

        // make a map for predictors
        Map<String, Integer> doublePredictorsMap = new HashMap<>();
        for (int i=0; i<this.doublePredictors.length; i++) {
            doublePredictorsMap.put(this.doublePredictors[i], i);
        }

        Map<String, Integer> stringPredictorsMap = new HashMap<>();
        for (int i=0; i<this.stringPredictors.length; i++) {
            stringPredictorsMap.put(this.stringPredictors[i], i);
        }

        CSVParser parser;
        try {
            parser = new CSVParser(reader, CSVFormat.EXCEL.withHeader());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Map<String, Integer> headerMap = parser.getHeaderMap();

        // read features
        for (CSVRecord csvRecord: parser) {
            // Rows sharing a feature name and both transforms are merged into one FeaturePair.
            // Finding the group is a linear search over features for each row.
            TransparentTransformer feature = getFeatureByRecord(csvRecord);
            if (feature == null) {
                feature = new FeaturePair();
                ((FeaturePair)feature).add(csvRecord, headerMap, doublePredictorsMap, stringPredictorsMap);
                this.features.add(feature);
            } else {
                ((FeaturePair)feature).add(csvRecord, headerMap, doublePredictorsMap, stringPredictorsMap);
            }
        }

        for (TransparentTransformer feature: this.features) {
            feature.finalize(this.parameters);
        }

        this.doublePredictorsMap = doublePredictorsMap;
        this.stringPredictorsMap = stringPredictorsMap;
    }

    @Override
    public void readParameters(DRDataInputStream dis) {
        // do nothing
    }

    /**
     * Get feature from input csv row
     * @param record input row
     * @return Feature or null if not exists
     */
    private TransparentTransformer getFeatureByRecord(CSVRecord record) {
        String name = record.get("Feature Name");
        String transf1 = record.get("Transform1");
        // "1-Dummy" and "Dummy" count as the same transform, and a CSV without a Transform2 column
        // groups every row under "nan".
        if (transf1.equals("1-Dummy")) {
            transf1 = "Dummy";
        }
        String transf2;
        if (record.isMapped("Transform2")) {
            transf2 = record.get("Transform2");
            if (transf2.equals("1-Dummy")) {
                transf2 = "Dummy";
            }
        } else {
            transf2 = "nan";
        }

        for (TransparentTransformer f: this.features) {
            if (f.getFeatureName().equals(name) && f.getTransform(1).equals(transf1) && f.getTransform(2).equals(transf2)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        // Intercept and Link function must be present: parsing a missing Intercept throws, and so
        // does calling equals on a missing link.
        double sum = Double.parseDouble(this.parameters.get("Intercept"));

        String loss = this.parameters.get("Loss distribution");
        String link = this.parameters.get("Link function");
        double sumResiduals = 0.0;
        if (this.parameters.containsKey("Intercept_XL")) {
            // sumResiduals collects Intercept_XL and the text-residual features, which the log
            // link keeps out of clamping.
            sumResiduals = Double.parseDouble(this.parameters.get("Intercept_XL"));
        }

        // Transform features
        for (TransparentTransformer f: this.features) {
            double v = f.transform(in);
            sum += v;
            if (f.isTextResiduals()) {
                sumResiduals += v;
            }
        }

        // Offset
        if (this.parameters.containsKey("Offset") && in.offset != 0.0) {
            sum += in.offset;
        }

        // As with the offset, a zero exposure is skipped even when the key exists. Otherwise its
        // natural log is added, e.g. an exposure of 2 adds about 0.693, and a negative exposure
        // yields NaN.
        if (this.parameters.containsKey("Exposure") && in.exposure != 0.0) {
            sum += Math.log(in.exposure);
        }

        if (this.parameters.containsKey("Trend")) {
            // Trend names a numeric predictor whose value t feeds a polynomial of degree up to 4;
            // each power i is added only if "Trend^i coefficient" exists. Example: t = 2 with
            // coefficients 0.5 for power 1 and 0.1 for power 2 adds 1.0 + 0.4 = 1.4.
            double t = in.d.get(this.doublePredictorsMap.get(this.parameters.get("Trend")));
            for (int i=0; i<5; i++) {
                String tC = "Trend^" + i + " coefficient";
                if (!this.parameters.containsKey(tC)) {
                    continue;
                }
                sum += Math.pow(t, i) * Double.parseDouble(this.parameters.get(tC));
            }
        }

        // Logit link function
        if (link.equals("logit")) {
            sum = VertexHelper.logistic(sum);
        }

        // Log link function
        if (link.equals("log")) {
            // Only the part without residuals is clamped, and the residuals are added back
            // afterwards. Example: sum 12, residuals 2 and logMax 5 give gam 10, clamped to 5, so
            // the result is exp(7).
            double gam = sum - sumResiduals;
            if (gam > this.logMax) {
                gam = this.logMax;
            }
            if (gam < -this.logMax) {
                gam = -this.logMax;
            }
            sum = gam + sumResiduals;
            sum = StrictMath.exp(sum);
        }

        // Censoring
        if (this.parameters.containsKey("Censoring left")) {
            // Censoring applies after the link. Left is applied first, so if the bounds cross, the
            // right bound wins.
            double cLeft = Double.parseDouble(this.parameters.get("Censoring left"));
            if (sum < cLeft) {
                sum = cLeft;
            }
        }
        if (this.parameters.containsKey("Censoring right")) {
            double cRight = Double.parseDouble(this.parameters.get("Censoring right"));
            if (sum > cRight) {
                sum = cRight;
            }
        }

        // exp(y)-1 transformation
        if (this.parameters.containsKey("Target transform")) {
            if (this.parameters.get("Target transform").equals("logy")) {
                sum = StrictMath.exp(sum) - 1;
            }
        }

        // Java predictor returns answer into out.d[0]
        out.d.set(0, sum);
    }

    @Override
    public Map<String, Integer> getDoublePredictorsMap() {
        return this.doublePredictorsMap;
    }

    @Override
    public Map<String, Integer> getStringPredictorsMap() {
        return this.stringPredictorsMap;
    }

    @Override
    public String[] getDoublePredictors() {
        return this.doublePredictors;
    }

    @Override
    public String[] getStringPredictors() {
        return this.stringPredictors;
    }

    public static boolean isNumber(String number) {
        // A leading sign is allowed, then digits with at most one point, then optionally e or E
        // after some digit, followed by an optional sign and digits. prefix, suffix and sci_num
        // record digits before the point, after it and in the exponent.
        boolean prefix = false;
        boolean point = false;
        boolean suffix = false;
        boolean sci_e = false;
        boolean sci_sign = false;
        boolean sci_num = false;

        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);

            if (i == 0 && (c == '-' || c == '+')) {
                continue;
            }
            // Example: "-2.5e+3" sets prefix on 2, then point, suffix on 5, sci_e, sci_sign and
            // sci_num on 3, and is accepted. "1." has a point but no suffix and is rejected, while
            // ".5" is accepted.
            if ('0' <= c && c <= '9') {
                if (sci_e) {
                    sci_num = true;
                } else if (!prefix && !point) {
                    prefix = true;
                } else if (point && !suffix) {
                    suffix = true;
                }
                continue;
            } else if (c == '.') {
                if (point || sci_e) {
                    return false;
                }
                point = true;
            } else if ((prefix || suffix) && (c == 'e' || c == 'E')) {
                sci_e = true;
                continue;
            } else if (sci_e && (c == '-' || c == '+')) {
                if (sci_sign) {
                    return false;
                }
                sci_sign = true;
                continue;
            } else {
                return false;
            }
        }

        // An exponent needs digits of its own.
        return (!sci_e || sci_num) && ((prefix && !point) || (point && suffix) || sci_num);
    }

    /**
     * Transition table for isNumber2: the row is the character class from getDfaIndex, the column
     * is the current state, and the entry is the next state.
     */
    private final static byte[][] DFA = {
            {1, 7, 7, 7, 7, 6, 7, 7},
            {1, 1, 1, 3, 3, 3, 6, 6},
            {3, 3, 7, 7, 7, 7, 7, 7},
            {7, 5, 5, 5, 5, 7, 7, 7},
            {7, 7, 7, 7, 7, 7, 7, 7}
    };

    private static byte getDfaIndex(char c) {
        if (c == '-' || c == '+') {
            return 0;
        } else if ('0' <= c && c <= '9') {
            return 1;
        } else if (c == '.') {
            return 2;
        } else if (c == 'e' || c == 'E') {
            return 3;
        }
        return 4;
    }

    public static boolean isNumber2(String number) {
        number = number.trim();
        // Surrounding whitespace is ignored. Empty text and a single non-digit character are
        // rejected before the table walk.
        if (number.equals("") || (number.length() == 1 && getDfaIndex(number.charAt(0)) != 1)) {
            return false;
        }
        byte j = 0;
        for (int i = 0; i < number.length(); i++) {
            // The walk starts in state 0. Reaching state 7 rejects at once, and only the final
            // states 1, 3 or 6 accept.
            j = DFA[getDfaIndex(number.charAt(i))][j];
            if (j == 7) {
                return false;
            }
        }
        return j == 1 || j == 3 || j == 6;
    }


    public static double toDouble(String value, double replacement) {
        // Text that fails the pattern check returns the replacement without throwing.
        // NumberFormatException is still caught for text that passes the check but does not parse.
        if (!isNumber2(value)) {
            return replacement;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return replacement;
        }
    }

    public static double toDouble(String value) {
        // Non-numeric text becomes NaN; OneHotBlockCondition relies on this for categories that
        // are not numbers.
        return RatingTableModel.toDouble(value, Double.NaN);
    }

}
