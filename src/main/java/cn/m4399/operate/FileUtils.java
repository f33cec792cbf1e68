/*
 * Static helpers for joining paths, creating directories and files, reading and writing whole
 * files as strings, deleting files and widening permissions. The path-string overloads wrap the
 * File forms. createFile builds the parent directories through makeDirs, writeString builds on
 * createFile, and getSdcardFile combines joinPaths and makeDirs under the external storage root.
 * Most I/O errors are caught and logged, so callers see false, null or partial data instead of an
 * exception.
 */
package cn.m4399.operate;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

public class FileUtils {

    /**
     * Chunk size for readFile's read loop.
     */
    private static final int BUFFER_SIZE = 8192;

    @Nullable
    public static File getSdcardFile(String... paths) {
        // Storage that is not mounted yields null. The whole joined path is created as
        // directories, so the returned File is a directory even when the last segment looks like a
        // file name.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = new File(joinPaths(Environment.getExternalStorageDirectory().getAbsolutePath(), paths));
            if (makeDirs(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Each segment is prefixed with the separator, so with "/" joinPaths("/a", "b", "c") gives
     * "/a/b/c". Null or empty subs return root unchanged.
     */
    public static String joinPaths(String root, String... subs) {
        StringBuilder sb = new StringBuilder(root);
        if (subs != null) {
            for (String p : subs) {
                sb.append(File.separator).append(p);
            }
        }
        return sb.toString();
    }

    /**
     * Close anything (a stream/reader/writer) quietly, ignore any exception.
     *
     * @param closeable the object to close.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }

    public static boolean isReadable(File file) {
        return file != null && file.exists() && file.canRead();
    }

    /**
     * Creates the file and its missing parents first. FileWriter truncates existing content. True
     * only once the write and close calls returned.
     */
    public static boolean writeString(File file, String str) {
        if (!createFile(file)) {
            return false;
        }
        Writer writer = null;
        boolean result = false;
        try {
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(str);
            // Closing inside the try means a flush error on close returns false. The close in
            // finally then matters only when write threw.
            writer.close();
            result = true;
        } catch (FileNotFoundException e) {
            // This catch comes before IOException because FileNotFoundException is a subclass of
            // it.
            Logger.wtf("File '%s' to write not found", file.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            Logger.wtf("Read file error: %s", e.getMessage());
        } finally {
            closeQuietly(writer);
        }
        return result;
    }

    /**
     * The subs are joined under the file's absolute path before the directories are created.
     */
    public static boolean makeDirs(File file, String... subs) {
        return makeDirs(file.getAbsolutePath(), subs);
    }

    public static boolean isReadable(String filePath) {
        return isReadable(new File(filePath));
    }

    public static boolean writeString(String filePath, String str) {
        return writeString(new File(filePath), str);
    }

    /**
     * Returns null for a null or missing file. The bytes read are decoded together with the
     * platform default charset.
     */
    public static String readFile(File file) {
        if (file == null || !file.exists()) {
            return null;
        }

        InputStream in = null;
        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            in = new FileInputStream(file);
            int len;
            // A return of -1 marks end of stream. Each chunk is appended up to the count actually
            // read.
            while ((len = in.read(buffer)) != -1) {
                sb.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
        // On a read error, whatever was read so far is returned
        return sb.toString();
    }

    public static boolean makeDirs(String filePath) {
        // A null or empty path returns false without touching the file system.
        return !TextUtils.isEmpty(filePath) && makeDirs(new File(filePath));
    }

    public static boolean createFile(String parent, String... subs) {
        return createFile(new File(joinPaths(parent, subs)));
    }

    @SuppressLint("SetWorldReadable")
    public static void makeWorldAccessible(String filePath) {
        File f = new File(filePath);
        Logger.verbose("Set file '%s' readable success? %s", filePath, f.setReadable(true, false));
        Logger.verbose("Set file '%s' executable success? %s", filePath, f.setExecutable(true, false));
        try {
            Runtime.getRuntime().exec(new String[]{"chmod", "755", filePath});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An existing path returns true even when it is a regular file rather than a directory.
     * Otherwise mkdirs also creates any missing parents.
     */
    public static boolean makeDirs(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        } else {
            return file.mkdirs();
        }
    }

    public static boolean makeDirs(String parent, String... subs) {
        return makeDirs(joinPaths(parent, subs));
    }

    public static String readFile(String filePath) {
        return readFile(new File(filePath));
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            // File.delete fails on a non-empty directory, and the result is only logged.
            boolean success = file.delete();
            Logger.wtf("Delete file '%s' success? %s", file.getAbsoluteFile(), success);
        }
    }

    public static void deleteFile(String filePath) {
        deleteFile(new File(filePath));
    }

    /**
     * An existing path, file or directory, returns true without being created again.
     */
    public static boolean createFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return true;
        }
        // A bare relative name has no parent, so makeDirs receives null and the method returns
        // false.
        if (!makeDirs(file.getParentFile())) {
            return false;
        }
        boolean success = false;
        try {
            success = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            Logger.wtf("Create file error: %s", e.getMessage());
        }
        return success;
    }
}
