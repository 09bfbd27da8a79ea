import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

/**
 * Makes a runnable installer class from a compiled bootstrap and a folder of files:
 * <pre>
 * java -cp target/classes Builder &lt;bootstrap&gt; &lt;files folder&gt; &lt;output folder&gt;
 *      &lt;application&gt; &lt;company&gt; &lt;company URL&gt; &lt;copyright&gt; &lt;info text file&gt;
 * </pre>
 * The five blocks, each an int length and its bytes, go into one class attribute that the VM
 * does not know and skips, appended at the end of the bootstrap's class file; the bootstrap's
 * five offset strings are then set to where the blocks landed.
 */
public class Builder {

    static final String RUNTIME = "installshield.jshield.runtime.";
    /**
     * The order must match the blocks array in main, since the i-th offset string gets the
     * position of the i-th block.
     */
    static final String[] OFFSETS = {"decompressorOffset", "installCodeOffset",
        "infoDataOffset", "actionDataOffset", "archiveDataOffset"};

    public static void main(String[] args) throws Exception {
        String bootstrap = args[0];
        Path files = Paths.get(args[1]);

        // install code: every runtime class but the decompressor, then the uninstall template
        ByteArrayOutputStream code = new ByteArrayOutputStream();
        DataOutputStream codeOut = new DataOutputStream(code);
        // The runtime classes must sit in a folder on the class path, not in a jar, since File
        // takes only a file: URI.
        String[] runtime = new File(Builder.class.getResource("/" + RUNTIME.replace('.', '/')).toURI()).list();
        codeOut.writeInt(runtime.length); // less the decompressor, plus the uninstall template
        for (String name : runtime) {
            // Every entry of the folder is taken as a class file and loses its six-character
            // ".class" suffix.
            name = RUNTIME + name.substring(0, name.length() - ".class".length());
            if (!name.equals(RUNTIME + "CompressedInputStream")) {
                writeClass(codeOut, name, classFile(name));
            }
        }
        // The uninstall class gets an empty InstallerData attribute, so its file ends with the
        // four-byte length 0.
        writeClass(codeOut, "uninstall", addAttribute(classFile("uninstall"), new byte[0]));
        for (int i = 3; i < 7; i++) {
            codeOut.writeUTF(args[i]);
        }

        // action data and archive: the files' count, relative paths and sizes; then their bytes
        ByteArrayOutputStream actions = new ByteArrayOutputStream(), archive = new ByteArrayOutputStream();
        DataOutputStream actionsOut = new DataOutputStream(actions);
        // Sorting keeps the action data, the archive and install.idb in one order, so "a.txt"
        // comes before "sub/b.bin".
        List<Path> paths = Files.walk(files).filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        actionsOut.writeInt(paths.size());
        for (Path path : paths) {
            // Paths are stored with '/' on every platform, and writeUTF throws for a path over
            // 65535 encoded bytes.
            actionsOut.writeUTF(files.relativize(path).toString().replace(File.separatorChar, '/'));
            actionsOut.writeLong(Files.size(path));
            archive.write(Files.readAllBytes(path));
        }

        // The decompressor stays uncompressed, as it is what inflates the other four blocks.
        byte[][] blocks = {classFile(RUNTIME + "CompressedInputStream"), deflate(code.toByteArray()),
            deflate(Files.readAllBytes(Paths.get(args[7]))), deflate(actions.toByteArray()),
            deflate(archive.toByteArray())};
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(data);
        for (byte[] block : blocks) {
            dataOut.writeInt(block.length);
            dataOut.write(block);
        }
        byte[] installer = addAttribute(classFile(bootstrap), data.toByteArray());

        // set each offset string, a same-width Utf8 constant, to where its block landed
        int position = installer.length - data.size();
        // The bootstrap must also be on this program's class path, since its offset fields are
        // read by reflection.
        Class<?> compiled = Class.forName(bootstrap);
        String constants = new String(installer, StandardCharsets.ISO_8859_1);
        for (int i = 0; i < OFFSETS.length; i++) {
            // Tag 1 with the big-endian length 10 (octal 12) marks a Utf8 constant of exactly ten
            // bytes; adding 3 skips the tag and length. The first match is taken.
            int at = constants.indexOf("\1\0\12" + compiled.getField(OFFSETS[i]).get(null)) + 3;
            // Zero padding keeps the width at ten bytes, so nothing else in the file moves: 1234
            // becomes "0000001234".
            System.arraycopy(String.format("%010d", position).getBytes(StandardCharsets.ISO_8859_1), 0, installer, at, 10);
            // Each offset points at its block's length int: a 3000-byte block at p puts the next
            // one at p + 3004.
            position += 4 + blocks[i].length;
        }
        Files.createDirectories(Paths.get(args[2]));
        Files.write(Paths.get(args[2], bootstrap + ".class"), installer);
    }

    private static byte[] classFile(String name) throws IOException {
        try (InputStream in = Builder.class.getResourceAsStream("/" + name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    private static void writeClass(DataOutputStream out, String name, byte[] bytes) throws IOException {
        out.writeUTF(name);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] deflate(byte[] bytes) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(bytes);
        }
        return out.toByteArray();
    }

    /**
     * Returns the class file with one more class attribute, named InstallerData, holding value;
     * it is the last thing in the file, so the file ends with value, or with the attribute's
     * length where value is empty.
     */
    static byte[] addAttribute(byte[] cls, byte[] value) throws IOException {
        ByteBuffer in = ByteBuffer.wrap(cls);
        // constant_pool_count follows the magic number and the minor and major versions, four, two
        // and two bytes.
        int poolCount = in.getShort(8) & 0xffff;
        in.position(10);
        for (int i = 1; i < poolCount; i++) {
            int tag = in.get();
            // Bytes after the tag: a Utf8 gives its own length; Long and Double take 8; Class,
            // String, MethodType, Module and Package take 2; MethodHandle takes 3; every other tag
            // is counted as 4.
            int size = tag == 1 ? in.getShort() & 0xffff : tag == 5 || tag == 6 ? 8
                : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : tag == 15 ? 3 : 4;
            in.position(in.position() + size);
            if (tag == 5 || tag == 6) {
                i++; // longs and doubles take two entries
            }
        }
        int poolEnd = in.position();
        // The position now sits at interfaces_count.
        in.position(poolEnd + 6); // access flags, this and super class
        int interfaces = in.getShort() & 0xffff;
        in.position(in.position() + 2 * interfaces);
        for (int table = 0; table < 2; table++) { // fields, then methods
            for (int members = in.getShort() & 0xffff; members > 0; members--) {
                // Access flags, name index and descriptor index take two bytes each.
                in.position(in.position() + 6);
                for (int attributes = in.getShort() & 0xffff; attributes > 0; attributes--) {
                    // An attribute is a two-byte name index, then a four-byte length; this
                    // absolute read leaves the position where it was.
                    int length = in.getInt(in.position() + 2);
                    in.position(in.position() + 6 + length);
                }
            }
        }
        // The position now sits at the class's attributes_count.
        int attributesAt = in.position();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(cls, 0, 8);
        // The new entry goes at the end of the pool, so its index is the old count and no existing
        // index shifts.
        out.writeShort(poolCount + 1);
        out.write(cls, 10, poolEnd - 10);
        out.writeByte(1);
        // writeUTF writes a two-byte length and then modified UTF-8, which is the class file's
        // Utf8 layout.
        out.writeUTF("InstallerData");
        out.write(cls, poolEnd, attributesAt - poolEnd);
        // The position still sits at attributes_count, so this reads the old count and adds one.
        out.writeShort((in.getShort() & 0xffff) + 1);
        out.write(cls, attributesAt + 2, cls.length - attributesAt - 2);
        out.writeShort(poolCount); // the Utf8 entry added above
        out.writeInt(value.length);
        out.write(value);
        return bytes.toByteArray();
    }
}
