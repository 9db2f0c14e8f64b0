/*
 * Gives every transformer a lazy batch transform built on its single-row transform(in, out).
 */
package com.dorralin.common.v1_4_14;

import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.function.Supplier;

public abstract class BaseTransformer extends AbstractDRTask implements Transformer {
    private static final long serialVersionUID = 1L;

    /**
     * Lazily transforms each row into a new output from the supplier, in order.
     */
    @Override
    public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in, Supplier<BaseDataStructure> outputInitializer) {
        return in.map(row -> {
            // A fresh output for each row keeps rows from sharing one object. Checked exceptions
            // surface as RuntimeException during iteration.
            BaseDataStructure out = outputInitializer.get();
            try {
                transform(row, out);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return out;
        });
    }
}
