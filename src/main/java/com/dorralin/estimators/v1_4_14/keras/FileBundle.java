package com.dorralin.estimators.v1_4_14.keras;

import com.dorralin.common.v1_4_14.DRDataInputStream;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The files of a saved model, kept in memory so that they can be written out again after Java
 * serialization. Stream: an int file count, then per file its path relative to the model folder
 * (a string) and its int-length-prefixed bytes.
 */
public class FileBundle implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, byte[]> files = new LinkedHashMap<>();

    public FileBundle(DRDataInputStream dis) throws IOException {
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String path = dis.readString();
            byte[] content = new byte[dis.readInt()];
            dis.readFully(content);
            files.put(path, content);
        }
    }

    /** Recreates the files under a new temporary directory, which is deleted when closed. */
    public AutoDeleteTempDirectory writeToTemp() throws IOException {
        AutoDeleteTempDirectory directory = new AutoDeleteTempDirectory(Files.createTempDirectory("saved-model"));
        try {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                Path target = directory.getPath().resolve(file.getKey());
                Files.createDirectories(target.getParent());
                Files.write(target, file.getValue());
            }
        } catch (IOException e) {
            directory.close();
            throw e;
        }
        return directory;
    }
}
