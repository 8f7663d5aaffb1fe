package io.toro.martini.ide;

import java.nio.file.Path;

final class Files {

    private Files() {
        throw new AssertionError("No instances");
    }

    /**
     * @return the file's last-modified time in milliseconds, 0 when it does not exist
     */
    static long getLastModifiedTime(final Path path) {
        return path.toFile().lastModified();
    }
}
