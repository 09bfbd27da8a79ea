package installshield.jshield.runtime;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * Installs the archive.  The installer hands it the action and archive streams through equals()
 * and runs the install through toString().  The action data is the file count, then each file's
 * relative path ('/' between folders) and size; the archive is the files' bytes in that order.
 */
public class ActionContainer {

    private DataInputStream actions;
    private InputStream archive;

    /** Takes {action stream, archive stream, installer}. */
    public boolean equals(Object params) {
        Object[] streams = (Object[]) params;
        actions = new DataInputStream((InputStream) streams[0]);
        archive = (InputStream) streams[1];
        return true;
    }

    /**
     * Writes every file of the archive under the system property install.dir, then the
     * installation database install.idb there, one installed path a line.  Returns null, after
     * saying why on stderr, when the install fails.
     */
    public String toString() {
        String installDir = System.getProperty("install.dir");
        try {
            // A failed mkdirs is not checked; the PrintWriter below then throws, and the install
            // ends with null.
            new File(installDir).mkdirs();
            PrintWriter idb = new PrintWriter(new File(installDir, "install.idb"), "UTF-8");
            byte[] buffer = new byte[1024];
            // With a count of 0, only an empty install.idb is written.
            for (int count = actions.readInt(); count > 0; count--) {
                String path = actions.readUTF();
                long size = actions.readLong();
                File file = new File(installDir, path.replace('/', File.separatorChar));
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                while (size > 0) {
                    // This never reads past this file's size, so the next file's bytes stay in the
                    // stream; the int cast is bounded by 1024.
                    int n = archive.read(buffer, 0, (int) Math.min(size, buffer.length));
                    if (n < 0) {
                        throw new EOFException("archive ends before the end of " + path);
                    }
                    out.write(buffer, 0, n);
                    size -= n;
                }
                out.close();
                // A path is listed only after all of its bytes have been written.
                idb.println(path);
            }
            idb.close();
            return installDir;
        }
        catch (IOException e) {
            System.err.println("Failed to install into " + installDir + ": " + e);
            return null;
        }
    }
}
