/*
 * File-system helpers: unique file names built from the clock, recursive folder deletion, and
 * folder creation with parents. The unique counter is static state guarded by the class lock.
 */
package com.eldazo.scanm.common.util;

import java.io.File;

public class FileUtilities {

    private static long lastUnique = 0;

    /**
     * prefix + "_" + a number that grows on every call + "." + extension, e.g. "DOT_1718000000000.tag".
     * No file is created.
     */
    public static synchronized String computeUniqueFilename(String prefix, String extension) {
        // The number never repeats or goes back. If the clock reads 1000 twice, the second call
        // gives 1001, and if the clock jumps back, the number still rises by one.
        lastUnique = Math.max(lastUnique + 1, System.currentTimeMillis());
        return prefix + "_" + lastUnique + "." + extension;
    }

    /** Deletes the folder and everything below it; a missing folder is no error. */
    public static boolean removeDirectory(String path) {
        return removeTree(new File(path));
    }

    private static boolean removeTree(File file) {
        // This is null for a plain file, which is then deleted directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                removeTree(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Creates the folder and its missing parents. */
    public static boolean createSubfolder(String path) {
        File folder = new File(path);
        // mkdirs returns false when the folder already exists, so isDirectory turns that case into
        // success.
        return folder.mkdirs() || folder.isDirectory();
    }
}
