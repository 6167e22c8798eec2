/*
 * Bootstraps a server installation from the working directory. main builds a per-user directory
 * under the JVM temp dir, creates it when absent, exits unless the current user owns it, and
 * copies into it each bundled file that exists. It then rewrites the copied registry properties
 * and chooses Jython or JPython by whether the source jython.jar exists. startInstall loads
 * ServerInstallBootStrap through a URLClassLoader over the copied jars and calls startPython by
 * reflection. Static fields carry the directory, the mode and the debug state between these steps,
 * and failures reach exceptionHandler, which exits with status 1.
 */
package com.i2.ds.install.server.bootstrap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.Enumeration;
import java.util.Properties;

public class Setup {
	private static final String 		sServerVerFile  			= "component_version.properties";

	private static final String 		sInstallerClassName 		= "com.i2.ds.install.server.bootstrap.ServerInstallBootStrap";
	private static final String 		sUserNameProp   			= "user.name";
	private static final String 		sUserHomeProp   			= "user.home";
	private static final String 		sTmpDirProp     			= "java.io.tmpdir";
    private static final String 		sSeparatorProp				= "file.separator";
	private static final String 		s_Setup         			= "_Setup";
	private static final String 		sBootStrap         			= "bootstrap";


	private static String      			sUserName    				= "";
	private static String      			sUserHome    				= "";
	private static String      			sTmpDir      				= "";
	private static String      			sSetupDir   				= "";
	private static String      			separator	   				= ""; 

	private static boolean   			bIsJython 					= true;    
	
	/**
	 * Pairs of source path, relative to the working directory, and file name inside the setup
	 * directory; sources that do not exist are skipped. Entry 0 must stay jython.jar, since main
	 * reads it to choose the Python mode.
	 */
	private static String[][] 			sPythonFiles              = new String [][] 
																	{	{"files/bootstrap/jython.jar",		"jython.jar"},
																		{"files/bootstrap/jython_lib.jar", 	"jython_lib.jar"},
																		{"files/bootstrap/jpython.jar", 	"jpython.jar"},
																		{"files/bootstrap/jpython_lib.jar", "jpython_lib.jar"},	
																		{"files/bootstrap/registry", 		"registry"},
																		{"support/SetupSupport.jar", 		"SetupSupport.jar"},
																		{"support/installer_JPython.jar", 	"installer_JPython.jar"},
																	    {"support/installer_Java.jar", 		"installer_Java.jar"},
																		{"support/i2FrogPlaf.jar", 			"i2FrogPlaf.jar"},
																		{"support/corejar_bom$py.class", 	"corejar_bom$py.class"}
																	};
	
	/**
	 * Turned on only when the single command-line argument is DEBUG in any letter case, and turned
	 * off again if the log file cannot be created.
	 */
	static boolean   					bDebug 						= false; 
    static String    					sDebugArg   				= ""; 
   	private static final String			sDebugFile					= "setup.log";
	/**
	 * Set by createDebugLog, which also routes System.out and System.err into it, so debug output
	 * lands in setup.log.
	 */
	static PrintStream   				debugStream        			= null;
	static PrintWriter	 				debugLog           			= null;
	private static final String 		sSetupDirFailure			= "Unable to create the directory: ";
	private static final String 		sDebugLogFailure			= "Unable to create the debug log file: ";
	private static final String 		sSetupDirOwner				= "The setup directory is not owned by the current user: ";
	
	/**
	 * Set by printErrorMsg so exceptionHandler adds the generic fatal message only when no
	 * specific one was recorded.
	 */
	private static boolean 				bExceptionMsg   			= false;  
    private static final String   		sNoPropFile       		   	= "An error was detected while attempting to read the python registry from the directory: "; 
    private static final String    		sCopyError      	        = "An error was detected while attempting to copy: "; 
    private static final String   		sPropertyError              = "An error was detected while attempting create/modify the property file: "; 
    private static final String    		sClassNotFoundError 	    = "An ClassNotFoundException was caught while attempting to load: "; 
    private static final String    		sInstantiationError 	    = "An InstantionException was caught while attempting to create: "; 
    private static final String    		sIllegalAccessError 		= "An IllegalAccessException was caught while attempting to load: ";
    private static final String 		sNoSuchMethodError			= "Error: Unable to start loader... Most likely, the bootstrap implementation's JAR file is either corrupted or obsolete";
    private static final String 		sErrorMsg					= "A fatal error was detected while attempting to start the installation";
    private static final String 		sNoDefError					= "Error: Unable to start the loader... Most likely, the bootstrap implementation's JAR file is either corrupted or missing";
    private static final String 		sGeneralException			= "A fatal exception was detected while processing: ";

    /**
    *  The main program for the Setup class
    *
    *@param  argv  The command line arguments
    */
	public static void main(String argv[]) {
		separator = System.getProperty(sSeparatorProp);
		// Exactly one argument is read; with none, or with two or more, debug stays off.
		if (argv.length == 1) sDebugArg = argv[0];
		if (sDebugArg.toUpperCase().equals("DEBUG")) bDebug  = true;
		sUserName = System.getProperty(sUserNameProp);
		sUserHome = System.getProperty(sUserHomeProp);
		sTmpDir   = System.getProperty(sTmpDirProp);
		
		//*********************************************************
		// Verify that the temporary directory ends with a separator
		//*********************************************************
		if (!sTmpDir.endsWith(separator)) {
			sTmpDir = sTmpDir + separator;
		}	
		
		//*********************************************************
		// Set up the setup directory and verify that it exists
		//*********************************************************
		sSetupDir = sTmpDir + sUserName + s_Setup;
		File fSetupDir = new File(sSetupDir);

		if(!(fSetupDir.exists() && fSetupDir.isDirectory())) {
			try {
				// mkdirs also creates missing parents; a false result means the directory could
				// not be made and setup stops.
				if (!fSetupDir.mkdirs()) {
					System.out.println(sSetupDirFailure + sSetupDir);
					System.exit(1);
				}
			} catch(Exception err) {
				System.out.println(sSetupDirFailure + sSetupDir);
				err.printStackTrace();
				System.exit(1);
			}
		}

		//*********************************************************
		// Verify that the setup directory belongs to the current user
		//*********************************************************
		try {
			// The owner of the directory entry itself, without following a symbolic link, is
			// compared with the principal looked up from the user.name value; a mismatch or any
			// failure in the lookup ends the run.
			if (!Files.getOwner(fSetupDir.toPath(), LinkOption.NOFOLLOW_LINKS).equals(
					fSetupDir.toPath().getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(sUserName))) {
				System.out.println(sSetupDirOwner + sSetupDir);
				System.exit(1);
			}
		} catch(Exception err) {
			System.out.println(sSetupDirOwner + sSetupDir);
			err.printStackTrace();
			System.exit(1);
		}
		
		//*********************************************************
		// Verify that the sSetupDir directory ends with a separator
		//*********************************************************
		if (!sSetupDir.endsWith(separator)) {
			sSetupDir = sSetupDir + separator;
		}	
		
		//*****************************************
		// Open a PrintStream mapped to a log file
		//*****************************************
		if (bDebug && createDebugLog()) {
			printMsg("System Properties:");
			printMsg("==================");
			Enumeration e = System.getProperties().propertyNames();

			while (e.hasMoreElements()) {
				String s = (String) e.nextElement();
				printMsg(s + "=" + System.getProperty(s,""));
			}
		} 
	
		try {
			int nCnt = sPythonFiles.length;
			printMsg("\nAbout to copy files to the directory so that the Server Installation can be started from there: " + sSetupDir);
			printMsg("=========================================================================================");
			for (int i = 0; i < nCnt; i++) {
				// Sources resolve against the current working directory, and an existing
				// destination is overwritten.
				File fSrc = new File(sPythonFiles[i][0]);
				File fDest = new File(sSetupDir + sPythonFiles[i][1]);
				
				if (fSrc.exists() && fSrc.isFile()) {
					printMsg("Copying the file from " + fSrc + " to " + fDest);
					downloadFile(fSrc, fDest);
				}
				else {
					printMsg("Skipping the file from " + fSrc + " to " + fDest);
				}			
			}
			
			Properties props = new Properties();
			String sRegistry = sSetupDir + "registry";
			FileInputStream in;

			// The registry must have been copied by the loop above; if it cannot be read, the
			// error is flagged and rethrown to the outer handler.
			try {
				in = new FileInputStream(sRegistry);
				props.load(in);
				in.close();
			} 
			catch(Exception err) {
				printErrorMsg(sNoPropFile);   
				throw err;			
			}

			String sPathValue = "";
			// The mode follows the source jar in files/bootstrap, not the copy, and the two path
			// entries are joined with a semicolon on every platform.
			File fJythonFile = new File(sPythonFiles[0][0]);

			if (fJythonFile.exists() && fJythonFile.isFile()) {
				bIsJython = true;
				sPathValue = sSetupDir + "jython_lib.jar;" + sSetupDir + "jython.jar";    
			}
			else {
				bIsJython = false;
				sPathValue = sSetupDir + "jpython_lib.jar;" + sSetupDir + "jpython.jar"; 				
			}

			props.setProperty("python.path", sPathValue); 
			props.setProperty("python.cachedir", sSetupDir+"cachedir"); 
			BufferedWriter outputBuffer; 

			try {
				// FileWriter truncates the registry, so the file ends up holding only what the
				// loop below writes.
				outputBuffer = new BufferedWriter(new FileWriter(sRegistry));
				
				printMsg("\nModified jpython registry in sSetupDir:");
				printMsg("=====================================");
				Enumeration e = props.propertyNames();
	
				while (e.hasMoreElements()) {
					String sName  = (String) e.nextElement();
					String sValue = sName + "=" + props.getProperty(sName);
					if (!sName.equals("python.path")){
						outputBuffer.write(sValue.replace('\\', '/') + "\n"); 
						printMsg(sValue);			
					}
				}
	
				outputBuffer.flush();
				outputBuffer.close();
			}
			catch (IOException err) {
				printErrorMsg(sPropertyError + sRegistry);
				throw err;
			}
			
			printMsg("\n\n+++++++ Starting the installation ++++++++\n\n");
		    // startInstall may not return, because startPython exits the JVM with status 1 when
		    // the installer reports batch mode.
		    startInstall();
			printMsg("\n\n+++++++ Finished the installation ++++++++\n\n");
		
		} 
		catch(Exception err) {
			exceptionHandler(err);
		} 
		catch(Throwable t) {
			// Errors such as NoClassDefFoundError rethrown by startInstall are not Exceptions, so
			// this second clause catches them.
			exceptionHandler(t);
		} 
	}
	
	private static void printMsg(String s) {
		// Prints only in debug mode, where System.out has been redirected to setup.log.
		if (bDebug) System.out.println(s);
	} 
	
	/**
	 * Marks that a specific error message was recorded, even when debug is off and nothing is
	 * printed.
	 */
	private static void printErrorMsg(String s) {
		printMsg(s);
		bExceptionMsg = true; 
	} 
	
	/**
	 * Outside debug mode the log is created here, redirecting System.err so the stack trace
	 * reaches setup.log. The generic message prints only if debug is on and no specific message
	 * came first.
	 */
	private static void exceptionHandler(Exception err) {
		if (!bDebug) createDebugLog();
		if (!bExceptionMsg) printErrorMsg(sErrorMsg);           
		err.printStackTrace();
		System.exit(1);
	}

	/**
	 * Same handling as the Exception overload, for Errors and other Throwables.
	 */
	private static void exceptionHandler(Throwable t) {
		if (!bDebug) createDebugLog();
		if (!bExceptionMsg) printErrorMsg(sErrorMsg);           
		t.printStackTrace();
		System.exit(1);
	}
	
	/**
	 * Each call truncates setup.log and relies on sSetupDir already ending with a separator; on
	 * failure the message goes to the current System.out and debug mode is switched off.
	 */
	private static boolean createDebugLog() {
		try {
			File file = new File(sSetupDir + sDebugFile);
			FileOutputStream out = new FileOutputStream(file); 
			debugStream = new PrintStream(out);
			debugLog = new PrintWriter(debugStream, true);
			System.setErr(debugStream);
			System.setOut(debugStream);
			return true;
		} catch (Exception err) {
			System.out.println(sDebugLogFailure + sSetupDir + sDebugFile);
			err.printStackTrace();
			bDebug = false;
			return false;
		}
	}			

	/**
	 * Lists the loader's URLs in debug output, stopping at the first null entry.
	 */
	private static void displayURLlist(URLClassLoader urlCL) {
		URL[] urlList = urlCL.getURLs();
		printMsg("The URL list contains the following URL objects:");
		int nCnt = urlList.length;
		
		for (int i = 0; i < nCnt; i++) {
			if (urlList[i] == null) return;	
			String sURL = urlList[i].toString();
			printMsg("   " + sURL);	
		}
	}

	/**
	 * Publishes the loader's file list in the i2.files system property; a null entry makes it
	 * return before the property is set.
	 */
	private static void setVirtualPath(URLClassLoader urlCL) {
		String sPathSeparator = System.getProperty("path.separator");
		String sFileList = "";
		URL[] urlList = urlCL.getURLs();
		int nCnt      = urlList.length;
		
		// strip the leading "file:" from each URL
		for (int i = 0; i < nCnt; i++) {
			if (urlList[i] == null) return;	
			// For example file:/tmp/u_Setup/jython.jar becomes /tmp/u_Setup/jython.jar; each entry
			// is followed by path.separator, so the list ends with one.
			sFileList = sFileList + urlList[i].toString().substring(5) + sPathSeparator;	
		}
					
		System.setProperty("i2.files", sFileList);
		printMsg("i2.files (used in jpython registry in sSetupDir):" + sFileList);
	}

	/**
	 * The two URL lists below hold the same files in the same order, differing only in the
	 * interpreter jar first and the library jar last.
	 */
	private static void startInstall() throws Exception {

		// Build URL list for jython loader
		URL jythonURL[] = new URL[] {
			new URL("file:" + sSetupDir + "jython.jar"),
			new URL("file:" + sSetupDir + "SetupSupport.jar"),
			new URL("file:" + sSetupDir + "installer_Java.jar"),	
			new URL("file:" + sSetupDir + "installer_JPython.jar"),
			new URL("file:" + sSetupDir + "i2FrogPlaf.jar"),
			new URL("file:" + sSetupDir + "jython_lib.jar")
		};
		
		// Build URL list for jpython loader
		URL jPythonURL[] = new URL[] {
			new URL("file:" + sSetupDir + "jpython.jar"),
			new URL("file:" + sSetupDir + "SetupSupport.jar"),
			new URL("file:" + sSetupDir + "installer_Java.jar"),	
			new URL("file:" + sSetupDir + "installer_JPython.jar"),
			new URL("file:" + sSetupDir + "i2FrogPlaf.jar"),
			new URL("file:" + sSetupDir + "jpython_lib.jar")
		};		

		// install.root is set before the loader is built, so code run through the loader can read
		// it.
		System.setProperty("install.root", sSetupDir);		
		printMsg("install.root:" + System.getProperty("install.root", null));		
		URLClassLoader urlCL = null;
		
		//  Create the URL Class Loader	
		if(bIsJython)
		    urlCL = new URLClassLoader(jythonURL);
		else
		    urlCL = new URLClassLoader(jPythonURL);
		// Both helpers only read the loader's URLs; the loader's parent is the system class
		// loader, since no parent is passed.
		displayURLlist(urlCL);
		setVirtualPath(urlCL);

		// use reflection to start the installer through the new class loader
		try {
			// These types must match startPython(String, Boolean, String) exactly for
			// getDeclaredMethod to find it; bIsJython is boxed to Boolean in objParams.
			Class[]  fpTypes = {String.class, Boolean.class, String.class};

			Object[] objParams = {sSetupDir, bIsJython, sBootStrap};
			// Resolved through urlCL, whose URLs are the copied jars; newInstance below needs a
			// public no-argument constructor.
			Class classType = Class.forName(sInstallerClassName,true,urlCL);
			// Exceptions thrown inside startPython arrive wrapped in InvocationTargetException and
			// fall to the general Exception clause.
			classType.getDeclaredMethod("startPython", fpTypes).invoke(classType.newInstance(), objParams);
			printMsg("returning from startInstall");
		}
		catch(ClassNotFoundException err) {
			printErrorMsg(sClassNotFoundError + sInstallerClassName);   
			throw err;
		}		
		catch(InstantiationException err) {
			printErrorMsg(sInstantiationError + sInstallerClassName);   
			throw err;
		}		
		catch(IllegalAccessException err) {
			printErrorMsg(sIllegalAccessError + sInstallerClassName);   
			throw err;
		}		
		catch(Exception err) {
			printErrorMsg(sGeneralException + sInstallerClassName);   
			throw err;
		}
		catch(NoClassDefFoundError err) {
			// Errors are not Exceptions, so these two clauses still receive linkage failures
			// raised while loading or invoking the installer.
			printErrorMsg(sNoDefError);   
			throw err;
		}
		catch(NoSuchMethodError err) {
			printErrorMsg(sNoSuchMethodError);   
			throw err;
		}
	}		

	/**
	 * Copies fSrc byte for byte over fDest, creating or truncating it.
	 */
	private static void downloadFile(File fSrc, File fDest) throws IOException {
		FileInputStream   in  = null;
		FileOutputStream  out = null;
				
		try {
			in  = new FileInputStream(fSrc);
			out = new FileOutputStream(fDest);

			BufferedOutputStream BOut = new BufferedOutputStream(out);
			BufferedInputStream  BIn  = new BufferedInputStream(in);
			
			byte[] buffer = new byte[8000];
			int count;
			
			// Reads at most 7999 bytes per pass into the 8000-byte buffer and writes exactly the
			// count read, until end of file returns -1.
			while ((count = BIn.read(buffer,0,7999)) != -1)
				BOut.write(buffer,0,count);
			
			BOut.flush();
			BOut.close();
		} 
		catch(IOException err) {
			printErrorMsg(sCopyError + fSrc);   
			throw err;
		}
		finally {
			// Closing the raw streams here also releases them when the copy fails part way.
			if (in != null) in.close();
			if (out != null) {
				out.flush();
				out.close();
			}
		}			
	}

}
