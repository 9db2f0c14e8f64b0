/*
 * Test helper that builds task parameter streams and sample rows. Each writer appends to one
 * in-memory buffer and returns this, so a chain of calls lays out fields in the order a reader
 * consumes them. stream(), transformer() and estimator() then read from a snapshot of those bytes.
 * Static helpers build dense or sparse arrays, rows and output rows. The modeler helpers prepend a
 * fixed model header before an estimator's own stream.
 */
package com.dorralin;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes parameter streams in the format the tasks read, and builds tasks and rows from them.
 */
public class Params {
    /**
     * The buffer that every write lands in, in call order. toBytes and then copy it rather than
     * drain it.
     */
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** A stream that starts with the version tag 1. */
    public static Params tagged() {
        // StandaloneHistoryRegularizer reads this as a long and requires it to equal its
        // serialVersionUID of 1.
        return new Params().longValue(1);
    }

    private interface Write {
        void run() throws IOException;
    }

    /**
     * Wraps IOException in UncheckedIOException so the chaining methods need no throws clause.
     */
    private Params write(Write w) {
        try {
            w.run();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    public Params longValue(long v) { return write(() -> out.writeLong(v)); }
    public Params intValue(int v) { return write(() -> out.writeInt(v)); }
    /**
     * writeShort keeps only the low 16 bits of the int.
     */
    public Params shortValue(int v) { return write(() -> out.writeShort(v)); }
    public Params doubleValue(double v) { return write(() -> out.writeDouble(v)); }
    public Params floatValue(float v) { return write(() -> out.writeFloat(v)); }
    public Params bool(boolean v) { return write(() -> out.writeBoolean(v)); }

    public Params string(String v) {
        // The prefix counts UTF-8 bytes, not characters, so "é" is written as length 2 followed by
        // two bytes.
        byte[] b = v.getBytes(StandardCharsets.UTF_8);
        return intValue(b.length).write(() -> out.write(b));
    }

    /** Length-prefixed arrays, as read*Array(dis, -1) reads them. */
    public Params ints(int... v) { intValue(v.length); for (int x : v) intValue(x); return this; }
    public Params doubles(double... v) { intValue(v.length); for (double x : v) doubleValue(x); return this; }
    public Params floats(float... v) { intValue(v.length); for (float x : v) floatValue(x); return this; }
    public Params shorts(int... v) { intValue(v.length); for (int x : v) shortValue(x); return this; }

    /** Elements without a length, as read*Array(dis, n) reads them. */
    public Params rawInts(int... v) { for (int x : v) intValue(x); return this; }
    public Params rawDoubles(double... v) { for (double x : v) doubleValue(x); return this; }

    /** The estimator header that follows an estimator's version tag. */
    public Params estimatorHeader(boolean multiclass, boolean fitSkipped, int classCount, int fitClasses, int... missing) {
        // The missing array is length-prefixed, so calling with no missing values writes a length
        // of 0.
        return bool(multiclass).bool(fitSkipped).intValue(classCount).intValue(fitClasses).ints(missing);
    }

    public Params then(Params other) {
        // Copies other's bytes as they are now; later writes to other are not carried over.
        return write(() -> out.write(other.bytes.toByteArray()));
    }

    public byte[] toBytes() {
        return bytes.toByteArray();
    }

    public DRDataInputStream stream() {
        // Each call wraps a fresh copy, so several tasks can be read from one builder.
        return new DRDataInputStream(new ByteArrayInputStream(toBytes()));
    }

    /** A transformer found by name, as a blueprint vertex makes it, with these parameters read. */
    public <T extends AbstractDRTask> T transformer(String name) throws Exception {
        return read(Constants.getTransformerClass(name));
    }

    public <T extends AbstractDRTask> T estimator(String name) throws Exception {
        return read(Constants.getEstimatorClass(name));
    }

    @SuppressWarnings("unchecked")
    private <T extends AbstractDRTask> T read(String className) throws Exception {
        // Needs a no-argument constructor, and reads from byte 0, so the version tag must come
        // first.
        T task = (T) Class.forName(className).getDeclaredConstructor().newInstance();
        DRDataInputStream dis = stream();
        task.readParameters(dis);
        return task;
    }

    public static DoubleArray dense(double... v) {
        DoubleArray a = new DenseDoubleArray(v.length);
        for (int i = 0; i < v.length; i++) a.set(i, v[i]);
        return a;
    }

    public static DoubleArray sparse(double... v) {
        DoubleArray a = new SparseDoubleArray(v.length);
        for (int i = 0; i < v.length; i++) a.set(i, v[i]);
        return a;
    }

    public static BaseDataStructure row(DoubleArray d, String... s) {
        BaseDataStructure row = new BaseDataStructure();
        row.d = d;
        // With no strings, s stays null rather than an empty array.
        row.s = s.length == 0 ? null : s;
        return row;
    }

    public static BaseDataStructure row(double... d) {
        return row(dense(d));
    }

    /** An output row with n zeros and, when given, a string part of m slots. */
    public static BaseDataStructure out(int n, int m) {
        BaseDataStructure row = row(dense(new double[n]));
        row.s = m > 0 ? new String[m] : null;
        return row;
    }

    public static double[] values(DoubleArray a) {
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i);
        return v;
    }

    /** Length-prefixed raw bytes. */
    public Params bytes(byte[] v) {
        return intValue(v.length).write(() -> out.write(v));
    }

    /** A BaseModeler stream (no exposure, offset clip, censoring or column selection) up to its estimator's name. */
    public static Params modeler(boolean classification, String estimator) {
        // After the tag, the fields are two false flags, float 0, an empty int array, two NaN
        // doubles, false, another empty int array, int 1, the classification flag, false, and the
        // estimator name. The estimator's own stream has to be appended with then.
        return tagged().bool(false).bool(false).floatValue(0).ints().doubleValue(Double.NaN).doubleValue(Double.NaN)
                .bool(false).ints().intValue(1).bool(classification).bool(false).string(estimator);
    }

    /** The modeler's prediction d[0] for one row. */
    public static double predict(Modeler m, BaseDataStructure row) throws Exception {
        BaseDataStructure o = out(1, 0);
        // The output row has one numeric slot and no string part, and only d[0] is returned.
        m.predict(row, o);
        return o.d.get(0);
    }

    /** Length-prefixed longs. */
    public Params longs(long... v) { intValue(v.length); for (long x : v) longValue(x); return this; }

    public Path saveAs(Path file) throws IOException {
        // Files.write with no options creates the file or truncates an existing one.
        return Files.write(file, toBytes());
    }

    /** A plain BaseModeler around an SGD with one intercept. */
    public static Params sgdModeler(boolean classification, int loss, double intercept, double... coefficients) {
        // After the SGD header come the loss as a short and a one-element intercept array, then
        // int 1, the coefficient count and the raw coefficients. For example, sgdModeler(false, 0,
        // 0.5, 1, 2) writes the intercept 0.5, then 1, then 2, then 1.0 and 2.0.
        return modeler(classification, "SGD").then(tagged().estimatorHeader(false, false, 2, 2).shortValue(loss).doubles(intercept)
                .intValue(1).intValue(coefficients.length).rawDoubles(coefficients));
    }
}
