/*
 * Runs an installer script inside an embedded Python interpreter. startPython adds three entries
 * to sys.path: the installer jar, the library jar chosen by the flag, and the install directory
 * itself. It binds jythonOrjpython and bootstrap as interpreter variables, then executes the
 * installer and reads retStatus back. A status of 1 ends the JVM with exit code 1; any other value
 * is printed and the method returns.
 */
package com.i2.ds.install.server.bootstrap;

import org.python.util.PythonInterpreter;

public class ServerInstallBootStrap {

	protected PythonInterpreter pyinterp;

	protected String script1 = "import sys   \n";
	protected String script2 = "print 'sys.path --->', sys.path   \n";
	/**
	 * The keyword arguments refer to interpreter variables that startPython must bind with set
	 * before this string is executed.
	 */
	protected String script3 = "from install.server.setup import installer   \n" + 
	                           "retStatus = installer.startInstall(jythonOrjpython=jythonOrjpython, bootstrap=bootstrap)   \n";


    public void startPython(String installDirectory, Boolean isJython, String bootstrap) throws Exception {

    	String passedInstallDir,installerString,pythonJar_LibJar;
    	installerString = "";
    	pythonJar_LibJar = "";
    	// the directory is placed inside single-quoted Python literals, so quotes are escaped
    	passedInstallDir = installDirectory.replace('\\', '/').replace("'", "\\'");

    	String jythonOrjpython;

    	// installDirectory is joined to file names with no separator, so it must already end in
    	// one: '/tmp/u_Setup/' gives '/tmp/u_Setup/installer_JPython.jar'.
    	installerString = "sys.path.append('" + passedInstallDir + "installer_JPython.jar')   \n";

    	if (isJython.booleanValue() == true) {
    		jythonOrjpython = "jython";
    		pythonJar_LibJar = "sys.path.append('" + passedInstallDir + "jython_lib.jar')   \n";
    	}
    	else {
    		jythonOrjpython = "jpython";
    		pythonJar_LibJar = "sys.path.append('" + passedInstallDir + "jpython_lib.jar')   \n";
    	}
    	
    	String jythonOrjpythonDir = "sys.path.append('" + passedInstallDir + "')   \n";
    	
		pyinterp = new PythonInterpreter();
	
		pyinterp.exec(script1);

		pyinterp.exec(installerString);

		pyinterp.exec(pythonJar_LibJar);

		pyinterp.exec(jythonOrjpythonDir);

		pyinterp.exec(script2);

			
		pyinterp.set("jythonOrjpython", jythonOrjpython);
				
		pyinterp.set("bootstrap", bootstrap);

		pyinterp.exec(script3);

		// The cast assumes the installer script left an integer in retStatus.
		Integer retValue = (Integer) pyinterp.get("retStatus", Object.class);
		
		if (retValue.intValue() == 1) {
			System.out.println("returning from ServerInstallBootStrap in batch mode with " + retValue);
			System.exit(1);
		}
		else {
			System.out.println("returning from ServerInstallBootStrap in GUI mode with " + retValue);
		}

    }
    
}
