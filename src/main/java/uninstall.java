import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The uninstaller that an install leaves behind.  Run as "java uninstall" in the installation
 * folder, it removes every file that install.idb lists, then install.idb and uninstall.class, and
 * each folder below it that this leaves empty.
 */
public class uninstall {

    public static void main(String[] args) throws IOException {
        // The current directory is taken as the installation folder, so this must be run from
        // there.
        File installDir = new File(System.getProperty("user.dir"));
        BufferedReader idb = new BufferedReader(new InputStreamReader(
            new FileInputStream(new File(installDir, "install.idb")), "UTF-8"));
        String path;
        while ((path = idb.readLine()) != null) {
            // The listed paths use '/', which File accepts on every platform.
            remove(new File(installDir, path), installDir);
        }
        idb.close();
        remove(new File(installDir, "install.idb"), installDir);
        remove(new File(installDir, "uninstall.class"), installDir);
    }

    /**
     * Removes the file, then its folder if it is left empty, up to the installation folder, which
     * stays: it is the current directory of whoever runs this.
     */
    private static void remove(File file, File installDir) {
        // A missing file or a non-empty folder is not deleted; then nothing is printed and its
        // parents stay.
        if (file.delete()) {
            System.out.println("Removed " + file);
            File folder = file.getParentFile();
            // Stopping at the installation folder keeps it, even when it ends up empty.
            if (!folder.equals(installDir) && folder.list().length == 0) {
                remove(folder, installDir);
            }
        }
    }
}
