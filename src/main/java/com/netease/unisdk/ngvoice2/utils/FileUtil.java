package com.netease.unisdk.ngvoice2.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {
    /** A new empty file name in dir (made if missing); an old file of that name is replaced. */
    public static File createFile(File dir, String name) throws IOException {
        // The isDirectory check comes first because mkdirs returns false for a directory that
        // already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File file = new File(dir, name);
        if (file.exists() && !file.delete()) {
            throw new IOException("cannot replace " + file);
        }
        // createNewFile returns false if the name reappeared between the delete and this call.
        if (!file.createNewFile()) {
            throw new IOException("cannot create " + file);
        }
        return file;
    }
}
