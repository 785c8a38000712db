/*
 * Small file helpers built on one stream copy routine. The copy, read and zip methods turn
 * IOException into a false or empty result instead of throwing; the exception is addFileToZip,
 * whose errors createZip catches. Streams they open are closed through close, which ignores null
 * and close failures. log and makeStorageFolder together append crash traces to a file under
 * external storage.
 */
package xyz.alvotia.vorona.utils;

import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Appends the throwable's stack trace to log.txt in the app folder.
     */
    public static void log(Throwable ex) {
        Log.e(TAG, "uncaught exception", ex);
        PrintWriter out = null;
        try {
            // Opened in append mode, so each call adds a timestamped trace after the earlier ones.
            // The folder is created first.
            out = new PrintWriter(new FileWriter(makeStorageFolder("/xyz.alvotia.vorona/") + "log.txt", true));
            out.println(new Date());
            ex.printStackTrace(out);
        } catch (IOException ignored) {
        } finally {
            close(out);
        }
    }

    /**
     * Creates the folder (a path like "/xyz.alvotia.vorona/map/") under the external storage and
     * returns its full path, which keeps the trailing slash.
     */
    public static String makeStorageFolder(String folder) {
        // The folder string is concatenated as is, so it must start with a slash to land inside
        // the storage directory. The result of mkdirs is not checked, so the path is returned even
        // when creation failed.
        String path = Environment.getExternalStorageDirectory().toString().concat(folder);
        new File(path).mkdirs();
        return path;
    }

    public static boolean copyFile(String srcPath, String dstPath) {
        return copyFile(new File(srcPath), new File(dstPath));
    }

    /**
     * A missing source returns false without creating the destination.
     */
    public static boolean copyFile(File src, File dst) {
        try {
            // Opening the source first means a missing source fails before FileOutputStream can
            // create or truncate dst.
            return copyFile(new FileInputStream(src), dst);
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies the stream into dst and closes it.
     */
    public static boolean copyFile(InputStream in, File dst) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // The input is closed even when dst cannot be opened, so callers never close it
            // themselves.
            close(in);
            close(out);
        }
    }

    /**
     * Returns "" when the file cannot be read.
     */
    public static String readTextFile(File file) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            copy(in, out);
            // The bytes are decoded as UTF-8 only after the whole file has been read.
            return out.toString("UTF-8");
        } catch (IOException e) {
            return "";
        } finally {
            close(in);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Adds the file under its bare name, so an archive extracts flat into one folder.
     */
    public static void addFileToZip(ZipOutputStream out, File file) throws IOException {
        // ZipOutputStream throws a ZipException for a second entry with the same name, so passing
        // a/x.txt and b/x.txt makes createZip return false.
        out.putNextEntry(new ZipEntry(file.getName()));
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out);
        } finally {
            close(in);
        }
        // Reached only when the copy succeeded; on failure the entry stays open and the exception
        // passes to the caller.
        out.closeEntry();
    }

    public static boolean createZip(String path, List<File> files, String comment) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(path));
            out.setComment(comment);
            for (File file : files) {
                addFileToZip(out, file);
            }
            // Closing inside the try writes the archive's central directory, so an error there
            // also returns false.
            out.close();
            return true;
        } catch (IOException e) {
            close(out);
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8192-byte chunks until read returns -1. Neither stream is flushed or closed
        // here; that is left to callers.
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    private FileUtils() {
    }
}
