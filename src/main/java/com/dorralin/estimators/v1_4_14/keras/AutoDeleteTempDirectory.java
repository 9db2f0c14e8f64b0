/*
 * Deletes a directory tree on close by walking it, ordering the paths so that each entry comes
 * before its parent, then deleting them one by one.
 */
package com.dorralin.estimators.v1_4_14.keras;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A temporary directory that close deletes with everything under it.
 */
public class AutoDeleteTempDirectory implements AutoCloseable {
    private final Path path;

    AutoDeleteTempDirectory(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    @Override
    public void close() throws IOException {
        List<Path> entries;
        try (Stream<Path> walk = Files.walk(path)) {
            // A parent path sorts before its children, so reverse order empties each directory
            // before Files.delete reaches it.
            entries = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path entry : entries) {
            // A failing delete throws and leaves the remaining entries in place.
            Files.delete(entry);
        }
    }
}
