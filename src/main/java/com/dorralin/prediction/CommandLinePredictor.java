/*
 * Runs a batch processor built with the same identifier string that names this model's package,
 * handing it the command-line arguments unchanged.
 */
package com.dorralin.prediction;

import com.dorralin.batch.v1_4_14.processor.BatchProcessor;

public class CommandLinePredictor {

    public static void main(String[] args) {
        BatchProcessor batchProcessor = new BatchProcessor("dr669c23007ee586b50ad7a8f3"
);
        batchProcessor.run(args);
    }

}
