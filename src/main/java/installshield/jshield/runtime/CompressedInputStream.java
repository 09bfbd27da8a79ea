package installshield.jshield.runtime;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates one deflated block of an installer class file.  The installer defines this class
 * alone, before anything else is unpacked, so it must stay one class file: no nested classes.
 * The block's length is not needed, since the deflate data ends by itself.
 */
public class CompressedInputStream extends InputStream {

    private RandomAccessFile source;
    /**
     * The default Inflater expects the zlib header that DeflaterOutputStream writes by default.
     */
    private Inflater inflater = new Inflater();
    /**
     * setInput keeps this array, and it is refilled only once the inflater asks for more input, so
     * unread bytes are never overwritten.
     */
    private byte[] input = new byte[1024];

    /**
     * Binds this stream to the file at its current position; the installer hands the file over
     * through equals().
     */
    public boolean equals(Object file) {
        source = (RandomAccessFile) file;
        return true;
    }

    public int read() throws IOException {
        byte[] b = new byte[1];
        // The mask turns byte 0xff into 255, so it is not taken for the end of the stream.
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        try {
            int n;
            // inflate() gives 0 only at the end of the data or when it needs more input
            while ((n = inflater.inflate(b, off, len)) == 0 && len > 0 && !inflater.finished()) {
                // Reads come in 1024-byte chunks, so the file's position can move past the end of
                // the block.
                int got = source.read(input);
                if (got < 0) {
                    throw new EOFException("compressed block ends early");
                }
                inflater.setInput(input, 0, got);
            }
            // A zero count with len > 0 happens only once the data has finished; a zero len
            // returns 0.
            return (n == 0 && len > 0) ? -1 : n;
        }
        catch (DataFormatException e) {
            throw new IOException("bad compressed block: " + e.getMessage());
        }
    }
}
