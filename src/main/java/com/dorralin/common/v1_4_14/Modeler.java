/*
 * Adds predictions to a transformer vertex. The one-row forms fill the given output row, and the
 * batch forms take a supplier of each row's output, as transform does.
 */
package com.dorralin.common.v1_4_14;

import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.function.Supplier;

/**
 * A blueprint vertex that writes predictions into its output row.
 */
public interface Modeler extends Transformer {

    void predict(BaseDataStructure in, BaseDataStructure out) throws Exception;

    void predict_margin(BaseDataStructure in, BaseDataStructure out) throws Exception;

    IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception;

    IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception;
}
