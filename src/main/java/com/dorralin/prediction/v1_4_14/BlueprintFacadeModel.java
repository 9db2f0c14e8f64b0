/*
 * Reads a blueprint configuration file from the filesystem and, from its model type and
 * time-series flag, wraps a freshly read BluePrintFacade in the matching facade and predictor
 * class.
 */
package com.dorralin.prediction.v1_4_14;

import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.general.v1_4_14.BluePrintFacade;
import com.dorralin.general.v1_4_14.ConfigReader;
import com.dorralin.prediction.IPredictorInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BlueprintFacadeModel {

    /**
     * The file at configPath is opened once here to decide the type, and then read again by
     * readFromFileSystem for the chosen branch.
     */
    public static <T extends IPredictorInfo> T loadFromFilesystem(String configPath) throws IOException {
        Path configFile = Paths.get(configPath);
        ConfigReader configReader = new ConfigReader(Files.newInputStream(configFile));

        // The generic type is checked before the time-series flag. Any other time-series blueprint
        // therefore goes to the time-series regression predictor whatever its type, and every
        // non-time-series, non-regression type falls through to classification.
        if (configReader.getConfigModel().type == Constants.Model.GENERIC) {
            // The casts are unchecked, so a mismatch with the caller's T shows up only as a
            // ClassCastException where the caller uses the result.
            return (T) new GenericPredictorImpl(
                    new GenericBlueprintFacade(
                            BluePrintFacade.readFromFileSystem(configPath, false),
                            configReader.getConfigBluePrint().isTS()
                    ));
        } else {
            if (configReader.getConfigBluePrint().isTS()) {
                return (T) new TimeSeriesRegressionPredictorImpl(
                        new TimeSeriesBlueprintFacade(
                                BluePrintFacade.readFromFileSystem(configPath, false)
                        ));
            } else if (configReader.getConfigModel().type == Constants.Model.REGRESSION) {
                return (T) new RegressionPredictorImpl(new RegressionBlueprintFacade(BluePrintFacade.readFromFileSystem(configPath, false)));
            } else {
                return (T) new ClassificationPredictorImpl(
                        new ClassificationBlueprintFacade(
                                BluePrintFacade.readFromFileSystem(configPath, false)
                        ));
            }
        }
    }
}
