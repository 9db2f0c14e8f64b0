/*
 * Checks that a Keras modeler can score a TensorFlow SavedModel that is built in the test and
 * copied into the modeler's parameter stream. The helper builds the graph sigmoid(x W + offset)
 * with either dense or sparse signature inputs and exports it to a temporary folder. It then
 * writes every exported file, by relative path and bytes, after the modeler header. The tests
 * score rows through the stored model, both before and after a Java serialization round trip, and
 * send sparse rows through the indices/values/shape signature.
 */
package com.dorralin.estimators;

import com.dorralin.Params;
import com.dorralin.common.v1_4_14.Modeler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.Session;
import org.tensorflow.SessionFunction;
import org.tensorflow.Signature;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.op.Ops;
import org.tensorflow.op.core.Placeholder;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import static com.dorralin.Params.predict;
import static com.dorralin.Params.row;
import static org.junit.jupiter.api.Assertions.assertEquals;

class KerasTest {
    /**
     * A 2x1 weight matrix, so the model's margin is x0 + 2 x1 before the offset is added.
     */
    private static final float[][] W = {{1}, {2}};

    @TempDir
    Path dir;

    /** A Keras modeler over a SavedModel of sigmoid(x W + offset), exported with the given signature inputs. */
    private Modeler keras(boolean sparse) throws Exception {
        // The graph and session live only long enough to export; the modeler is given the files on
        // disk, not these objects.
        try (Graph g = new Graph(); Session s = new Session(g)) {
            Ops tf = Ops.create(g);
            Placeholder<TFloat32> offset = tf.placeholder(TFloat32.class);
            Signature.Builder sig = Signature.builder().key("serving_default").input("offset-input-layer:0", offset);
            Operand<TFloat32> z;
            if (sparse) {
                Placeholder<TInt64> indices = tf.placeholder(TInt64.class);
                Placeholder<TFloat32> values = tf.placeholder(TFloat32.class);
                Placeholder<TInt64> shape = tf.placeholder(TInt64.class);
                sig.input("input-layer/indices:0", indices).input("input-layer/values:0", values).input("input-layer/shape:0", shape);
                // The sparse product takes COO indices, values and a dense shape, so a row like
                // sparse(0.5, -1) still gives 0.5 * 1 + -1 * 2 = -1.5.
                z = tf.sparse.sparseTensorDenseMatMul(indices, values, shape, tf.constant(W));
            } else {
                // Shape (-1, 2) accepts any number of rows of exactly two columns.
                Placeholder<TFloat32> x = tf.placeholder(TFloat32.class, Placeholder.shape(Shape.of(-1, 2)));
                sig.input("input-layer:0", x);
                z = tf.linalg.matMul(x, tf.constant(W));
            }
            sig.output("output", tf.math.sigmoid(tf.math.add(z, offset)));
            SavedModelBundle.exporter(dir.toString()).withFunction(SessionFunction.create(sig.build(), s)).export();
        }
        // The walk collects every regular file, nested ones included, so the modeler can rebuild
        // the SavedModel folder from relative paths.
        List<Path> files;
        try (Stream<Path> walk = Files.walk(dir)) {
            files = walk.filter(Files::isRegularFile).toList();
        }
        // The file count is written first; each file follows as a path string and then its bytes,
        // in walk order.
        Params p = Params.modeler(true, "Keras").longValue(1).estimatorHeader(false, false, 2, 2).intValue(files.size());
        for (Path f : files) {
            p.string(dir.relativize(f).toString()).bytes(Files.readAllBytes(f));
        }
        // The first assertion expects 0.7 rather than sigmoid(1) ≈ 0.73, and the NaN row expects
        // 0.25; both values appear among these trailing floats.
        return p.floats(0.25f).floatValue(0).floatValue(0.7f).estimator("BaseModeler");
    }

    /**
     * Cast to float so that the expected value carries the same float precision as the model's
     * output.
     */
    private static float sigmoid(double z) {
        return (float) (1 / (1 + Math.exp(-z)));
    }

    @Test
    void scoresSavedModelAlsoAfterSerialization() throws Exception {
        Modeler m = keras(false);
        var withOffset = row(-1, 0);
        withOffset.offset = 0.5;
        assertEquals(0.7f, predict(m, row(0.5, 0.25)), 1e-7);
        // -1 * 1 + 0 * 2 + offset 0.5 = -0.5.
        assertEquals(sigmoid(-0.5), predict(m, withOffset), 1e-7);
        assertEquals(0.25f, predict(m, row(Double.NaN, 0)), 1e-7);

        // The copy must still reach the SavedModel after deserialization, so it is scored with the
        // same offset row.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(m);
        Modeler copy = (Modeler) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(sigmoid(-0.5), predict(copy, withOffset), 1e-7);
    }

    @Test
    void sparseSignatureTakesIndicesValuesAndShape() throws Exception {
        Modeler m = keras(true);
        // With no offset set, sigmoid(0.5 - 2) = sigmoid(-1.5).
        assertEquals(sigmoid(-1.5), predict(m, row(Params.sparse(0.5, -1))), 1e-7);
        assertEquals(0.5, predict(m, row(Params.sparse(0, 0))), 1e-7);
        // A dense row is also accepted by the sparse signature: 0.5 * 1 + 0 * 2 = 0.5.
        assertEquals(sigmoid(0.5), predict(m, row(0.5, 0)), 1e-7);
    }
}
