/*
 * Holds each file's text together with a stamp taken when it was read, and getFile reads the file
 * again only when the stamp has changed.
 */
package com.syrera.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Text of files as UTF-8, read again when a file changes.
 */
public class FileCache {
    private static final Map<File, String> TEXTS = new HashMap<>();
    private static final Map<File, Long> READ_AT = new HashMap<>();

    public static synchronized String getFile(File file) throws IOException {
        // The stamp combines modification time and length by XOR. The file is read whenever the
        // stamp differs from the stored one, including on the first call, when no stamp is stored.
        Long modified = file.lastModified() ^ file.length();
        if (!modified.equals(READ_AT.get(file))) {
            TEXTS.put(file, Files.readString(file.toPath()));
            READ_AT.put(file, modified);
        }
        return TEXTS.get(file);
    }
}
