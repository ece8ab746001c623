/*
 * Packs a file or a directory tree into a zip archive and unpacks an archive into a folder. zip
 * makes sure the target name ends in .zip, then walks the source through compressRoot and
 * compressTree, and writeFileEntry writes each regular file as one entry named relative to the
 * source root. unzip reads the entries in order, skips any whose canonical path lies outside the
 * destination, creates directories through FileUtilities and writes files through
 * extractEntryFile. The helpers wrap failures in IllegalStateException, which the public methods
 * catch; these log the error and return false, and close their streams in finally.
 */
package com.eldazo.scanm.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private static void compressRoot(File srcFile, ZipOutputStream zipOutputStream, String zipPath) {
        // The source's own path becomes the prefix to strip, so for a source "/data/x" the entries
        // are named like "a/b.txt", without the root folder's name.
        compressTree(srcFile, srcFile.getPath(), zipOutputStream, zipPath);
    }

    private static void compressTree(File file, String parent, ZipOutputStream zipOutputStream, String zipPath){
        Log.e("ZipUtil", "Zip Compress: " + file.getAbsolutePath() + "(" + file.isDirectory() + ")" + zipPath);
        // Directories get no entry of their own; only files are stored, so an empty directory does
        // not appear in the archive.
        if(file.isDirectory()){
            // directory
            // do recursive call
            for(File child: file.listFiles()){
                // The same root prefix and archive path are passed down at every depth, so entry
                // names stay relative to the top-level source.
                compressTree(child, parent, zipOutputStream, zipPath);
            }
        }
        else {
            // Actual File, skipping the archive being written
            if (!file.getAbsolutePath().equals(zipPath)) {
                writeFileEntry(file, parent, zipOutputStream);
            }
        }
    }

    private static void writeFileEntry(File file, String parent, ZipOutputStream zipOutputStream) {
        FileInputStream fis = null;
        int length = 0;
        try {
            String entryName = file.getPath();
            // Removes the leading parent + "/". For parent "/data/x" and file
            // "/data/x/a/b.txt", the entry is "a/b.txt". When the source is a single file, nothing
            // matches and the entry keeps the full path.
            if (entryName.startsWith(parent + "/")) {
                entryName = entryName.substring(parent.length() + 1);
            }
            fis = new FileInputStream(file);
            ZipEntry entry = new ZipEntry(entryName);
            // The entry has to be opened before its bytes are written, and closeEntry finishes it
            // before the next file starts.
            zipOutputStream.putNextEntry(entry);
            // Reads the whole file into a single buffer sized to its length instead of streaming
            // it in chunks.
            length = (int)file.length();
            byte[] bytes = new byte[length];
            fis.read(bytes, 0, length);
            zipOutputStream.write(bytes, 0, length);
            zipOutputStream.closeEntry();
        } catch (Exception e) {
            // A file that fails is logged and ends zip, which then returns false.
            Log.e("ZipUtil", e.toString());
            // Rethrowing unchecked lets the error pass up through compressTree's recursion to
            // zip's catch.
            throw new IllegalStateException(e);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean zip(String srcFilePath, String zipFilePath) {
        FileOutputStream fos = null;
        ZipOutputStream zipOutputStream = null;

        try {
            File srcFile = new File(srcFilePath);
            int extensionIndex = zipFilePath.lastIndexOf(".");
            // For example, "out" becomes "out.zip", "out.ZIP" is kept as it is, and "out.tar"
            // becomes "out.tar.zip".
            if (extensionIndex < 0 || !zipFilePath.substring(extensionIndex).equalsIgnoreCase(".zip")) {
                zipFilePath = zipFilePath + ".zip";
            }

            // Checked before the output stream is opened, so no archive file is created when the
            // source is missing.
            if (!srcFile.exists()) {
                Log.e("ZipUtil", "zip file target not exist");
                return false;
            }

            fos = new FileOutputStream(new File(zipFilePath));
            zipOutputStream = new ZipOutputStream(fos);
            // The absolute path with the extension added is passed here, so an archive written
            // inside the source tree is not added to itself.
            compressRoot(srcFile, zipOutputStream, new File(zipFilePath).getAbsolutePath());
            // Closing writes the central directory; a failure there is a failed zip.
            zipOutputStream.close();
            return true;
        } catch (Exception e) {
            Log.e("ZipUtil", e.toString());
        } finally {
            if (zipOutputStream != null) {
                try {
                    zipOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached only when an exception was caught above.
        return false;
    }

    /**
     * Reads until the current entry ends and creates missing parent folders first. An error is
     * logged and ends unzip, which then returns false.
     */
    private static void extractEntryFile(File outputFile, ZipInputStream zipInputStream) {
        try {
            // Entries that pass unzip's destination check always resolve inside destPath, so the
            // parent path is non-null here.
            File fmd = new File(outputFile.getParent());
            if (!fmd.exists()) {
                fmd.mkdirs();
            }
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[2048];
                int size;
                // At the end of the current entry read returns -1 rather than continuing into the
                // next entry, so the loop writes exactly one entry's data.
                while ((size = zipInputStream.read(buffer)) > 0) {
                    fos.write(buffer, 0, size);
                }
            }
        } catch (Exception e) {
            Log.e("ZipUtil", "unzipEntryFile: " + e.toString());
            throw new IllegalStateException(e);
        }
    }

    public static boolean unzip(String zipFilePath, String destPath) {
        FileInputStream fis = null;
        ZipInputStream zipIn = null;

        try {
            fis = new FileInputStream(zipFilePath);
            zipIn = new ZipInputStream(fis);
            ZipEntry ze = null;
            // The canonical form resolves ".." and symbolic links, so the later prefix test
            // compares real locations.
            String destCanonicalPath = new File(destPath).getCanonicalPath();

            while ((ze = zipIn.getNextEntry()) != null) {
                Log.e("Decompress", "Unzipping " + ze.getName());
                File f = new File(destPath, ze.getName());
                // Skip entries that would land outside the destination folder
                String entryCanonicalPath = f.getCanonicalPath();
                // With destination "/sdcard/out", the entry "../a.txt" resolves to "/sdcard/a.txt"
                // and is skipped; adding the separator keeps "/sdcard/out2/x" from passing as a
                // prefix match.
                if (!entryCanonicalPath.equals(destCanonicalPath)
                        && !entryCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                    Log.e("ZipUtil", "unzip: skipping entry outside destination " + ze.getName());
                    continue;
                }
                if(ze.isDirectory()) {
                    // Directory
                    FileUtilities.createSubfolder(destPath + "/" + ze.getName());
                }
                else {
                    // Actual file
                    ZipUtil.extractEntryFile(f, zipIn);
                }
            }

            // Closing here, before returning true, releases the archive; the finally block then
            // closes the streams a second time.
            zipIn.close();
            return true;
        } catch (Exception e) {
            Log.e("ZipUtil", "unzip", e);
        } finally {
            if (zipIn != null) {
                try {
                    zipIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }
}
