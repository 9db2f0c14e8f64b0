package com.dorralin.batch.v1_4_14.processor;

/**
 * The command-line batch scorer of one packaged model, given its id with the "dr" prefix.
 */
public class BatchProcessor {

    private final String modelId;

    public BatchProcessor(String modelId) {
        this.modelId = modelId;
    }

    public void run(String[] args) {
        throw new UnsupportedOperationException("Batch scoring of " + modelId + " is not written yet");
    }
}
