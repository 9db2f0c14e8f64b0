package com.dorralin.common.v1_4_14;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a task's named parameter files beside its parameter stream.
 */
public interface ParameterLoader {

    InputStream getInputStream(String taskSimpleName, String paramName) throws IOException;
}
