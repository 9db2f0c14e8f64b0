package com.dorralin.common.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stream readers and the small numeric functions the tasks share. An array reader given n = -1
 * reads an int length first; given n >= 0 it reads exactly n elements.
 */
public class VertexHelper {

    private static int length(DRDataInputStream dis, int n) throws IOException {
        return n < 0 ? dis.readInt() : n;
    }

    public static int[] readIntArray(DRDataInputStream dis, int n) throws IOException {
        int[] a = new int[length(dis, n)];
        for (int i = 0; i < a.length; i++) {
            a[i] = dis.readInt();
        }
        return a;
    }

    public static double[] readDoubleArray(DRDataInputStream dis, int n) throws IOException {
        double[] a = new double[length(dis, n)];
        for (int i = 0; i < a.length; i++) {
            a[i] = dis.readDouble();
        }
        return a;
    }

    public static float[] readFloatArray(DRDataInputStream dis, int n) throws IOException {
        float[] a = new float[length(dis, n)];
        for (int i = 0; i < a.length; i++) {
            a[i] = dis.readFloat();
        }
        return a;
    }

    public static short[] readShortArray(DRDataInputStream dis, int n) throws IOException {
        short[] a = new short[length(dis, n)];
        for (int i = 0; i < a.length; i++) {
            a[i] = dis.readShort();
        }
        return a;
    }

    /** An int count, then for each entry an int key and a length-prefixed double list. */
    public static HashMap<Integer, ArrayList<Double>> readDoubleListsDict(DRDataInputStream dis) throws IOException {
        int n = dis.readInt();
        HashMap<Integer, ArrayList<Double>> map = new HashMap<>();
        for (int i = 0; i < n; i++) {
            int key = dis.readInt();
            ArrayList<Double> values = new ArrayList<>();
            for (double v : readDoubleArray(dis, -1)) {
                values.add(v);
            }
            map.put(key, values);
        }
        return map;
    }

    public static double logistic(double x) {
        return 1.0 / (1.0 + StrictMath.exp(-x));
    }

    public static float logistic(float x) {
        return (float) (1.0 / (1.0 + StrictMath.exp(-x)));
    }

    public static double logit(double p) {
        return Math.log(p / (1 - p));
    }

    /** v divided by its sum. */
    public static double[] normalize(double[] v) {
        double sum = 0;
        for (double x : v) {
            sum += x;
        }
        double[] result = new double[v.length];
        for (int i = 0; i < v.length; i++) {
            result[i] = v[i] / sum;
        }
        return result;
    }

    public static float[] softmax(float[] x) {
        float max = Float.NEGATIVE_INFINITY;
        for (float v : x) {
            max = Math.max(max, v);
        }
        float sum = 0;
        float[] result = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            result[i] = (float) Math.exp(x[i] - max);
            sum += result[i];
        }
        for (int i = 0; i < x.length; i++) {
            result[i] /= sum;
        }
        return result;
    }

    /** dst[dstPos + i] = src[srcPos + i] for i below len. */
    public static void vec_copy(DoubleArray src, int srcPos, DoubleArray dst, int dstPos, int len) {
        for (int i = 0; i < len; i++) {
            dst.set(dstPos + i, src.get(srcPos + i));
        }
    }

    public static int lookUpStrIntHashMap(StrIntHashMap map, String key, int defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    public static double lookUpStrDblHashMap(StrDblHashMap map, String key, double defaultValue) {
        return map.getOrDefault(key, defaultValue);
    }

    /** A copy of v, of the same kind, with every value rounded to float precision. */
    public static DoubleArray doubleVec2Float(DoubleArray v) {
        DoubleArray result = v.copy();
        for (int i = 0; i < result.size(); i++) {
            result.set(i, (float) result.get(i));
        }
        return result;
    }

    /**
     * Distance between x and center over the center's length, summed in float when
     * singlePrecision is set; the square root is skipped when squared is set.
     */
    public static double euclideanDistance(DoubleArray x, DoubleArray center, boolean singlePrecision, boolean squared) {
        double sum = 0;
        float floatSum = 0;
        for (int i = 0; i < center.size(); i++) {
            double diff = x.get(i) - center.get(i);
            if (singlePrecision) {
                float f = (float) x.get(i) - (float) center.get(i);
                floatSum += f * f;
            } else {
                sum += diff * diff;
            }
        }
        if (singlePrecision) {
            sum = floatSum;
        }
        return squared ? sum : Math.sqrt(sum);
    }
}
