package com.dorralin.common.v1_4_14;

import java.io.IOException;
import java.io.Serializable;

/**
 * A blueprint task: it reads its parameters from its stream once, then scores rows.
 */
public abstract class AbstractDRTask implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract void readParameters(DRDataInputStream dis) throws Exception;

    /** Reads the version tag that leads a task's parameters and refuses any other version. */
    protected void validatedSerialVersionUID(long expectedId, DRDataInputStream dis) throws Exception {
        long id = dis.readLong();
        if (id != expectedId) {
            throw new IOException(getClass().getSimpleName() + ": serial version " + id + " in the stream, " + expectedId + " expected");
        }
    }

    /** Consumes the version tag without checking it. */
    protected void mockValidatedSerialVersionUID(long expectedId, DRDataInputStream dis) throws Exception {
        dis.readLong();
    }

    /** Hands the task the loader of its named parameter files; tasks that have none ignore it. */
    public void setParameterLoader(ParameterLoader parameterLoader) {
    }
}
