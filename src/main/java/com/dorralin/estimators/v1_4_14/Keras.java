/*
 * Runs a TensorFlow SavedModel on each input row. readParameters reads the model files, the NaN
 * replacements and the clip bounds. loadModel then writes the files to a temporary directory,
 * loads the serving_default function, and uses its input names to choose between a dense float
 * tensor and sparse indices, values and shape. Each prediction feeds the row and its offset,
 * copies one output row to floats, replaces NaN values by position and clips the rest. The
 * function is transient, so readObject rebuilds it from the stored files after deserialization.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;
import com.dorralin.estimators.v1_4_14.keras.AutoDeleteTempDirectory;
import com.dorralin.estimators.v1_4_14.keras.FileBundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.tensorflow.Result;
import org.tensorflow.SavedModelBundle;
import org.tensorflow.SessionFunction;
import org.tensorflow.Tensor;
import org.tensorflow.ndarray.FloatNdArray;
import org.tensorflow.ndarray.LongNdArray;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.StdArrays;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

public class Keras extends BaseEstimator {
    private static final long serialVersionUID = 1L;
    // this is the dense numeric vector translated to floats.
    private static final String INPUT_NAME_DENSE = "input-layer:0";
    private static final String INPUT_INDICES_NAME = "input-layer/indices:0";
    private static final String INPUT_SHAPE_NAME = "input-layer/shape:0";
    private static final String INPUT_VALUES_NAME = "input-layer/values:0";
    // offset input, passed as a float scalar
    private static final String OFFSET_NAME = "offset-input-layer:0";
    private static final String OUTPUT_NAME = "output";

    // saved model files; the session function is rebuilt from them
    private FileBundle model;
    // rebuilt by loadModel after deserialization
    private transient SessionFunction function;
    /**
     * This flag is transient and recomputed by loadModel, so it always matches the loaded
     * function.
     */
    private transient boolean sparseInput;
    /**
     * Indexed by output position, so it needs an entry for every position that can come back as
     * NaN.
     */
    private float[] nanReplacements;
    private float clipMin;
    private float clipMax;

    // reads the model parameters from the stream
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        model = new FileBundle(dis);
        nanReplacements = VertexHelper.readFloatArray(dis, -1);
        clipMin = dis.readFloat();
        clipMax = dis.readFloat();
        // loadModel must run after model has been read, because it loads from those files.
        loadModel();
    }

    @Override
    public double predict(BaseDataStructure in) {
        double[] pred = predict_multi(in);
        // Returns index 1 when there are exactly two scores, otherwise index 0. For example, {0.2,
        // 0.8} gives 0.8 and {0.2, 0.5, 0.3} gives 0.2.
        return pred.length == 2 ? pred[1] : pred[0];
    }

    @Override
    public double[] predict_multi(BaseDataStructure in) {
        float[] scores = tensorflowPredict(in);
        // NaN values are replaced before clipping, so a replacement value is not clipped.
        ReplaceNanAndClip(scores);
        return toDouble(scores);
    }

    private static float[] toFloat(double[] doubleArray) {
        float[] floatArray = new float[doubleArray.length];
        for (int i = 0; i < floatArray.length; i++)
            floatArray[i] = (float) doubleArray[i];
        return floatArray;
    }


    private static float[] toFloat(DoubleArray doubleArray) {
        // Only a single row can be flattened, because the dense tensor is built from this flat
        // array.
        if(doubleArray.numRows() > 1){
            throw new IllegalArgumentException("Row vector expected");
        }

        float[] floatArray = new float[doubleArray.size()];
        for (int i = 0; i < floatArray.length; i++)
            floatArray[i] = (float)doubleArray.get(i);
        return floatArray;
    }

    private static double[] toDouble(float[] floatArray) {
        double[] doubleArray = new double[floatArray.length];
        for (int i = 0; i < floatArray.length; i++)
            doubleArray[i] = floatArray[i];
        return doubleArray;
    }

    // loads the saved model from temporary files and detects dense or sparse input
    private void loadModel() throws Exception {
        // The temporary directory is released when this block ends; only the session function is
        // kept in a field.
        try (AutoDeleteTempDirectory savedModelFiles = model.writeToTemp()) {
            SavedModelBundle  savedModel = SavedModelBundle.loader(savedModelFiles.getPath().toString()).load();
            function = savedModel.function("serving_default");
            // Only the first signature's input names are checked. If both the dense and the sparse
            // names are present, dense input is used.
            Set<String> inputNames = savedModel.signatures().get(0).inputNames();
            if(inputNames.contains(INPUT_NAME_DENSE)) {
                sparseInput = false;
            }
            else if(inputNames.contains(INPUT_VALUES_NAME)){
                sparseInput = true;
            }
            else{
                throw new IllegalArgumentException("Unexpected input names: " + inputNames);
            }
        }
    }

    private float[] tensorflowPredict(BaseDataStructure in) {
        Map<String, Tensor> inputs = sparseInput ? createSparseInputMap(in.d) : createDenseInputMap(in.d);
        // The offset goes into whichever map was built, so both input layouts feed it as a float
        // scalar.
        inputs.put(OFFSET_NAME, TFloat32.scalarOf((float)in.offset));
        // The input and result tensors hold native memory, so each is closed once read.
        try (Result result = function.call(inputs)) {
            TFloat32 outputTensor = (TFloat32)result.get(OUTPUT_NAME).get();
            FloatNdArray data = outputTensor.get();
            // size(1) is the second dimension of the output, so the result is read as one row of
            // that many scores and row 0 is returned.
            float[][] output = new float[1][(int)data.shape().size(1)];
            StdArrays.copyFrom(data, output);
            return output[0];
        } finally {
            // The input tensors are closed in finally, so they are freed even when the call
            // throws.
            inputs.values().forEach(Tensor::close);
        }
    }

    private Map<String, Tensor> createSparseInputMap(DoubleArray input) {
        // A dense row is converted so that the same index and value extraction serves both kinds
        // of array.
        SparseDoubleArray sparseInput = input instanceof SparseDoubleArray ? (SparseDoubleArray) input : new SparseDoubleArray(input);

        final long[][] indicesArray;
        final float[] values;
        if (sparseInput.getNnz() == 0) {
            // no non-zero entries: use a single zero entry as placeholder
            indicesArray = new long[][]{{0, 0}};
            values = new float[]{0f};
        } else {
            indicesArray = new long[sparseInput.getNnz()][2];
            // one row, so each index is (0, column)
            int[] colIndices = sparseInput.getColIndices();
            for (int i = 0; i < colIndices.length; i++) {
                indicesArray[i] = new long[]{0, colIndices[i]};
            }
            // Entry i of getData() is paired with column colIndices[i].
            values = toFloat(sparseInput.getData());
        }

        Map<String, Tensor> inputs = new HashMap<>();
        // The declared shape keeps the row's full width. For example, a size-10 row with non-zeros
        // at columns 2 and 7 gives indices {{0,2},{0,7}} and shape {1,10}.
        inputs.put(INPUT_SHAPE_NAME, TInt64.vectorOf(new long[]{1, sparseInput.size()}));
        LongNdArray indices = StdArrays.ndCopyOf(indicesArray);
        inputs.put(INPUT_INDICES_NAME, TInt64.tensorOf(indices));
        inputs.put(INPUT_VALUES_NAME, TFloat32.vectorOf(values));
        return inputs;
    }

    private Map<String, Tensor> createDenseInputMap(DoubleArray input) {
        // convert the input row to a float tensor
        float[] values = toFloat(input);
        // The shape comes from the row's own dimensions, which toFloat has already limited to one
        // row.
        Shape shape = Shape.of(new long[]{input.numRows(), input.numCols()});
        TFloat32 tf = TFloat32.tensorOf(shape, DataBuffers.of(values));
        Map<String, Tensor> inputs = new HashMap<>();
        inputs.put(INPUT_NAME_DENSE, tf);
        return inputs;
    }

    private void ReplaceNanAndClip(float[] values) {
        for (int i = 0; i < values.length; i++) {
            if(Float.isNaN(values[i])){
                values[i] = nanReplacements[i];
            }
            else{
                // Clamps non-NaN scores to [clipMin, clipMax]. With bounds 0 and 1, 1.7 becomes
                // 1.0 and -0.2 becomes 0.0.
                values[i] = Math.min(values[i], clipMax);
                values[i] = Math.max(values[i], clipMin);
            }
        }
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
    }

    private void readObject(ObjectInputStream ois) throws Exception {
        ois.defaultReadObject();
        // Default deserialization restores the file bundle and the clip settings, but the
        // transient function and flag must be rebuilt here before any prediction.
        loadModel();
    }
}
