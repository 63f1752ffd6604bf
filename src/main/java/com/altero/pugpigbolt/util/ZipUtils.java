/*
 * Unpacks a zip stream into a freshly emptied directory, checking each entry's canonical path and
 * refusing any entry that falls outside it. Any IOException, including that refusal, deletes the
 * whole directory, so no partly unpacked tree is left.
 */
package com.altero.pugpigbolt.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils
{
    /**
     * Empties dir and unpacks the zip stream into it; false (and dir removed) on a read error or
     * an entry that would land outside dir.
     */
    public static boolean unzip(InputStream in, File dir)
    {
        FileUtils.removeItemAtPath(dir);
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // The trailing separator keeps the prefix test exact: with dir /data/b, an entry
            // resolving to /data/bx/f does not start with /data/b/ and is refused.
            String root = dir.getCanonicalPath() + File.separator;
            byte[] buffer = new byte[8192];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                File file = new File(dir, entry.getName());
                if (!file.getCanonicalPath().startsWith(root))
                    throw new IOException("Zip entry outside the target: " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come without an entry for its folder, so the parent is created
                // before writing.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = zip.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException e) {
            FileUtils.removeItemAtPath(dir);
            return false;
        }
    }
}
