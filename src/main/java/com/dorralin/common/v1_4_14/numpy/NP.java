package com.dorralin.common.v1_4_14.numpy;

import com.dorralin.common.v1_4_14.util.DRArrayList;
import com.dorralin.common.v1_4_14.util.DRList;

import java.util.Collections;
import java.util.TreeSet;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

/**
 * numpy-like operations on DRLists. Each returns a new list and leaves its inputs unchanged.
 */
public final class NP {

    private NP() {
    }

    /** n copies of v, as np.full. */
    public static <T> DRList<T> build(int n, T v) {
        return new DRArrayList<>(Collections.nCopies(n, v));
    }

    /**
     * As np.digitize with ascending bins: for each x, the number of bins at or below it, so 0 below
     * the first bin and bins.size() at or above the last.
     */
    public static DRList<Long> digitize(DRList<Long> x, DRList<Long> bins) {
        DRList<Long> result = new DRArrayList<>(x.size());
        for (Long value : x) {
            int low = 0;
            int high = bins.size();
            while (low < high) {
                int mid = (low + high) >>> 1;
                if (bins.get(mid) <= value) {
                    low = mid + 1;
                } else {
                    high = mid;
                }
            }
            result.add((long) low);
        }
        return result;
    }

    /** Element-wise a - b. */
    public static DRList<Long> subtract(DRList<Long> a, DRList<Long> b) {
        DRList<Long> result = new DRArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            result.add(a.get(i) - b.get(i));
        }
        return result;
    }

    /** The ascending positions i where p(a[i]) holds, as np.where(cond)[0]. */
    public static <T> DRList<Integer> getIndexesWhere(DRList<T> a, Predicate<T> p) {
        DRList<Integer> result = new DRArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            if (p.test(a.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    /** The ascending positions i where p(a[i], b[i]) holds. */
    public static <T, U> DRList<Integer> getIndexesWhere(DRList<T> a, DRList<U> b, BiPredicate<T, U> p) {
        DRList<Integer> result = new DRArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            if (p.test(a.get(i), b.get(i))) {
                result.add(i);
            }
        }
        return result;
    }

    /** vals[i] for each i where p(vals[i], cond[i]) holds, in order. */
    public static <T, U> DRList<T> getValuesWhere(DRList<T> vals, DRList<U> cond, BiPredicate<T, U> p) {
        DRList<T> result = new DRArrayList<>();
        for (int i = 0; i < vals.size(); i++) {
            if (p.test(vals.get(i), cond.get(i))) {
                result.add(vals.get(i));
            }
        }
        return result;
    }

    /** The distinct values in ascending order, as np.unique. */
    public static DRList<Long> unique(DRList<Long> a) {
        return new DRArrayList<>(new TreeSet<>(a));
    }

    public static <T> DRList<T> filter(DRList<T> a, Predicate<T> p) {
        DRList<T> result = new DRArrayList<>();
        for (T value : a) {
            if (p.test(value)) {
                result.add(value);
            }
        }
        return result;
    }

    /** a followed by b. */
    public static <T> DRList<T> append(DRList<T> a, DRList<T> b) {
        DRList<T> result = new DRArrayList<>(a);
        result.addAll(b);
        return result;
    }

    public static double dot(DRList<Double> a, DRList<Double> b) {
        double sum = 0;
        for (int i = 0; i < a.size(); i++) {
            sum += a.get(i) * b.get(i);
        }
        return sum;
    }

    /** Running sums, as np.cumsum. */
    public static DRList<Double> cumsum(DRList<Double> a) {
        DRList<Double> result = new DRArrayList<>(a.size());
        double sum = 0;
        for (Double value : a) {
            sum += value;
            result.add(sum);
        }
        return result;
    }

    /** a[i+1] - a[i], one shorter than a, as np.diff. */
    public static DRList<Double> diff(DRList<Double> a) {
        DRList<Double> result = new DRArrayList<>(Math.max(0, a.size() - 1));
        for (int i = 1; i < a.size(); i++) {
            result.add(a.get(i) - a.get(i - 1));
        }
        return result;
    }

    /** Element-wise a + b. */
    public static DRList<Double> sum(DRList<Double> a, DRList<Double> b) {
        DRList<Double> result = new DRArrayList<>(a.size());
        for (int i = 0; i < a.size(); i++) {
            result.add(a.get(i) + b.get(i));
        }
        return result;
    }

    /** The count positions start, start + 1, ... (one per series in VARMAX_CODE). */
    public static DRList<Long> range(int start, int count) {
        DRList<Long> result = new DRArrayList<>(count);
        for (int i = 0; i < count; i++) {
            result.add((long) start + i);
        }
        return result;
    }
}
