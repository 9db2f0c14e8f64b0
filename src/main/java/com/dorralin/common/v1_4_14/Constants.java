package com.dorralin.common.v1_4_14;

/**
 * Resolves the task names that parameter streams and blueprints carry to class names.
 */
public class Constants {

    public enum Model { GENERIC, REGRESSION, CLASSIFICATION }

    private static final String ESTIMATORS = "com.dorralin.estimators.v1_4_14.";
    private static final String ESTIMATORS_DR62 = "com.dorralin.estimators.dr62ba982fdb81f229640e8b36.";
    private static final String TRANSFORMERS = "com.dorralin.transformers.v1_4_14.";

    /** A name with a '.' is a class name already; others are estimators or modelers. */
    public static String getEstimatorClass(String name) {
        if (name.contains(".")) {
            return name;
        }
        return "EqClassifier".equals(name) ? ESTIMATORS_DR62 + name : ESTIMATORS + name;
    }

    public static String getTransformerClass(String name) {
        return name.contains(".") ? name : TRANSFORMERS + name;
    }
}
