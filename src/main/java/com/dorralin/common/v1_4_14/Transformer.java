/*
 * Turns input rows into output rows, either one pair at a time or over a sequence with a supplier
 * of outputs.
 */
package com.dorralin.common.v1_4_14;

import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.function.Supplier;

public interface Transformer {

    void transform(BaseDataStructure in, BaseDataStructure out) throws Exception;

    IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) throws Exception;
}
