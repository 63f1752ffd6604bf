/*
 * Holds one UTF-8 text file that is read whole and replaced whole. Both methods synchronize on the
 * instance, so reads and writes through the same store never overlap.
 */
package com.altero.pugpigbolt.io;

import com.altero.pugpigbolt.util.WriteAtomicallyKt;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TextStore
{
    private final File file;

    public TextStore(File file)
    {
        this.file = file;
    }

    public synchronized String read()
    {
        try {
            // A missing file and a read error both give an empty string, so callers cannot tell
            // them apart.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }

    public synchronized void write(String text)
    {
        WriteAtomicallyKt.writeAtomically(file, text.getBytes(StandardCharsets.UTF_8));
    }
}
