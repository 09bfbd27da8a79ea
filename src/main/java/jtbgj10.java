import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Self-extracting InstallShield Java installer.  The class file itself
 * carries the decompressor class, the installation code, the info data,
 * the action data and the archive to install, at the offsets below.
 */

public class jtbgj10  extends ClassLoader {

    //. <data>
    //. <decompressor> decompressorOffset CompressedInputStream class, uncompressed
    //. <install code> installCodeOffset  installation classes, compressed
    //. <info>	     infoDataOffset	    info data, compressed
    //. <action>       actionDataOffset   action data, compressed
    //. <archive>      archiveDataOffset  archive being installed, compressed

    /** decompressorOffset
     *<br> Position of the decompressor class. */
    public static final String decompressorOffset = "0000008052";
    /** installCodeOffset
     *<br>Position of the installation classes and package data.
     */
    public static final String installCodeOffset = "0000009236";
    /** Position of the info data
     */
    public static final String infoDataOffset = "0000054107";
    /** Position of the action data */
    public static final String actionDataOffset = "0000067840";
    /** Position of the archive */
    public static final String archiveDataOffset = "0000068000";

    //. </data>

    // map of extracted class data by class name
    private Hashtable classBytes	= new Hashtable(20);
    /**
     * Holds every class already resolved, so each name is defined at most once and later lookups
     * skip both the system search and defineClass.
     */
    private Hashtable loadedClasses	= new Hashtable();

    // package file positions
    private long decompressorPos, installCodePos, infoDataPos;

    // package file sizes
    private int decompressorSize, installCodeSize, infoDataSize;

    // this class file
    RandomAccessFile archiveFile;

    // bootstrapping classes
    Class decompressorClass;
    /**
     * Both containers are only reached through equals() and toString(), so no class of theirs has
     * to be known when this file is compiled.
     */
    private Object actionContainer;	
    private Object infoContainer;	

    // provide information needed by container classes
    private String appName;
    private String compName;
    private String compUrl;
    private String copyrightText;

    // file copy buffer
    private static byte [] copyBuffer = new byte [1024];

    /**
     * Whatever setContext last stored; it stays null until then.
     */
    private Object context;
  
    /**
     * Loads a class from the system class path, or else from the
     * class data extracted from this file.  Returns null if neither
     * has it.
     */
    public synchronized Class loadClass(String name, boolean resolveIt) 
         throws ClassNotFoundException {
   	   
        // Checks the cache first, then the system class path, and only then the bytes taken from
        // this file, so a class on the class path wins over an embedded one with the same name.
        Class  result;
    
        // check if we've already loaded this class
        if ((result = (Class)loadedClasses.get(name)) != null) {
            return result;
        }

        // try loading it as a system class before we try our repository
        try {
            // Any Throwable from the system lookup just falls through to the embedded bytes.
            result = findSystemClass(name);
	    loadedClasses.put(name, result);
            if (resolveIt) {
                resolveClass(result);
            }
            return result;
        }
        catch (Throwable e) {
            // can't find this class in the file system
        }

        // get the raw bytes
        byte [] data = (byte [])classBytes.get(name);
        // Returns null instead of throwing, so a caller that calls newInstance() on the result
        // gets a NullPointerException, which the constructor's catch of Throwable reports.
        if (data == null) {
            // return if we don't have it
            return null;
        }

        // Embedded classes are always resolved, whatever resolveIt says.
        result = defineClass(data, 0, data.length);
        resolveClass(result);
        loadedClasses.put(name, result);
        return result;
    }

    // the decompressor takes its source file through equals()
    private InputStream createStream (RandomAccessFile aRaf)
        throws InstantiationException, IllegalAccessException {
        // A new decompressor per section, since each RandomAccessFile has its own position;
        // equals() is how the stream is given its source, so its return value is ignored here.
        InputStream is = (InputStream)decompressorClass.newInstance();
        is.equals(aRaf);
        return is;
    }

    private void printLine (String s) {
	System.out.println(s);
    }
  
    /**
     * With no arguments the UI runs the install; with -o the install runs here in console mode.
     * Any other argument, or -o with no path, prints the usage and exits.
     */
    public jtbgj10(String [] args) {

        // Welcome with normal output messages.
        printProgress ("InstallShield JavaTM Edition\n");

        // cmd line option to install into a directory
        // currently only -o supported.
        boolean usageError = false;
        for (int i=0; i<args.length; i++) {
            if ("-o".equals(args[i])) {
                // Consumes the path after -o; a repeated -o just replaces install.dir.
                i++;                
                if (i < args.length) {
                    File installDir = new File (args[i]);
                    Properties prop = System.getProperties();
                    // The absolute path goes into the system properties because createUninstaller
                    // and the containers read install.dir from there.
                    prop.put("install.dir", installDir.getAbsolutePath());
                }
                else {
                    printError ("-o requires a path as its argument");
                    usageError = true;
                }
	    }
            else {
                printError ("Unknown option " + args[i]);
                usageError = true;
            }
	}

        // display usage if error detected
        if (usageError) {
            printError ("Options: -o <path to target installation>");
            fail();
        }


        // separate readers for the different sections of this file
        RandomAccessFile infoFile, actionFile, archiveDataFile;

        // open myself
        try {
            // find the class file
            String className = locateClassFile (getClass().getName());           
            // Four handles on the same file, so that reading one section never moves the file
            // pointer another section's stream depends on.
            archiveFile = new RandomAccessFile (className, "r");
            infoFile    = new RandomAccessFile (className, "r");
            actionFile  = new RandomAccessFile (className, "r");
            archiveDataFile      = new RandomAccessFile (className, "r");
            }
        catch (java.io.FileNotFoundException f) {
            printError ("Failed to find " + getClass().getName() + " either in the");
            printError ("current directory (" 
                        + System.getProperty("user.dir", "*unknown*") + ")");
            printError ("or in the class path (" 
                        + System.getProperty("java.class.path",
                                             "*unknown*") + ")");
            // fail() exits the VM; the return only keeps the compiler content that the readers are
            // assigned.
            fail();
	    // return so the readers below are definitely assigned
            return;
        }
        catch (Exception e) {
            printError ("Unable to open myself??" + e.getMessage());
            fail();
            return;
        }

        // extract the installation code
        try {
            // read the CompressedInputStream class
            decompressorPos = Long.parseLong(decompressorOffset);
            // The decompressor section is an int length followed by that many bytes of
            // uncompressed class data.
            archiveFile.seek(decompressorPos);

            // read decompressor bytes
            decompressorSize = archiveFile.readInt();
            byte[] decompressData = new byte[decompressorSize];
            archiveFile.readFully(decompressData);
            // Stored under its fully qualified name so that loadClass defines it from these bytes
            // when the system class path lacks it.
            classBytes.put("installshield.jshield.runtime.CompressedInputStream", decompressData);
            decompressorClass = loadClass("installshield.jshield.runtime.CompressedInputStream", true);
	    
            // read the install code
            installCodePos = Long.parseLong(installCodeOffset);
            // The install code section starts with its compressed length; the stream created next
            // begins reading right after that int.
            archiveFile.seek(installCodePos);

            // read installation code size, then decompress the rest
            installCodeSize = archiveFile.readInt();
            // Decompressed stream: an int class count, then per class a UTF name, an int length
            // and the bytes, then four UTF strings.
            DataInput di = new DataInputStream(createStream(archiveFile));

            // extract classes

            // get number of classes
            int classCount = di.readInt();

            // One dot per class follows, so the dots count the extracted classes.
            printProgress ("Extracting installation code");
            // read in the class data
            for (int i = 0; i < classCount; i++) {
                // get class name
                String className = di.readUTF();

                // get its data
                byte[] classData = new byte[di.readInt()];
                di.readFully(classData);

                // add to our map
                classBytes.put(className, classData);

                // some progress
                printProgress (".");
            }

            // jshield package stuff
            appName = di.readUTF();
            // These four must be read in this order, since they are written in this order after
            // the last class.
            compName = di.readUTF();
            compUrl = di.readUTF();
            copyrightText = di.readUTF();
            printProgress ("done\n");

            // read the info data size
            infoDataPos = Long.parseLong(infoDataOffset);
            // Only the size is read here; the stream built in initInfoContainer starts right after
            // it. infoDataSize is also needed when the uninstaller is written.
            infoFile.seek(infoDataPos);

            infoDataSize = infoFile.readInt();

	    // Only start the UI when no command line options were given.
            if (args.length == 0) {
                // The UI is only created without arguments, so infoContainer stays null in console
                // mode.
                if (!initInfoContainer(infoFile)) {
                    fail();
                }
            }
            // Closing is safe here because the info stream was either never built or was handed
            // over during initInfoContainer.
            infoFile.close();

            // start the action container
            if (!initActionContainer(actionFile, archiveDataFile)) {
                // The action container is created in both modes; in UI mode it is the UI that is
                // expected to run it.
                fail();
            }

            if (args.length != 0) {
                // In console mode the install itself runs here through createUninstaller.
                if (createUninstaller()) {
                    printProgress("Installation is complete.\n");
                }
                else {
                    fail();
                }
            } else {
                // Only reached without arguments, where initInfoContainer has set infoContainer.
                checkUi();
            }
        }

        // catch any errors including those resulting from class loading
        catch (Throwable t) {
            printError("Sorry, could not extract this archive");
            t.printStackTrace();
            fail();
            return;
        }
	
    } //! jtbgj10
  
    private void checkUi() {
        // toString() starts the UI; a null result means it could not be shown.
        if (infoContainer.toString() == null) {
            printError("Sorry, could not display UI. Try installing in console mode");
            printError(getClass().getName() + " -o <path to installation directory>");
            fail();
        }
    } //! checkUi()
  
    /**
     * Creates the info container (the UI) and hands it the info data
     * stream and this installer.
     */    
    private boolean initInfoContainer(RandomAccessFile inf) 
        throws IllegalAccessException, InstantiationException, 
             ClassNotFoundException, IOException {

        // instantiate the info container (GUI)
        infoContainer = loadClass("installshield.jshield.runtime.InfoContainer", 
				  true).newInstance();
    
        // initialize it
        Object [] oa = new Object [2];
        // The stream begins right after the size int, because the preceding seek and readInt left
        // the file pointer there.
        oa[0] = createStream(inf);
        oa[1] = this;
        // equals() passes the stream and this installer to the container; its result tells whether
        // setup went well.
        return infoContainer.equals(oa);
    }
  
    /**
     * Creates the action container and hands it the action data
     * stream, the archive stream and this installer.
     */    
    private boolean initActionContainer(RandomAccessFile actionFile, 
                                        RandomAccessFile archiveDataFile) 
        throws IOException, ClassNotFoundException, 
             InstantiationException, IllegalAccessException {
    
        // instantiate the action container
        actionContainer = loadClass("installshield.jshield.runtime.ActionContainer", 
				    true).newInstance();

        // initialize it
        Object [] oa = new Object [3];
        // The 4 skips the int size that starts each section, so the decompressor begins at the
        // data itself.
        actionFile.seek(4+Long.parseLong(actionDataOffset));
        oa[0] = createStream(actionFile);
        // The archive gets its own handle and stream, so the container can read actions and
        // archive data in turn.
        archiveDataFile.seek(4+Long.parseLong(archiveDataOffset));
        oa[1] = createStream(archiveDataFile);
        oa[2] = this;
        return actionContainer.equals(oa);
    }

    /** Run the installation and write the uninstaller to the disk. */
    public boolean createUninstaller() {	
        // run the installation
        if (actionContainer.toString() != null) {
            // toString() on the action container performs the install; a non-null result counts as
            // success.
            String installDir= System.getProperty("install.dir") + File.separator;
            if (System.getProperty("install.dir") == null) {
                printError("Internal error: Installation directory not found");
                printError("Uninstall files not created");
                return false;
            }
        
            // install.idb is expected to be written by the install; without it no uninstaller is
            // made.
            File testInstFile = new File (installDir + "install.idb");
            if (!testInstFile.exists())  {
                printError("Failed to find installation database");
                printError("Uninstall files not created");
                return false;
            }

            // write the uninstall class followed by the data it needs
            RandomAccessFile uninst = null;
            try {
 		uninst = 
                    new RandomAccessFile(installDir + "uninstall.class", "rw");
                uninst.setLength(0); // drop what an earlier, longer uninstaller left

                // The embedded uninstall class is written without its last 4 bytes, and a new int
                // replaces them.
                byte[] uninstClass = (byte[])classBytes.get("uninstall");
                uninst.write(uninstClass, 0, uninstClass.length-4);
                // That int is the length of the data appended below: the decompressor with its
                // size int (decompressorSize + 4), then the install code and info data without
                // theirs. For example 1180 + 4 + 44908 + 13727 = 59819.
                uninst.writeInt(decompressorSize + 4 + installCodeSize + infoDataSize);

                // Must run before archiveFile is closed below; the section offsets saved in the
                // constructor are reused here.
                archiveFile.seek(decompressorPos);
                copyBytes(archiveFile, uninst, decompressorSize + 4);

                // The +4 skips the size int, which the appended layout does not repeat.
                archiveFile.seek(installCodePos + 4);
                copyBytes(archiveFile, uninst, installCodeSize);

                archiveFile.seek(infoDataPos + 4);
                copyBytes(archiveFile, uninst, infoDataSize);
            
                // Closes the installer file, so createUninstaller can only write the uninstaller
                // once.
                archiveFile.close();
                uninst.close();
            }
            catch (IOException e) {
                printError("Failed to create uninstaller " + e);
                try {
                    archiveFile.close();
                    if (uninst != null) uninst.close();
                } catch (IOException ignored) {
                }
                return false;
            }
      
            // add the uninstaller to the control panel if an INF file
            // was left in the installation directory
            String ucpPath = System.getProperty("install.dir");
            if (!ucpPath.endsWith(File.separator)) {
                ucpPath += File.separator;
	    }
            // Unlike installDir above, this path is joined without a doubled separator.
            ucpPath += "jinst__.inf";
  
            File uninstHinf = new File(ucpPath);
            if (uninstHinf.exists()) {
                // The INF file is deleted whether or not the entry was added.
                addControlPanelEntry(ucpPath);
                uninstHinf.delete();
            }

            return true;
        }

        // False when the install itself reported failure; no uninstaller is written then.
        return false;
  
    } //! createUninstaller
  
    /**
     * Launch rundll to install the INF file section that adds the
     * uninstaller to the control panel.
     */
    private void addControlPanelEntry(String ucpPath) {
        boolean ucpInstallOk=false;

        try {
            // The command runs InstallHinfSection from ucpPath; the first two entries depend on
            // the OS.
            String[] args = new String[]{null, null, "Install", "132", ucpPath};
            // Windows 95 uses the 16-bit RunDll with setupx.dll; other systems use RunDll32 with
            // setupapi.dll.
            if (System.getProperty("os.name").startsWith("Windows 95")) {
                args[0] = "RunDll";
                args[1] = "setupx.dll,InstallHinfSection";
            } else {
                args[0] = "RunDll32";
                args[1] = "setupapi.dll,InstallHinfSection";
            }

            Process p = Runtime.getRuntime().exec(args);
      
            // Waits for the helper to exit; only exit code 0 counts as success.
            ucpInstallOk = p.waitFor() == 0;
        }
        catch (Exception e) {
            printError("Failed to add Control panel entry: " + e);
        }

        // On any failure the user is told how to uninstall by hand.
        if (!ucpInstallOk) {
            printError ("Please run ``java uninstall'' to uninstall");    
        }
    }

    /**
     * Copy bytes from one file to another.  The file pointers are
     * assumed to be already correct.
     */
    private static final void copyBytes(DataInput src, DataOutput dst, int len) throws IOException {
       
        // Copies in chunks of at most the 1024-byte shared buffer. For example 2500 bytes go as
        // 1024, 1024 and 452. The static buffer makes the method unsafe to run on two threads at
        // once. Any len of 0 or less copies nothing.
        while (len > 0) {
            int trans = (len > copyBuffer.length) ? copyBuffer.length : len;
            // readFully throws EOFException when the source ends before len bytes.
            src.readFully(copyBuffer, 0, trans);
            dst.write(copyBuffer, 0, trans);
            len -= trans;
        }
    }

    /**
     * used for stdout in progress, installing, etc
     */
    static void printProgress (String s) {
        // The flush makes progress dots show at once even though no newline follows.
        System.out.print(s);
	System.out.flush();
    }

    /**
     * used for errors conditions that effect the rest of the install
     * process
     */
    public void printError (String s) {
        System.err.println(s);
    }

    /**
     * report the failure and exit
     */
    static void fail () {
        System.err.println ("**ERROR failed to install");
	// Exits with status 1; no caller runs past this point.
	System.exit(1);
    }


    /**
     * Run the installer.
     */
    public static void main (String [] args) {
        new jtbgj10(args);
    }

    //! Begin locateClassFile
    /**
     * Find the installer class file, since it has to be opened and
     * read from.
     *<p>
     * @param className name of the class for which a file should be located 
     *
     */

    private String locateClassFile (String className) 
        throws FileNotFoundException {

        // search the class path directories, then the current directory
        Properties sys = System.getProperties();

        // Only directory entries are searched; JAR entries are skipped, since the class must be a
        // file that can be opened for reading.
        String classPath = sys.getProperty("java.class.path");

        StringTokenizer classPathTokens;

        String classFileName = className + ".class";         
        File f;
        String path;
       
        classPathTokens = new StringTokenizer(classPath, File.pathSeparator);

        // search each path element separately - only directories are
        // checked - we're not looking for packages, only this file.
        while (classPathTokens.hasMoreElements()) {
            path = classPathTokens.nextToken();
            // A trailing separator is dropped so that the joined path has just one.
            if (path.endsWith(File.separator)) {
                // remove separator char
                path = path.substring(0, path.length()-1);
	    }
            f = new File(path);
            // need directory to search for the file
            if (f.isDirectory()) {
                // look here for the class
                if (new File(f, classFileName).exists()) {
                   return( path + File.separator + classFileName );
                }
            }
        }

	// check in the current directory only as a last resort

        if (new File(classFileName).exists()) {
           // A relative name, found against the current working directory.
           return classFileName;
	}
        throw new FileNotFoundException("Did not find " + className + ".class");
    } //! locateClassFile
  
  public Object getContext() {
    return context;
  } //! getContext
  
  /**
   * Stores any object for later return through getContext.
   */
  public void setContext(Object context) {
    this.context = context;
  } //! setContext
  
  /**
   * name of the application being installed.
   */
  
  public String appName() {
    return appName;
  } //! appName
  
  /**
   * company that releases the application.
   */
  public String compName() {
    return compName;
  } //! compName
  
  /**
   * URL of the company.
   */
  
  public String compURL() {
    return compUrl;
  } //! compURL
  
  public String copyright() {
    return copyrightText;
  } //! copyright
  
}
