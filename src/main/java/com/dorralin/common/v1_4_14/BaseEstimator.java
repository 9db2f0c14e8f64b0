/*
 * Reads the estimator header that follows the version tag and supplies defaults for subclasses.
 * The single-score predict stands in for margin and probability. Multiclass probabilities become
 * logits, and fitted-class scores are widened to every class. The IEnumerable forms map the row
 * methods lazily.
 */
package com.dorralin.common.v1_4_14;

import com.dorralin.common.v1_4_14.iterable.IEnumerable;

/**
 * An estimator's stream starts with its version tag and a header: is_multiclass, fit_skipped,
 * class_count, num_fit_classes and the length-prefixed missing_classes_idx.
 */
public abstract class BaseEstimator extends AbstractDRTask implements Estimator {
    private static final long serialVersionUID = 1L;

    public boolean is_multiclass;
    public boolean fit_skipped;
    public int class_count;
    public int num_fit_classes;
    public int[] missing_classes_idx;

    @Override
    protected void validatedSerialVersionUID(long expectedId, DRDataInputStream dis) throws Exception {
        // The tag is checked first, and the header fields follow in this fixed order, so a
        // subclass's own parameters start after the header.
        super.validatedSerialVersionUID(expectedId, dis);
        is_multiclass = dis.readBoolean();
        fit_skipped = dis.readBoolean();
        class_count = dis.readInt();
        num_fit_classes = dis.readInt();
        missing_classes_idx = VertexHelper.readIntArray(dis, -1);
    }

    @Override
    public abstract double predict(BaseDataStructure in) throws Exception;

    @Override
    public double predict_margin(BaseDataStructure in) throws Exception {
        // Without an override, margin and probability both equal the plain prediction.
        return predict(in);
    }

    @Override
    public double predict_proba(BaseDataStructure in) throws Exception {
        return predict(in);
    }

    public double[] predict_multi(BaseDataStructure in) throws Exception {
        // Only estimators that override this score several classes, and predict_margin_multi
        // depends on it.
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not score several classes");
    }

    /** The logit of each class probability, clipped into [1e-6, 1 - 1e-6] when clippedLogit is set. */
    public double[] predict_margin_multi(BaseDataStructure in, boolean clippedLogit) throws Exception {
        double[] p = predict_multi(in);
        double[] margins = new double[p.length];
        for (int i = 0; i < p.length; i++) {
            // Clipping keeps the logit finite: p = 0 becomes 1e-6, which gives log(1e-6 / (1 -
            // 1e-6)) ≈ -13.8. Unclipped, 0 and 1 give -Infinity and Infinity.
            double v = clippedLogit ? Math.min(Math.max(p[i], 1e-6), 1 - 1e-6) : p[i];
            margins[i] = VertexHelper.logit(v);
        }
        return margins;
    }

    /** With no fitted model, every fitted class is equally likely. */
    public double[] predict_fit_skipped(BaseDataStructure in) {
        double[] scores = new double[num_fit_classes];
        // For num_fit_classes = 3 and missing_classes_idx = [1], the result is [1/3, 0, 1/3, 1/3].
        java.util.Arrays.fill(scores, 1.0 / num_fit_classes);
        return handle_missclass_output(missing_classes_idx, scores);
    }

    /**
     * Widens the scores of the fitted classes to all classes, with 0 at each missing class index
     * (ascending) and the fitted scores in order elsewhere.
     */
    protected double[] handle_missclass_output(int[] missingIdx, double[] scores) {
        if (missingIdx == null || missingIdx.length == 0) {
            return scores;
        }
        double[] all = new double[scores.length + missingIdx.length];
        int m = 0;
        int s = 0;
        for (int i = 0; i < all.length; i++) {
            // For example, scores [a, b, c] with missingIdx [0, 2] give [0, a, 0, b, c]. Each
            // index is matched only when i reaches it, so the indexes must ascend and stay below
            // the widened length.
            if (m < missingIdx.length && missingIdx[m] == i) {
                m++;
            } else {
                all[i] = scores[s++];
            }
        }
        return all;
    }

    public IEnumerable<Double> predict(IEnumerable<BaseDataStructure> in) throws Exception {
        // Rows are scored only while the result is iterated, and again on each pass. A checked
        // exception surfaces then, wrapped in a RuntimeException.
        return in.map(row -> {
            try {
                return predict(row);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public IEnumerable<Double> predict_proba(IEnumerable<BaseDataStructure> in) throws Exception {
        return in.map(row -> {
            try {
                return predict_proba(row);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public IEnumerable<double[]> predict_multi(IEnumerable<BaseDataStructure> in) throws Exception {
        return in.map(row -> {
            try {
                return predict_multi(row);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
