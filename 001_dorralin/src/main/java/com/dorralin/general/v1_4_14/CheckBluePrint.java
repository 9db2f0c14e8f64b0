package com.dorralin.general.v1_4_14;

/**
 * The blueprint check that DRModel.main runs, set up by its public fields.
 */
public class CheckBluePrint {

    public String configPath;
    public String isConcurrentMode;
    public String isDebug;

    public static void run(CheckBluePrint check) {
        throw new UnsupportedOperationException("The blueprint check is not written yet");
    }
}
