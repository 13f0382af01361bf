/*
 * Computes a cheap fingerprint of a file as the decimal string of a CRC32 taken over a sampled
 * window, not the whole file. checksum opens the file, sampleRange chooses the window from the
 * file length, and computeCrc reads that window in 16 KiB chunks. Any IOException is rethrown as a
 * RuntimeException, and the file is closed in every case.
 */
package app.util;

import com.Laddd.PrefixStripper;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public final class FileChecksum {

    static class ChecksumRange {
        long offset;

        long length;
    }

    /**
     * Seeks to range.offset, then reads at most 16384 bytes at a time, feeding each chunk to the
     * CRC until range.length bytes are consumed or the file ends. For a zero-length range, the
     * first read asks for 0 bytes and returns 0, the remaining length stays 0, and the loop breaks
     * with the CRC of no data.
     */
    static long computeCrc(RandomAccessFile raf, ChecksumRange range) throws IOException {
        CRC32 crc32chk = new CRC32();
        long remainingLen = range.length;

        raf.seek(range.offset);

        int toRead = (int) Math.min(16384, remainingLen);
        byte[] buffer = new byte[16384];
        int currLen = raf.read(buffer, 0, toRead);
        while (currLen != -1) {
            // update the checksum.
            crc32chk.update(buffer, 0, currLen);
            remainingLen -= currLen;
            if (remainingLen == 0) {
                break;
            }
            // we still have things to read, do the necessary math.
            toRead = (int) Math.min(16384, remainingLen);
            currLen = raf.read(buffer, 0, toRead);
        }
        return crc32chk.getValue();
    }

    static ChecksumRange sampleRange(RandomAccessFile raf) throws IOException {
        ChecksumRange range = new ChecksumRange();
        // The window starts at half the file length and covers a quarter of it, capped at 10000
        // bytes, so it always ends inside the file. A 100000-byte file gives offset 50000 and
        // length 10000; a 100-byte file gives offset 50 and length 25.
        range.length = Math.min(raf.length() >> 2, 10000);
        range.offset = raf.length() >> 1;
        return range;
    }

    public static String checksum(File file) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(file, PrefixStripper.strip("ifqsNljtdGmUiWLjr", 16));
            ChecksumRange range = sampleRange(raf);
            return String.valueOf(computeCrc(raf, range));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
