/*
 * Copies, reads, deletes and creates files and directories. Failures are reported either by
 * throwing a plain Exception or by logging and returning null. copy and deleteContents both rely
 * on delete, which recurses depth-first into directories and removes each entry by first renaming
 * it to a timestamped name and then deleting it. readResource loads a whole asset through
 * Controller's assets. getCacheFile builds a directory path under the context cache directory and
 * creates the directory through ensureDirectory.
 */
package com.veldevan.kernel;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("WeakerAccess")
public class FileUtil {

    /**
     * Both arguments are dereferenced at once, so null input throws NullPointerException despite
     * the annotations.
     */
    public static void copy(@Nullable File source, @Nullable File destination) throws Exception {

        if (!source.exists()) {
            throw new Exception("copy: Source does not exist: " + source);
        }

        // An existing destination is deleted first, recursively if it is a directory. If that
        // deletion fails, the Exception stops the copy before any bytes are written.
        if (destination.exists()) {
            delete(destination);
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(destination);

            // Copies in 1024-byte chunks until read returns -1 at end of file.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } finally {
            // Each stream is closed in its own guarded block. A close failure is only logged, so
            // it cannot hide an exception from the copy loop or stop the other stream from
            // closing.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.e("FileUtil", "copy: close " + source, e);
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Logger.e("FileUtil", "copy: close " + destination, e);
                }
            }
        }
    }

    @Nullable
    public static byte[] readResource(@NonNull String name) {
        InputStream _stream = null;
        byte[] _buffer = null;
        byte[] _data = null;

        try {
            try {
                // An open failure is printed and leaves the stream null, which makes the method
                // return null.
                _stream = Controller.getInstance().getAssets().open(name);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (_stream != null) {
                // available() is taken as the whole asset size, and one read must fill it exactly.
                // For example, a size of 100 with 60 bytes read gives null and a logged error.
                int _size = _stream.available();
                _buffer = new byte[_size];
                int _bytesRead = _stream.read(_buffer);
                if (_bytesRead == _size) {
                    _data = _buffer;
                } else {
                    _buffer = null;
                    if (_size != 0) {
                        Logger.e("FileUtil", "readResource: read wrong size: " + _bytesRead);
                    }
                }
            }
        }
        catch (Exception e) {
            Logger.e("FileUtil", Logger.currentMethodName(), e);
            // a failed read still yields the allocated buffer
            _data = _buffer;
        }
        finally {
            // Closes the stream on every path; a close failure is only logged and does not change
            // the returned data.
            if (_stream != null) {
                try {
                    _stream.close();
                } catch (Exception e) {
                    Logger.e("FileUtil", "readResource: close", e);
                }
            }
        }
        return _data;
    }

    /**
     * Retrieve the path of a directory with the given name in the cache directory,
     * creating it if missing.
     *
     * @param name directory name
     * @return a path for the name
     */
    @Nullable
    public static String getCacheFile(@NonNull String name) {
        // Without a context, the method logs and returns null before touching the file system.
        Context _context = KernelSingletons.getContext();
        if (_context == null) {
            Logger.e("FileUtil", "Missing context");
            return null;
        }
        String _dir = _context.getCacheDir().getAbsolutePath();
        File _file = new File(_dir, name);
        // A failure in ensureDirectory is only logged. The path is still returned, even if it does
        // not exist or names a plain file.
        try {
            ensureDirectory(_file.getAbsolutePath());
        } catch (Exception e) {
            Logger.e("FileUtil", Logger.currentMethodName(), e);
        }
        return _file.getAbsolutePath();
    }

    public static void delete(@Nullable File file) throws Exception {
        // Null is a no-op rather than an error.
        if (file == null)
            return;

        if (file.isDirectory()) {
            // Children are removed first because a directory must be empty before it can be
            // deleted.
            for (File child : file.listFiles()) {
                delete(child);
            }
        }

        // The entry is renamed to its path with the current milliseconds appended, then the
        // renamed file is deleted. For example, "a" becomes "a" followed by the digit string. Both
        // steps must succeed, otherwise an Exception is thrown.
        File _newFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        boolean success1 = file.renameTo(_newFile);
        boolean success2 = _newFile.delete();
        if (!success1 || !success2) {
            throw new Exception("Could not delete: " + file);
        }
    }

    public static void deleteContents(@Nullable File directory) throws Exception {
        // A missing path also fails this check. Only the children are deleted; the directory
        // itself is kept.
        if (!directory.isDirectory()) {
            throw new Exception("Tried to delete contents of file: " + directory.getAbsolutePath());
        }
        for (File _child : directory.listFiles()) {
            delete(_child);
        }
    }

    public static void ensureDirectory(@NonNull String path) throws Exception {
        File _dir = new File(path);
        // mkdirs also creates missing parent directories. An existing directory passes, and an
        // existing non-directory throws.
        if (!_dir.exists()) {
            if (!_dir.mkdirs()) {
                throw new Exception("Error creating directory: " + path);
            }
        }
        else if (!_dir.isDirectory()) {
            throw new Exception("Path exists but is not a directory: " + path);
        }
    }
}
