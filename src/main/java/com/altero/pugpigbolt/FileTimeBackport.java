package com.altero.pugpigbolt;

import java.nio.file.attribute.FileTime;
import java.time.Instant;

/**
 * Converts an {@link Instant} to a {@link FileTime}.
 */
public final class FileTimeBackport {

    /**
     * Same instant. The class exists so callers share one conversion entry point.
     */
    public static FileTime fromInstant(Instant instant) {
        return FileTime.from(instant);
    }

}
