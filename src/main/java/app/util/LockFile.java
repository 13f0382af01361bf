/*
 * Opens a file for reading and writing and wraps it in a LockHandle that can hold an exclusive
 * channel lock while the whole file is read or rewritten. lockFile only opens the file; a caller
 * takes the lock with acquireLock, then reads or writes, and must call release to unlock and close
 * it.
 */
package app.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Locale;

import com.Laddd.PrefixStripper;

public class LockFile {

    public interface LockHandle {
        byte[] readAll() throws IOException;

        void acquireLock() throws IOException;

        void writeAll(byte[] bytes) throws IOException;

        void release();

        long size() throws IOException;
    }

    /**
     * Holds one open RandomAccessFile and, after acquireLock, the lock on its channel.
     */
    private static class LockHandleImpl implements LockHandle {
        private FileLock lock;

        private final RandomAccessFile file;

        private final String path;

        private LockHandleImpl(RandomAccessFile file, String path) {
            this.file = file;
            this.path = path;
        }

        /**
         * readFully starts at the current file pointer, which is 0 on a fresh handle; after an
         * earlier read or write the pointer has moved and readFully would hit end of file. Files
         * over Integer.MAX_VALUE bytes are refused because a byte array can't hold them.
         */
        @Override
        public byte[] readAll() throws IOException {
            long length = file.length();
            if (length > Integer.MAX_VALUE) {
                throw new IOException(String.format(Locale.US, PrefixStripper.strip("gfKZLTFLPfile[%s] too large to read fully: %d bytes", 9), path, length));
            }
            byte[] bytes = new byte[(int) length];
            file.readFully(bytes);
            return bytes;
        }

        /**
         * FileChannel.lock blocks until an exclusive lock on the whole file is granted.
         */
        @Override
        public void acquireLock() throws IOException {
            lock = file.getChannel().lock();
        }

        /**
         * Truncating to 0 also moves the file pointer to 0, so the bytes replace the old content
         * from the start. A null array leaves the file empty.
         */
        @Override
        public void writeAll(byte[] bytes) throws IOException {
            file.setLength(0);
            if (bytes != null) {
                file.write(bytes);
            }
        }

        /**
         * Releases the lock before closing the file; an IOException from either is only printed.
         */
        @Override
        public void release() {
            try {
                if (lock != null) {
                    lock.release();
                }
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public long size() throws IOException {
            return file.length();
        }
    }

    /**
     * The returned handle isn't locked yet; acquireLock must be called before relying on exclusive
     * access.
     */
    public static LockHandle lockFile(File file) throws FileNotFoundException {
        RandomAccessFile raf = new RandomAccessFile(file, PrefixStripper.strip("EUbTrw", 4));
        return new LockHandleImpl(raf, file.getPath());
    }

}
