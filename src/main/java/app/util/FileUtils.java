/*
 * Static file helpers for creating directories, deleting recursively, copying and reading or
 * writing whole text files. Each method handles errors its own way: ensureDirectory throws
 * IOException, readFileToString and copyFile print the error and return a default, and
 * writeStringToFile wraps it in a RuntimeException. writeStringToFile calls ensureDirectoryExists,
 * which uses getParentPath to find the folder to create.
 */
package app.util;

import android.os.Build;

import com.common.util.StringUtil;
import com.Laddd.PrefixStripper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * mkdir creates only the last path level; the isDirectory check afterwards throws when the
     * parent is missing or a plain file is in the way. An existing directory passes.
     */
    public static void ensureDirectory(File destinationDirectory)
            throws IOException {
        destinationDirectory.mkdir();
        if (!destinationDirectory.isDirectory()) {
            throw new IOException(PrefixStripper.strip("ZbAGSNSLmsAUXVdFailed to create directory ", 15)
                    + destinationDirectory.getPath());
        }
    }

    /**
     * Deletes file and everything under it except the except path, which is never removed. A
     * folder that still holds except keeps a child, so its own delete fails silently and it stays.
     */
    public static void deleteExcept(File file, File except) {
        if (file != null && file.exists() && !file.equals(except)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                file.setWritable(true);
            }
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File del: files) {
                        deleteExcept(del, except);
                    }
                }
                file.delete();
            }
        }
    }

    /**
     * Creates the parent folders of a file path. For "a/b/c.txt" it ensures "a/b" exists; for
     * "c.txt", an empty or a null path the parent is empty, so it returns false and creates
     * nothing.
     */
    public static boolean ensureDirectoryExists(String filePath) {
        boolean result = false;
        String path = getParentPath(filePath);
        if (StringUtil.isEmpty(path)) {
            return result;
        }
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            result = true;
        } else {
            result = file.mkdirs();
        }
        return result;
    }

    /**
     * Line separators are dropped, so "x\ny" reads as "xy". A missing file or read error is
     * printed and whatever was read so far is returned, which can be "".
     */
    public static String readFileToString(String path) {

        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();

            while (line != null) {
                result += line;
                line = reader.readLine();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        return result;
    }

    public static void deleteRecursively(File file) {
        deleteRecursively(file, true);
    }

    /**
     * With self false the root folder is kept, but every child folder is removed along with its
     * contents, because the recursive call uses the one-argument overload.
     */
    public static void deleteRecursively(File file, boolean self) {
        if (file != null && file.exists()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                file.setWritable(true);
            }
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (File del: files) {
                        deleteRecursively(del);
                    }
                }
                if (self) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Copies until read returns -1 and leaves both streams open for the caller.
     */
    public static void copyStream(InputStream from, OutputStream to)
            throws IOException {
        byte[] buf = new byte[8192];
        while (true) {
            int r = from.read(buf);
            if (r == -1) {
                break;
            }
            to.write(buf, 0, r);
        }
    }

    /**
     * Parent folders are created only when dest doesn't exist yet. dest is opened, and truncated,
     * before source is opened, and both are closed in finally.
     */
    public static boolean copyFile(File source, File dest) {
        boolean result = true;
        FileOutputStream output = null;
        FileInputStream input = null;
        try {
            if (!dest.exists()) {
                File dir = dest.getAbsoluteFile().getParentFile();
                dir.mkdirs();
            }
            output = new FileOutputStream(dest);
            input = new FileInputStream(source);
            copyStream(input, output);
        } catch (IOException e) {
            result = false;
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * IOException from writing or closing is rethrown as a RuntimeException, so the method never
     * returns false. The writer is closed in the try and again in finally.
     */
    public static boolean writeStringToFile(String filePath, String fileContent, boolean append) {
        FileWriter writer = null;
        try {
            ensureDirectoryExists(filePath);
            writer = new FileWriter(filePath, append);
            writer.write(fileContent);
            writer.flush();
            writer.close();

            return true;
        } catch (IOException e) {
            throw new RuntimeException(PrefixStripper.strip("lOfDbqyUmrTHIOException occurred. ", 12), e);
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    throw new RuntimeException(PrefixStripper.strip("nPgIbGMhGDmsAAOtFfxVIOException occurred. ", 20), e);
                }
            }
        }
    }

    /**
     * Returns the text before the last File.separator: "a/b/c.txt" gives "a/b". A path with no
     * separator gives "", and a null or empty input is returned unchanged.
     */
    public static String getParentPath(String filePath) {
        String parentPath = filePath;
        if (!StringUtil.isEmpty(filePath)) {
            parentPath = "";
            int pos = filePath.lastIndexOf(File.separator);
            if (pos != -1) {
                parentPath = filePath.substring(0, pos);
            }
        }

        return parentPath;
    }
}
