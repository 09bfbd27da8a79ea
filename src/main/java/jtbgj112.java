/*
 * Runs a self-extracting installer whose payload sits at fixed byte offsets inside this class's
 * own file. The constructor reads the -o option and opens that file four times. It reads a
 * decompressor class from the first offset, defines it through this loader, then decompresses the
 * bundled classes and four product strings into classBytes, where loadClass finds them. With no
 * arguments it builds an info container and an action container and calls showUI; with -o it
 * builds the action container and then writes an uninstaller holding the stored uninstall class
 * bytes followed by copies of the decompressor, install code and info data.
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

public class jtbgj112 extends ClassLoader
{
    /**
     * Each offset is a decimal string that Long.parseLong turns into a seek position in this
     * class's own file; a four-byte length int sits at each position and is read or skipped before
     * the data.
     */
    public static final String decompressorOffset         = "0000008053";
    public static final String installCodeOffset          = "0000009237";
    public static final String infoDataOffset             = "0000054155";
    public static final String actionDataOffset           = "0000067890";
    public static final String archiveDataOffset          = "0000068053";

    
    
    /*-----Member variables-----*/

    private Hashtable    classBytes    = new Hashtable(20);
    /**
     * Holds every class this loader has returned and is checked first, so later requests for a
     * name get the same Class object.
     */
    private Hashtable    loadedClasses = new Hashtable();

    /**
     * The constructor fills these positions and lengths, and createUninstaller reads them again,
     * so the uninstaller can only be written after extraction has run.
     */
    private long         decompressorPos;        // Local position of decompressor
    private long         installCodePos;         // Local position of installation code
    private long         infoDataPos;            // Local position of info data
    private int          decompressorLength;     // Length of decompressor data
    private int          installCodeLength;      // Length of install code
    private int          infoDataLength;         // Length of info data


    /**
     * Used for the decompressor and the install code, then reused by createUninstaller, which
     * closes it.
     */
    RandomAccessFile     archiveFile;
    /**
     * Set once the decompressor bytes are defined; createStream makes a new instance of it for
     * each stream.
     */
    Class                compressedStreamClass;


    /* Container objects */

    private Object actionContainer;
    /**
     * Built only when no arguments are given.
     */
    private Object infoContainer;
  
    /* Strings that describe the installed component */

    private String appName;
    private String compName;
    private String compURL;
    private String copyright;

    /**
     * A single 1024-byte scratch array reused by every copyBytes call.
     */
    private static byte[] buffer = new byte[1024];

    /**
     * Stored and returned for callers of the accessors; no other code in this class reads it.
     */
    private Object context;

  
    // System classes come first; otherwise the class is defined from the extracted bytes
    public synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException
    {
        Class c;
        // A cached class is returned as it is, without resolving it again.
        if ( (c=(Class) loadedClasses.get(name)) != null)
            return c;
        // findSystemClass throws for names the system loader doesn't know, and any Throwable sends
        // the lookup on to the extracted bytes.
        try {
            c=findSystemClass(name);
            loadedClasses.put(name, c);
            if (resolve)
                resolveClass(c);
            return c;
        } catch (Throwable t) {
            byte[] b;
            if ( (b=(byte[]) classBytes.get(name)) == null) {
                // A name found neither by the system loader nor in classBytes yields null rather
                // than an exception.
                return null;
            } else {
                // Classes defined from extracted bytes are resolved whatever the resolve flag
                // says.
                c = defineClass(b, 0, b.length);
                resolveClass(c);
                loadedClasses.put(name, c);
                return c;
            }
        }
    }

  
    /**
     * Every caller seeks raf to its data just before calling this, and each call builds a new
     * decompressor instance.
     */
    private InputStream createStream(RandomAccessFile raf)
        throws InstantiationException, IllegalAccessException
    {
        InputStream cis = (InputStream) compressedStreamClass.newInstance();
        // The decompressor takes its source file through equals()
        cis.equals(raf);
        return cis;
    }


    private void printLine(String str)
    {
        System.out.println(str);
    }


    public jtbgj112(String[] argv) {
        printProgress("InstallShield JavaTM Edition\n");

        // See if any command line args


        boolean argError = false;

        // Only -o is accepted, and it consumes the next argument, which is made absolute and
        // stored as the install.dir system property; for example, -o inst sets install.dir to the
        // current directory plus inst.
        for (int i=0; i<argv.length; i++) {
            if ("-o".equals(argv[i])) {
                i++;
                if (i<argv.length) {
                    File f = new File(argv[i]);
                    System.getProperties().put("install.dir", f.getAbsolutePath());
                } else {
                    printError("-o requires a path as its argument");
                    argError = true;
                }
            } else {
                printError("Unknown option "+argv[i]);
                argError = true;
            }   
        }

        // All bad options are reported first; fail() then exits with status 1, so nothing below
        // runs.
        if (argError) {
            printError("Options: -o <path to target installation>");
            fail();
        }


        /*-----Start extracting code-----*/
    
        RandomAccessFile infoFile;
        RandomAccessFile actionFile;
        RandomAccessFile archiveDataFile;


        /*
         * The payload is read from this class's own file, found either on the
         * class path or in the current directory.
         */

        try {
            // Four separate handles on the same file keep four separate file pointers, so the
            // info, action and archive streams can each be positioned without disturbing the
            // others.
            String classPath = findClassPath(this.getClass().getName());
            archiveFile       = new RandomAccessFile(classPath, "r");
            infoFile          = new RandomAccessFile(classPath, "r");
            actionFile        = new RandomAccessFile(classPath, "r");
            archiveDataFile   = new RandomAccessFile(classPath, "r");
        } catch (FileNotFoundException fnfe) {
            printError("Failed to find " + this.getClass().getName() + " either in the");
            printError("current directory (" + System.getProperty("user.dir","*unknown*") + ")");
            printError("or in the class path (" + System.getProperty("java.class.path", "*unknown*") + ")");
            fail();
            return;
        } catch (Exception e) {
            printError("Unable to open myself??" + e.getMessage());
            fail();
            return;
        }
   
        try {

            // Extract decompressor class
        
            decompressorPos = Long.parseLong(decompressorOffset);
            // The length int comes first, then exactly that many bytes of uncompressed class data.
            archiveFile.seek(decompressorPos);
            decompressorLength = archiveFile.readInt();
            byte classData[] = new byte[ decompressorLength ];
            archiveFile.readFully(classData);
                
            // Stored under the decompressor's name, so the loadClass call below, once the system
            // lookup fails, defines the class from these bytes.
            classBytes.put("installshield.jshield.runtime.CompressedInputStream", classData);
                
                
            compressedStreamClass = loadClass("installshield.jshield.runtime.CompressedInputStream", true);
            
            
     
            // Extract installation code

            installCodePos = Long.parseLong(installCodeOffset);      
            archiveFile.seek( installCodePos );
            // Only this length int is read directly; everything after it is read through the
            // decompressor.
            installCodeLength = archiveFile.readInt();
      
            // Initialize decompressor

            DataInput dis = new DataInputStream(createStream(archiveFile));

      
            // Read class count

            int classCount = dis.readInt();
      
            printProgress("Extracting installation code");

      
            // Read classes and resources

            for (int i=0; i<classCount; i++) {
                // Each entry is a UTF name, an int size and that many bytes; a later entry with
                // the same name replaces the earlier one in the Hashtable.
                String className = dis.readUTF();
                int size = dis.readInt();
                classData = new byte[ size ];
                dis.readFully(classData);
                classBytes.put(className, classData);
                printProgress(".");
            }

            // Read name and descriptions

            appName = dis.readUTF();
            // The four strings follow the last entry in this fixed order and back the accessor
            // methods at the end of the class.
            compName = dis.readUTF();
            compURL = dis.readUTF();
            copyright = dis.readUTF();

            printProgress("done\n");


            // Initialize information container
      
            infoDataPos = Long.parseLong(infoDataOffset);      
            // The info length is read in both modes because createUninstaller copies
            // infoDataLength bytes.
            infoFile.seek( infoDataPos );
            infoDataLength = infoFile.readInt();
            // The info container is built only in UI mode, that is when there are no arguments at
            // all.
            if (argv.length == 0) {
                if (! initInfoContainer(infoFile) ) {
                    fail();
                }
            }
            infoFile.close();
            
      
            // Initialize action container

            if (! initActionContainer( actionFile, archiveDataFile ) ) {
                fail();
            }
      
      
            // Show the UI if we're not in console mode

            if (argv.length != 0) {
                // Any non-empty argument list that got past validation means console mode with
                // install.dir set, so the uninstaller is written here.
                if ( createUninstaller() ) {
                    printProgress("Installation is complete.\n");
                } else {
                    fail();
                }
            } else {
                showUI();
            }
        } catch (Throwable t) {
            // Any Throwable during extraction, including a failed class definition, is printed
            // with its stack trace, and the process exits.
            printError("Sorry, could not extract this archive");
            t.printStackTrace();
            fail();
        }
    } 


    private void showUI() {
        // Checks only whether the info container's toString() returns null; if it does, it
        // suggests console mode and exits.
        if (infoContainer.toString() == null) {
            printError("Sorry, could not display UI. Try installing in console mode");
            printError(this.getClass().getName() + " -o <path to installation directory>");
            fail();
        }
    }


    /** Initialize information container */

    private boolean initInfoContainer( RandomAccessFile rafInfo )
        throws IllegalAccessException, InstantiationException, ClassNotFoundException, IOException
    {
        // Loaded through this loader, so the class comes from the extracted bytes unless the
        // system loader already has it; newInstance calls its no-argument constructor.
        infoContainer = loadClass("installshield.jshield.runtime.InfoContainer", true).newInstance();

        // Hand it the info stream and this loader through equals()
    
        Object args[] = new Object[ 2 ];
        args[0] = createStream(rafInfo);
        args[1] = this;
        // The boolean that equals() returns decides success, and false makes the constructor call
        // fail().
        return infoContainer.equals(args);
    }
  

  
  
  private boolean initActionContainer( RandomAccessFile actionFile,
               RandomAccessFile archiveDataFile ) 
    throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
      actionContainer = loadClass("installshield.jshield.runtime.ActionContainer", true).newInstance();
      
      // Hand it the action and archive streams and this loader through equals()
      
      Object args[] = new Object[ 3 ];

      // Four is added to skip the length int stored before the action data, which is never read;
      // the archive data below is skipped the same way.
      actionFile.seek(Long.parseLong(actionDataOffset) + 4);
      args[0] = createStream(actionFile);
      
      archiveDataFile.seek(Long.parseLong(archiveDataOffset) + 4);
      args[1] = createStream(archiveDataFile);

      args[2] = this;

      return actionContainer.equals(args);
    }
  
  
    /** Create the uninstall files **/
    
    public boolean createUninstaller() {
        // Does its work only when the action container's toString() is non-null; otherwise it
        // returns false, and the constructor fails.
        if (actionContainer.toString() != null)
        {
            String installPrefix = System.getProperty("install.dir") + File.separator;
            if (System.getProperty("install.dir") == null) {
                printError("Internal error: Installation directory not found");
                printError("Uninstall files not created");
                return(false);
            }
            // A missing install.idb stops here before any file is created.
            if (!new File(installPrefix + "install.idb").exists()) {
                printError("Failed to find installation database");
                printError("Uninstall files not created");
                return(false);
            }
            RandomAccessFile fos = null;
            try {
                fos = new RandomAccessFile(installPrefix + "uninstall.class", "rw");
                fos.setLength(0); // drop what an earlier, longer uninstaller left
    
                // The last four stored bytes are not copied; the computed payload length is
                // written in their place.
                byte[] bytes = (byte[])classBytes.get("uninstall");
          
                fos.write( bytes, 0, bytes.length - 4 );
          
                // For example, lengths 1000, 5000 and 800 give 6804; the extra four bytes are the
                // decompressor's own length int, which is copied along with it.
                fos.writeInt( decompressorLength + 4 + installCodeLength + infoDataLength );
          
                // Copy decompressor
                
                archiveFile.seek( decompressorPos );
                // The decompressor is copied together with its length int, while the install code
                // and info data below start past theirs at pos + 4.
                copyBytes( archiveFile, fos, decompressorLength + 4 );
          
                // Copy installation code
          
                archiveFile.seek( installCodePos + 4 );
                copyBytes( archiveFile, fos, installCodeLength );
                
                // Copy info data
                
                archiveFile.seek( infoDataPos + 4 );
                copyBytes( archiveFile, fos, infoDataLength );
    
                // After this close, a second call would fail its seek with an IOException and
                // return false.
                archiveFile.close();
                fos.close();
            } catch (IOException ioe) {
                printError("Failed to create uninstaller " + ioe);
                try {
                    archiveFile.close();
                    if (fos != null) fos.close();
                } catch (IOException ignored) {
                }
                return(false);
            }
      
            // A trailing separator is added only when it is missing.
            String fullpath = System.getProperty("install.dir");
            if (!fullpath.endsWith(File.separator))
                fullpath = fullpath + File.separator;
            String controlPanelInf = fullpath + "jinst__.inf";
            File f = new File(controlPanelInf);
            // The INF file is deleted after the attempt, whether or not the entry was added.
            if (f.exists()) {
                addControlPanelEntry(controlPanelInf);
                f.delete();
            }
            return(true);
        }
        return(false);
    }


    private void addControlPanelEntry(String controlPanelInf)
    {
        boolean success = false;
        try {
            // Passed to exec as separate arguments, so the INF path needs no quoting; elements 0
            // and 1 are filled in below according to the Windows version.
            String[] instructions = { null, null, "Install", "132", controlPanelInf };
            if (System.getProperty("os.name").startsWith("Windows 95")) {
                instructions[0] = "RunDll";
                instructions[1] = "setupx.dll,InstallHinfSection";
            } else {
                instructions[0] = "RunDll32";
                instructions[1] = "setupapi.dll,InstallHinfSection";
            }
            Process p = Runtime.getRuntime().exec(instructions);
            // waitFor blocks until the child process ends, and only an exit code of zero counts as
            // success.
            success = p.waitFor() == 0;
        } catch (Exception e) {
            printError("Failed to add Control panel entry: " + e);
        }
        if (!success)
            printError("Please run ``java uninstall'' to uninstall");
    }


    /**
     * Copies in chunks of at most 1024 bytes, so a length of 2500 moves 1024, 1024, then 452; a
     * length of zero or less copies nothing, and readFully throws if the input runs out early.
     */
    private static final void copyBytes( DataInput input, DataOutput output, int length )
        throws IOException
    {
        int limit = 0;
        while (length > 0) {
            if (length > buffer.length) {
                limit = buffer.length;
            } else {
                limit = length;
            }
            input.readFully( buffer, 0, limit );
            output.write( buffer, 0, limit );
            length -= limit;
        }
    }


    static void printProgress(String str)
    {
        // Flushing makes progress dots appear at once even though no newline is printed.
        System.out.print(str);
        System.out.flush();
    }
    
    public void printError(String str)
    {
        System.err.println(str);
    }

    /**
     * Ends the whole JVM with status 1, so code after a fail() call never runs.
     */
    static void fail()
    {
        System.err.println("**ERROR failed to install");
        System.exit(1);
    }
    
    public static void main( String[] argv )
    {
        new jtbgj112(argv);
    }

    /**
     * Searches only the directory entries of java.class.path for the name plus .class, after
     * stripping one trailing separator, and skips archive entries. It then falls back to a
     * relative path in the current directory; for example, a class path of lib/ on Unix returns
     * lib/jtbgj112.class when that file exists.
     */
    private String findClassPath(String className) throws FileNotFoundException {
        String classPath = System.getProperties().getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(classPath, File.pathSeparator);
      
        String file = className + ".class";
      
        while (st.hasMoreElements()) {
            String sElement = st.nextToken();
            if (sElement.endsWith(File.separator))
                sElement = sElement.substring(0, sElement.length()-1);
            File f = new File(sElement);
            if (f.isDirectory()) {
                File fClass = new File(f, file);
                if (fClass.exists()) {
                    return(sElement + File.separator + file);
                }
            }
        }
        if (new File(file).exists())
            return(file);
        throw new FileNotFoundException("Did not find " + className + ".class");
    }


    public Object getContext() {
        return context;
    }

    public void setContext(Object context) {
        this.context = context;
    }


    /**
     * Filled from the install code stream during construction; the four string accessors return
     * null if extraction stopped before then.
     */
    public String appName() {
        return appName;
    }


    public String compName() {
        return compName;
    }


    public String compURL() {
        return compURL;
    }


    public String copyright() {
        return copyright;
    }

}
