/*
 * Runs an installer whose data sits inside this class's own .class file. The constructor finds
 * that file on the class path and reads a raw class at a fixed byte offset that provides the
 * decompressing stream. It then reads a compressed block of class images into an in-memory table,
 * which loadClass defines on demand. With no arguments the info data goes to a container for an
 * interactive run; with -o the run is headless and writes an uninstall class afterwards. Runtime
 * containers get their streams and this loader through equals() and read back through the
 * accessors, so the decompressor class must be loaded before any createStream call.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class jtb100 extends ClassLoader {
    /**
     * Byte positions inside this class file, kept as zero-padded decimal strings and parsed with
     * Long.parseLong where used; each section starts with a 4-byte big-endian length as read by
     * readInt.
     */
    public static final String decompressorOffset = "0000008051";
    public static final String installCodeOffset = "0000009235";
    public static final String infoDataOffset = "0000053257";
    public static final String actionDataOffset = "0000066157";
    public static final String archiveDataOffset = "0000066321";
    /**
     * Raw class images keyed by binary class name, filled before loadClass is asked for them;
     * createUninstaller also takes the "uninstall" image from here as a template.
     */
    private Hashtable classBytes = new Hashtable(20);
    /**
     * Lets each name be defined at most once, since a second defineClass for the same name would
     * throw LinkageError.
     */
    private Hashtable loadedClasses = new Hashtable();
    /**
     * Kept from construction so createUninstaller can copy the same sections back out of
     * archiveFile.
     */
    private long decompressorPos;
    private long installCodePos;
    private long infoDataPos;
    private int decompressorSize;
    private int installCodeSize;
    private int infoDataSize;
    /**
     * Used for the decompressor read, the install-code stream and the uninstaller copy, and closed
     * at the end of createUninstaller.
     */
    RandomAccessFile archiveFile;
    Class compressedStreamClass;
    private Object actionContainer;
    private Object infoContainer;
    private String appName;
    private String compName;
    private String compURL;
    private String copyright;
    /**
     * Chunk buffer for copyBytes; its 1024-byte length caps each read and write.
     */
    private static byte[] buffer = new byte[1024];
    /**
     * Held for runtime code via setContext and getContext; nothing here reads it.
     */
    private Object context;

    /**
     * Checks the cache, then the system loader, then the archive table. Names found in none of
     * them yield null rather than an exception. Archive classes are always resolved, whatever
     * resolveIt says.
     */
    public synchronized Class loadClass(String className, boolean resolveIt) throws ClassNotFoundException {
	Class result;
	byte[] classData;
	result = (Class) loadedClasses.get(className);
	if (result != null) {
	    return result;
	}
	try {
	    // Any Throwable from the system lookup, ClassNotFoundException included, sends control to
	    // the archive table.
	    result = findSystemClass (className);
	    loadedClasses.put(className, result);
	    if (resolveIt) {
		resolveClass(result);
	    }
	    return result;
	    
	} catch (Throwable e) {
	    
	    classData = (byte[])classBytes.get(className);
	    
	    if (classData == null) {
		
		return null;
		
	    }
	    
	    result = defineClass(classData, 0, classData.length);
	    
	    resolveClass(result);
	    
	    loadedClasses.put(className, result);
	    
	    return result;
	    
	}
	
    }
    
    /**
     * Each call makes a fresh stream over f, so callers seek f to the start of a section's data
     * before calling.
     */
    private InputStream createStream(RandomAccessFile f) throws InstantiationException, IllegalAccessException {
	InputStream in = (InputStream) compressedStreamClass.newInstance();
	// the runtime stream takes its source file through equals()
	in.equals(f);
	return in;
	
    }

    private void printLine(String l) {
	System.out.println(l);
    }


    
    public jtb100(String args []) {
	DataInput installIn;
	int i;
	String archiveName;
	RandomAccessFile infoDataFile;
	RandomAccessFile actionDataFile;
	RandomAccessFile archiveDataFile;
	
	print("InstallShield JavaTM Edition\n");
	
	boolean optionError = false;
	
	// Each -o takes the next argument, and the last one wins. Example: {"-o","dist"} sets
	// install.dir to dist's absolute path; {"-o"} alone reports a missing path; {"-x"} reports an
	// unknown option.
	for (int j = 0 ; j < args.length ; j++) {
	    if ("-o".equals(args[j])) {
		if (++j < args.length) {
		    File dest = new File(args[j]);
		    System.getProperties().put("install.dir", dest.getAbsolutePath());
		} else {
		    printError ("-o requires a path as its argument");
		    optionError = true;
		}
	    } else {
		printError ("Unknown option " + args[j]);
		optionError = true;
	    }
	}
	
	if (optionError) {
	    printError("Options: -o <path to target installation>");
	    fail();
	}
	
	try {
	    // Four separate handles on one file give each stream its own file pointer, so reading one
	    // section doesn't move another.
	    archiveName = findClassFile (getClass ().getName ());
	    archiveFile = new RandomAccessFile(archiveName, "r");
	    infoDataFile = new RandomAccessFile(archiveName, "r");
	    actionDataFile = new RandomAccessFile (archiveName, "r");
	    archiveDataFile = new RandomAccessFile (archiveName, "r");
	} catch (FileNotFoundException e) {
	    printError("Failed to find " + getClass ().getName () + " either in the");
	    printError("current directory (" + System.getProperty ("user.dir", "*unknown*") + ")");
	    printError("or in the class path (" + System.getProperty ("java.class.path", "*unknown*") + ")");
	    fail ();
	    return;
	} catch (Exception ex) {
	    printError("Unable to open myself??" + ex.getMessage ());
	    fail();
	    return;
	}
	try {
	    // The decompressor section is stored uncompressed, because the class that decompresses is
	    // itself inside it.
	    decompressorPos = Long.parseLong(decompressorOffset, 10);
	    archiveFile.seek(decompressorPos);
	    decompressorSize = archiveFile.readInt();
	    byte [] classData = new byte[decompressorSize];
	    archiveFile.readFully (classData);
	    classBytes.put("installshield.jshield.runtime.CompressedInputStream", classData);
	    compressedStreamClass = loadClass ("installshield.jshield.runtime.CompressedInputStream", true);
	    installCodePos = Long.parseLong (installCodeOffset, 10);
	    archiveFile.seek (installCodePos);
	    installCodeSize = archiveFile.readInt ();
	    // After its length header, the install section decompresses to an int count, then for each
	    // class a UTF name, an int size and that many bytes, then four UTF strings.
	    installIn = new DataInputStream (createStream (archiveFile));
	    int nclasses = installIn.readInt();
	    print ("Extracting installation code");
	    for (i = 0 ; i < nclasses ; i++) {
		String className = installIn.readUTF();
		int size = installIn.readInt();
		classData = new byte[size];
		installIn.readFully (classData);
		classBytes.put(className, classData);
		print (".");
	    }
	    appName = installIn.readUTF();
	    compName = installIn.readUTF();
	    compURL = installIn.readUTF();
	    copyright = installIn.readUTF();
	    print ("done\n");
	    

	    infoDataPos = Long.parseLong (infoDataOffset, 10);
	    infoDataFile.seek (infoDataPos);
	    infoDataSize = infoDataFile.readInt();
	    // No arguments means an interactive run. With -o the info size is still read for the
	    // uninstaller, but no info container is built.
	    if (args.length == 0) { // interactive mode
		if (!initInfoContainer(infoDataFile)) {
		    fail ();
		}
	    }
	    infoDataFile.close();

	    // The action container is built in both modes.
	    if (!initActionContainer (actionDataFile, archiveDataFile)) {
		fail ();
	    }
	    
	    if (args.length != 0) {
		if (!createUninstaller()) {
		    fail ();
		    return;
		}
		print ("Installation is complete.\n");
	    } else {
		checkUserInterface ();
	    }
	} catch (Throwable e) {
	    printError ("Sorry, could not extract this archive");
	    e.printStackTrace();
	    fail ();
	    return;
	}
    }
  
    private void checkUserInterface () {
	// A null from toString counts as a failed interface start.
	if (infoContainer.toString() == null) {
	    printError ("Sorry, could not display UI. Try installing in console mode");
	    printError (getClass ().getName () + " -o <path to installation directory>");
	    fail();
	}
    }

  
    private boolean initInfoContainer(RandomAccessFile infoDataFile) throws IllegalAccessException, InstantiationException, ClassNotFoundException, IOException {
	infoContainer = loadClass ("installshield.jshield.runtime.InfoContainer", true).newInstance();
	Object params[] = new Object[2];
	// The stream starts just past the length header, because the caller's readInt already moved
	// infoDataFile there.
	params [0] = createStream(infoDataFile);
	params [1] = this;
	// the container is initialised through equals()
	return infoContainer.equals (params);
    }

    private boolean initActionContainer (RandomAccessFile actionDataFile, RandomAccessFile archiveDataFile) throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException {
	actionContainer = loadClass ("installshield.jshield.runtime.ActionContainer", true).newInstance();
	
	Object params [] = new Object [3];
	actionDataFile.seek (Long.parseLong (actionDataOffset, 10) + 4); // skip the 4-byte length header
	params[0] = createStream (actionDataFile);
	
	archiveDataFile.seek (Long.parseLong (archiveDataOffset, 10) + 4); // skip the 4-byte length header
	params [1] = createStream (archiveDataFile);
	    
	params [2] = this;
	// the container is initialised through equals()
	return actionContainer.equals (params);
    }

    /**
     * Builds dir/uninstall.class from the stored "uninstall" image minus its last 4 bytes, then a
     * new 4-byte total, then the decompressor section with its header and the install and info
     * data without theirs. Example: sizes 1000, 40000 and 12000 give a total of 53004.
     */
    public boolean createUninstaller () {
	if (actionContainer.toString() == null) {
	    return false;
	}
	String dir = System.getProperty ("install.dir") + File.separator;
	if (System.getProperty ("install.dir") == null) {
		printError("Internal error: Installation directory not found");
		printError ("Uninstall files not created");
		return false;
	    }
	// The headless action run is expected to have left install.idb; without it no uninstaller is
	// written.
	File file = new File (dir + "install.idb");
	if(!file.exists()) {
	    printError("Failed to find installation database");
	    printError ("Uninstall files not created");
	    return false;
	}
	RandomAccessFile uninstallFile = null;
	try {
	    uninstallFile = new RandomAccessFile (dir + "uninstall.class", "rw");
	    uninstallFile.setLength (0); // drop what an earlier, longer uninstaller left
	    byte [] outBuffer = (byte[])classBytes.get ("uninstall");
	    // The template's last 4 bytes are replaced by the writeInt below, so the file ends its
	    // template part with the length of the data that follows.
	    uninstallFile.write (outBuffer, 0, outBuffer.length - 4);
	    uninstallFile.writeInt (decompressorSize + 4 + installCodeSize + infoDataSize); // 4 for the decompressor's length header
	    archiveFile.seek (decompressorPos);
	    copyBytes (archiveFile, uninstallFile, decompressorSize + 4);
	    // Adding 4 skips the length headers of the install and info sections; the decompressor
	    // copy above keeps its header.
	    archiveFile.seek (installCodePos + 4);
	    copyBytes (archiveFile, uninstallFile, installCodeSize);
	    archiveFile.seek (infoDataPos + 4);
	    copyBytes (archiveFile, uninstallFile, infoDataSize);
	    archiveFile.close ();
	    uninstallFile.close ();
	} catch (IOException e) {
	    printError ("Failed to create uninstaller " + e);
	    try {
		archiveFile.close ();
		if (uninstallFile != null) uninstallFile.close ();
	    } catch (IOException ignored) {
	    }
	    return false;
	}

	dir = System.getProperty ("install.dir");
	// Adds a separator only when one is missing, so a path given with a trailing separator isn't
	// doubled.
	if (! dir.endsWith (File.separator)) {
	    dir = dir + File.separator;
	}
	String fname = dir + "jinst__.inf";
	file = new File(fname);
	// The .inf file is handed to the platform setup tool and then deleted, whether or not
	// registration worked.
	if (file.exists() ) {
	    addControlPanelEntry (fname);
	    file.delete();
	}
	return true;
    }
	
    /**
     * Chooses the older rundll tool and library when os.name starts with "Windows 95". Success
     * means the child process exits with 0; any other result prints the manual uninstall hint.
     */
    private void addControlPanelEntry (String fname) {
	boolean success = false;
	try {
	    String runtimeParms[] = new String[5];
	    runtimeParms[2] = "Install";
	    runtimeParms[3] = "132";
	    runtimeParms[4] = fname;
	    if (System.getProperty ("os.name").startsWith ("Windows 95")) {
		runtimeParms[0] = "RunDll";
		runtimeParms[1] = "setupx.dll,InstallHinfSection";
	    } else {
		runtimeParms[0] = "RunDll32";
		runtimeParms[1] = "setupapi.dll,InstallHinfSection";
	    }
	    Process p = Runtime.getRuntime ().exec (runtimeParms);
	    success = (p.waitFor () == 0);
	} catch (Exception e) {
	    printError("Failed to add Control panel entry: " + e);
	}
	if (!success) {
	    printError ("Please run ``java uninstall'' to uninstall");
	}
    }

    /**
     * Copies in chunks of at most buffer.length. Example: a count of 2500 moves 1024, 1024 and
     * then 452 bytes. readFully throws EOFException if the source ends early.
     */
    private static final void copyBytes (DataInput in, DataOutput out, int count) throws IOException {
	while (count > 0) {
	    int bytes = (count > buffer.length ? buffer.length : count);
	    in.readFully (buffer, 0, bytes);
	    out.write (buffer, 0, bytes);
	    count -= bytes;
	}
    }

    static void print (String str) {
	System.out.print (str);
	// Flushing makes each progress dot appear at once.
	System.out.flush ();
    }

    public void printError (String str) {
	System.err.println (str);
    }

    static void fail() {
	System.err.println ("**ERROR failed to install"); 
	// The process ends here with status 1, so statements after a fail() call are not reached.
	System.exit(1);
    }

    public static void main(String[] args) {
	new jtb100 (args);
    }

    /**
     * Searches only class-path entries that are directories, so archive entries are skipped. A
     * trailing separator is stripped before joining, and the current directory is tried last.
     */
    private String findClassFile (String className) throws FileNotFoundException {
	String classPath = System.getProperties().getProperty("java.class.path");
	StringTokenizer tokenizer = new StringTokenizer(classPath, File.pathSeparator);
	String classFileName = className + ".class";

	while (tokenizer.hasMoreElements()) {
	    String dir = tokenizer.nextToken();
	    if (dir.endsWith(File.separator)) {
		dir = dir.substring(0, dir.length() - 1);
	    }
	    File f = new File(dir);
	    if (f.isDirectory() && new File(f, classFileName).exists()) {
		return dir + File.separator + classFileName;
	    }
	}
	if (new File(classFileName).exists()) {
	    return classFileName;
	}
	throw new FileNotFoundException("Did not find " + className + ".class");
    }

    public Object getContext() {return context;}
    public void setContext(Object context) {this.context = context;}

    /**
     * Runtime code reads these strings back; they stay null until the install section has been
     * read.
     */
    public String appName() { return appName;}
 
    public String compName() { return compName;}
  
    public String compURL() { return compURL;}
  
    public String copyright () { return copyright; }
}
