# Stand-in for the server installer (install.server.setup.installer of installer_JPython.jar),
# a whole program that is not rebuilt here: it only says what it was started with.
from java.lang import System
from java.awt import GraphicsEnvironment

def startInstall(jythonOrjpython, bootstrap):
	print 'installer stand-in started with', jythonOrjpython, bootstrap, System.getProperty('install.root')
	if GraphicsEnvironment.isHeadless():
		return 1
	return 0
