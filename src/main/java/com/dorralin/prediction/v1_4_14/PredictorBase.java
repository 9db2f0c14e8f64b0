package com.dorralin.prediction.v1_4_14;

import com.dorralin.prediction.Event;
import com.dorralin.prediction.ExplanationParams;
import com.dorralin.prediction.ExplanationUtil;
import com.dorralin.prediction.IPredictorInfo;
import com.dorralin.prediction.Row;
import com.dorralin.transform.v1_4_14.util.InputUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The common part of the public predictors: it turns input maps and positional values into rows
 * for the wrapped predictor P, hands score events of type E to the subscribers, and knows the
 * model's id and info.
 * <p>
 * The model id is the name of the first model package (dr followed by hex digits), going up from
 * this object's class, without its "dr" prefix; it is null for the classes of this package. The model
 * info is what the predictor's getModelInfo() returns, or null when it has no such method.
 */
public class PredictorBase<P, E> implements Serializable {
    private static final long serialVersionUID = 1L;

    protected P predictor;
    protected Event<E> scoreEvent = new Event<>();
    protected String modelId;
    protected Map<String, String> modelInfo;

    @SuppressWarnings("unchecked")
    protected PredictorBase(P predictor) {
        this.predictor = predictor;
        this.modelId = findModelId(getClass());
        try {
            this.modelInfo = (Map<String, String>) invoke(getPredictorMethod("getModelInfo"));
        } catch (UnsupportedOperationException noModelInfo) {
            this.modelInfo = null;
        }
    }

    private static String findModelId(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            String name = c.getPackageName();
            String last = name.substring(name.lastIndexOf('.') + 1);
            if (last.matches("dr[0-9a-f]+")) {
                return last.substring(2);
            }
        }
        return null;
    }

    /**
     * Takes each double predictor's value as a number (a null, a missing column or a null token
     * such as "NA" is NaN) and each string predictor's value as text (missing ones are "").
     */
    protected Row extractFeatures(Map<String, ?> row) {
        String[] doubleNames = getPredictorNames("get_double_predictors");
        String[] stringNames = getPredictorNames("get_string_predictors");
        double[] doubles = new double[doubleNames.length];
        for (int i = 0; i < doubles.length; i++) {
            doubles[i] = toDouble(doubleNames[i], row.get(doubleNames[i]));
        }
        String[] strings = new String[stringNames.length];
        for (int i = 0; i < strings.length; i++) {
            Object value = row.get(stringNames[i]);
            strings[i] = value == null || InputUtils.isNull(value.toString()) ? "" : value.toString();
        }
        return new Row(doubles, strings);
    }

    private static double toDouble(String name, Object value) {
        if (value == null) {
            return Double.NaN;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            return InputUtils.stringToDouble((String) value);
        }
        throw new IllegalArgumentException("Column " + name + " holds a " + value.getClass().getSimpleName() + ", not a number");
    }

    /** The values are those of the double predictors, then those of the string predictors. */
    protected Row extractFeatures(Iterable<?> row) {
        return extractFeatures(extractFeaturesMap(row));
    }

    /** Names positional values: the double predictors first, then the string predictors. */
    protected Map<String, ?> extractFeaturesMap(Iterable<?> row) {
        String[] doubleNames = getPredictorNames("get_double_predictors");
        String[] stringNames = getPredictorNames("get_string_predictors");
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<?> values = row.iterator();
        int expected = doubleNames.length + stringNames.length;
        for (int i = 0; i < expected; i++) {
            if (!values.hasNext()) {
                throw new IllegalArgumentException("The row holds " + i + " values, " + expected + " expected");
            }
            map.put(i < doubleNames.length ? doubleNames[i] : stringNames[i - doubleNames.length], values.next());
        }
        if (values.hasNext()) {
            throw new IllegalArgumentException("The row holds more than " + expected + " values");
        }
        return map;
    }

    private String[] getPredictorNames(String methodName) {
        return (String[]) invoke(getPredictorMethod(methodName));
    }

    private Object invoke(Method method, Object... args) {
        try {
            return method.invoke(predictor, args);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The predictor's public method of this name and signature; UnsupportedOperationException if it has none. */
    protected Method getPredictorMethod(String name, Class<?>... paramTypes) {
        try {
            return predictor.getClass().getMethod(name, paramTypes);
        } catch (NoSuchMethodException e) {
            throw new UnsupportedOperationException(predictor.getClass().getSimpleName() + " has no method " + name, e);
        }
    }

    /** The field of this name declared by cls or a superclass, or null. */
    protected static Field getField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return field;
                }
            }
        }
        return null;
    }

    protected void sendScoreInfo(E info) {
        for (Consumer<E> subscriber : scoreEvent.getSubscribers()) {
            subscriber.accept(info);
        }
    }

    public String getModelId() {
        return modelId;
    }

    public Map<String, String> getModelInfo() {
        return modelInfo;
    }

    public ExplanationParams getDefaultPredictionExplanationParams() {
        return getDefaultParams();
    }

    /** The model's packaged explanation settings, or the defaults when it has none on the class path. */
    protected ExplanationParams getDefaultParams() {
        return ExplanationUtil.getModelExplanationParams(modelId);
    }

    protected static class EventInfoBase {
        protected final IPredictorInfo sender;

        protected EventInfoBase(IPredictorInfo sender) {
            this.sender = sender;
        }
    }

    protected static class ScoreEventInfoBase<I, O> extends EventInfoBase {
        protected final I input;
        protected final O output;
        protected final Duration duration;

        protected ScoreEventInfoBase(IPredictorInfo sender, I input, O output, Duration duration) {
            super(sender);
            this.input = input;
            this.output = output;
            this.duration = duration;
        }
    }
}
