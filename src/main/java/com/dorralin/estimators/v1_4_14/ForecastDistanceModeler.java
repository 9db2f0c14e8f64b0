package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Modeler;
import com.dorralin.common.v1_4_14.iterable.Enumerable;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * This class represents a predictor for time series, which uses different
 * underlying models for each forecast distance. For example, if the training
 * encompasses forecast distances 1, 2, 3, 4, and 5, this class will have 5
 * models with this typical mapping: model[0] -> fd1, model[1] -> fd2,
 * model[2] -> fd3, etc.
 */
public class ForecastDistanceModeler extends BaseModeler {
    /**
     * Whether the first output value should be moved into
     * predictions_to_boost.
     */
    private boolean isPredictionToBoost;
    /**
     * The underlying models, indexed through fdToModeler.
     */
    private Modeler[] modelers;
    /**
     * A map from FD to the index of modelers that corresponds to the given FD.
     */
    private Map<Integer, Integer> fdToModeler;

    /**
     * Reads the parameters; the class of the underlying models is loaded
     * dynamically, since it is not known at compile time.
     *
     * @param dis Data input stream for reading the model parameters.
     * @throws Exception
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {

        // Read order: version, boost flag, class name, entry count, then an (fd, modeler
        // parameters) pair for each entry. This must match the writer.
        super.validatedSerialVersionUID(1L, dis);
        isPredictionToBoost = dis.readBoolean();
        String modelerClassName = dis.readString();
        // The modeler class is resolved by name and needs a public no-argument constructor.
        Class<?> modelerClass = Class.forName(Constants.getEstimatorClass(modelerClassName));

        // Read in the modelers for each fd
        int entriesCount = dis.readInt();
        fdToModeler = new HashMap<Integer, Integer>();
        modelers = new Modeler[entriesCount];
        for (int i = 0; i < entriesCount; i++) {
            int fd = dis.readInt();

            Object modelerInstance = modelerClass.getConstructor().newInstance();

            ((AbstractDRTask) modelerInstance).readParameters(dis);
            modelers[i] = (Modeler) modelerInstance;
            // If an fd appears twice, the later index replaces the earlier one in the map, and the
            // earlier modeler is never chosen.
            fdToModeler.put(fd, i);
        }
    }

    /**
     * Get predictions based on a stream of inputs.
     *
     * @param inputs          Inputs that contain both features and the forecast distance.
     * @param constructOutput Supplier of output objects.
     * @param execution       "P" for predict, "PM" for predict_margin, "T" for transform.
     * @return The predicted values for the input.
     * @throws Exception Exceptions could be for the predictions or for input
     *                   validation.
     */
    private IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs, Supplier<BaseDataStructure> constructOutput, String execution) throws Exception {
        // Sort inputs by modelers
        List<Map<Object, List<BaseDataStructure>>> modelersInputs = new ArrayList<>(modelers.length);
        // One bucket map per modeler, in the same order as modelers.
        Enumerable.range(0, modelers.length, 1).forEach(i -> {
            modelersInputs.add(new HashMap<>());
        });

        // inputs is enumerated here and again in the map below. Both passes must yield the same
        // rows in the same order, or outputs are paired with the wrong rows.
        inputs.forEach(e -> {
            // Rows are grouped by modeler, then by exact fd. Several fds can resolve to the same
            // nearest modeler, and each fd still gets its own batch.
            int modelIndex = getModelerIndex((int)e.forecast_distance);
            int key = (int)e.forecast_distance;
            if (!modelersInputs.get(modelIndex).containsKey(key))
            {
                modelersInputs.get(modelIndex).put(key, new ArrayList<BaseDataStructure>());
            }
            modelersInputs.get(modelIndex).get(key).add(e);
        });

        // Predict
        List<Map<Object, Iterator<BaseDataStructure>>> modelersOutputs = new ArrayList<>();
        for (int modelIndex = 0; modelIndex < modelers.length; modelIndex++) {
            Map<Object, List<BaseDataStructure>> requests = modelersInputs.get(modelIndex);
            // A modeler with no rows gets an empty map, so modelersOutputs stays index-aligned
            // with modelers.
            if (requests.isEmpty()) {
                modelersOutputs.add(new HashMap<>());
            } else {
                HashMap<Object, Iterator<BaseDataStructure>> outputs = new HashMap<>();
                for (Object key : requests.keySet()) {
                    IEnumerable<BaseDataStructure> modelInputs = Enumerable.from(requests.get(key));

                    // Unknown execution codes fall back to predict.
                    switch (execution) {
                        case "P":
                            outputs.put(key, modelers[modelIndex].predict(
                                    modelInputs, constructOutput).iterator());
                            break;
                        case "PM":
                            outputs.put(key, modelers[modelIndex].predict_margin(
                                    modelInputs, constructOutput).iterator());
                            break;
                        case "T":
                            outputs.put(key, modelers[modelIndex].transform(
                                    modelInputs, constructOutput).iterator());
                            break;
                        default:
                            outputs.put(key, modelers[modelIndex].predict(
                                    modelInputs, constructOutput).iterator());
                            break;
                    }
                }
                modelersOutputs.add(outputs);
            }
        }

        // Re-integrate the outputs
        return inputs.map(row -> {
            int modelIndex = getModelerIndex((int)row.forecast_distance);
            int key = (int)row.forecast_distance;
            // Takes the next output from the iterator for this row's (modeler, fd) batch. This
            // assumes each modeler returns one output per input, in input order.
            BaseDataStructure output = modelersOutputs.get(modelIndex).get(key).next();
            // Distribute predictions_to_boost if needed
            if (isPredictionToBoost) {
                // Move the first output value into predictions_to_boost
                double value = output.d.get(0);
                output.d.set(0, 0.0);
                output.predictions_to_boost = value;
            }
            // Identifiers are copied from the input row and overwrite whatever the modeler set.
            output.timestamp = row.timestamp;
            output.forecast_distance = row.forecast_distance;
            output.seriesId = row.seriesId;
            return output;
        });
    }



    /**
     * Make predictions using the appropriate model for the given forecast
     * distance.
     *
     * @param in Input data.
     * @throws Exception Either in the predictions or in the input validation.
     */
    public void predict(BaseDataStructure in, BaseDataStructure out, String execution) throws Exception {
        // The single-row path has no batching. Boost handling matches the stream path, but
        // identifiers are not copied.
        int modelerIndex = getModelerIndex((int) in.forecast_distance);
        Modeler modeler = this.modelers[modelerIndex];

        // Make predictions accordingly
        switch (execution) {
            case "P":
                modeler.predict(in, out);
                break;
            case "PM":
                modeler.predict_margin(in, out);
                break;
            case "T":
                modeler.transform(in, out);
                break;
            default:
                modeler.predict(in, out);
                break;
        }
        // Distribute predictions_to_boost if needed
        if (this.isPredictionToBoost) {
            // Move the first output value into predictions_to_boost
            double value = out.d.get(0);
            out.d.set(0, 0.0);
            out.predictions_to_boost = value;
        }
    }

    /**
     * Make predictions using the appropriate model for the given forecast
     * distance.
     *
     * @param in Input data.
     * @throws Exception Either in the predictions or in the input validation.
     */
    @Override
    public void predict(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "P");
    }

    /**
     * Make margin predictions using the appropriate model for the given forecast
     * distance.
     *
     * @param in Input data.
     * @throws Exception Either in the predictions or in the input validation.
     */
    @Override
    public void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "PM");
    }

    /**
     * Transform using the appropriate model for the given forecast
     * distance.
     *
     * @param in Input data.
     * @throws Exception Either in the transformations or in the input validation.
     */
    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {
        predict(in, out, "T");
    }

    /**
     * Get predictions based on a stream of inputs.
     *
     * @param inputs           Stream of inputs.
     * @param initializeOutput Supplier of output objects.
     * @return The predicted values for the input.
     * @throws Exception Either in the predictions or in the input validation.
     */
    @Override
    public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> inputs,
                                                  Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(inputs, initializeOutput, "P");
    }

    /**
     * Get margin predictions based on a stream of inputs.
     *
     * @param inputs           Stream of inputs.
     * @param initializeOutput Supplier of output objects.
     * @return The predicted values for the input.
     * @throws Exception Either in the predictions or in the input validation.
     */
    @Override
    public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> inputs,
                                                         Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(inputs, initializeOutput, "PM");
    }

    /**
     * Transform using the appropriate model for the given forecast distance.
     *
     * @param inputs           Inputs that contain both features and the forecast distance.
     * @param initializeOutput Supplier of output objects.
     * @return The transformed values for the input.
     * @throws Exception Either in the transformations or in the input validation.
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> inputs,
                                                    Supplier<BaseDataStructure> initializeOutput) throws Exception {
        return predict(inputs, initializeOutput, "T");
    }

    /**
     * Get the modeler's index that should be used for the given forecast distance.
     * If the same fd was not found, the closest model is used instead.
     *
     * @param fd The forecast distance to get the index for
     * @return The modeler's index.
     */
    private Integer getModelerIndex(int fd) {
        if (fdToModeler.containsKey(fd)) {
            return fdToModeler.get(fd);
        } else {
            int minDiff = Integer.MAX_VALUE;
            int nearestFD = -1;

            for (int availableFD : fdToModeler.keySet()) {
                // Strict < keeps the first nearest fd in HashMap iteration order. With fds 1, 3
                // and 5, fd 4 may resolve to either 3 or 5.
                if (Math.abs(availableFD - fd) < minDiff) {
                    nearestFD = availableFD;
                    minDiff = Math.min(minDiff, Math.abs(availableFD - fd));
                }
            }
            return fdToModeler.get(nearestFD);
        }
    }

}
