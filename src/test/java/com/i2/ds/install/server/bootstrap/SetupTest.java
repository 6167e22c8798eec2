/*
 * Copies target/media into a temporary folder before each test, then runs setup.jar in a child JVM
 * whose java.io.tmpdir points at a fresh folder. Each test checks the exit code, the console
 * output and the files written under the per-user setup directory. copyMedia and useFreshTmpDir
 * set the shared fields media, tmpDir and sSetupDir, and runSetup stores the child's output in
 * output. read resolves file names against sSetupDir. A test that runs setup a second time calls
 * useFreshTmpDir first, so the second run starts with an empty setup directory.
 */
package com.i2.ds.install.server.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Setup in a child JVM from a copy of target/media, as a user would, with its own java.io.tmpdir.
 */
public class SetupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Path media;
	private Path tmpDir;
	/**
	 * Expected setup directory, ending with a separator so file names can be appended directly;
	 * for example tmpDir /x/tmp and user bob give /x/tmp/bob_Setup/.
	 */
	private String sSetupDir;
	/**
	 * Combined stdout and stderr of the last runSetup, used as the assertion message in the checks
	 * that follow.
	 */
	private String output;

	@Before
	public void copyMedia() throws Exception {
		media = tmp.newFolder("media").toPath();
		useFreshTmpDir("tmp");
		Path src = Paths.get("target", "media");
		// Files.walk yields a directory before its contents, so createDirectories runs before any
		// file inside that directory is copied.
		try (Stream<Path> files = Files.walk(src)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// Maps each source path to the same relative place under media.
				Path dest = media.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(dest);
				else Files.copy(p, dest);
			}
		}
	}

	private void useFreshTmpDir(String sName) throws Exception {
		tmpDir = tmp.newFolder(sName).toPath();
		sSetupDir = tmpDir + File.separator + System.getProperty("user.name") + "_Setup" + File.separator;
	}

	/**
	 * Starts setup.jar with the running JVM's own java binary and media as the working directory,
	 * then asserts that the exit code equals nExpected, printing the output on failure.
	 */
	private void runSetup(int nExpected, String headless, String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		cmd.add("-Djava.io.tmpdir=" + tmpDir);
		cmd.add("-Djava.awt.headless=" + headless);
		cmd.add("-jar");
		cmd.add("setup.jar");
		for (String arg : args) cmd.add(arg);
		Process proc = new ProcessBuilder(cmd).directory(media.toFile()).redirectErrorStream(true).start();
		// Reading all output before waitFor drains the pipe, so a child that writes a lot cannot
		// block on a full buffer and hang the wait.
		output = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(output, nExpected, proc.waitFor());
	}

	private String read(String sName) throws Exception {
		return new String(Files.readAllBytes(Paths.get(sSetupDir + sName)), StandardCharsets.UTF_8);
	}

	@Test
	public void stagesPresentFilesAndRewritesTheRegistry() throws Exception {
		// The Java literal puts two backslashes in the file; the checks below expect setup to
		// write install.media=D:/media and to drop python.path.
		Files.write(media.resolve("files/bootstrap/registry"),
				"python.path=old\ninstall.media=D:\\\\media\n".getBytes(StandardCharsets.UTF_8));
		runSetup(0, "false");
		for (String sName : new String[] {"jython.jar", "registry", "SetupSupport.jar", "installer_JPython.jar"})
			assertTrue(sName, new File(sSetupDir + sName).isFile());
		assertFalse(new File(sSetupDir + "jython_lib.jar").exists());
		String sRegistry = read("registry");
		// The cachedir entry uses forward slashes, so backslashes in sSetupDir are replaced before
		// comparing.
		assertTrue(sRegistry, sRegistry.contains("python.cachedir=" + sSetupDir.replace('\\', '/') + "cachedir\n"));
		assertTrue(sRegistry, sRegistry.contains("install.media=D:/media\n"));
		assertFalse(sRegistry, sRegistry.contains("python.path"));

		useFreshTmpDir("tmp2");
		// Creates the setup directory in advance and gives it to another user, so setup must
		// refuse it, exit with 1 and stage no files.
		Path foreign = Files.createDirectory(Paths.get(sSetupDir));
		try {
			Files.setOwner(foreign, foreign.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName("nobody"));
		} catch (Exception err) {
			// Changing the owner fails without enough privileges, and the assumption then skips
			// the rest of the test instead of failing it.
			Assume.assumeNoException("only root can give the setup directory to another user", err);
		}
		runSetup(1, "false");
		assertTrue(output, output.contains("The setup directory is not owned by the current user: " + foreign));
		assertFalse(new File(sSetupDir + "jython.jar").exists());
	}

	@Test
	public void debugWritesTheSetupLog() throws Exception {
		// Runs headless with the debug argument, and the exit code of 1 matches batch mode.
		runSetup(1, "true", "debug");
		String sLog = read("setup.log");
		assertTrue(sLog, sLog.contains("java.io.tmpdir=" + tmpDir));
		assertTrue(sLog, sLog.contains("Copying the file from files" + File.separator + "bootstrap" + File.separator + "jython.jar"));
		assertTrue(sLog, sLog.contains("Skipping the file from support" + File.separator + "installer_Java.jar"));
		assertTrue(sLog, sLog.contains("python.cachedir="));
		assertTrue(sLog, sLog.contains("install.root:" + sSetupDir));
		assertTrue(sLog, sLog.contains("   file:" + sSetupDir + "installer_JPython.jar"));
		assertTrue(sLog, sLog.contains("i2.files (used in jpython registry in sSetupDir):" + sSetupDir + "jython.jar"));
	}

	@Test
	public void failuresExitWithTheErrorInTheSetupLog() throws Exception {
		Path registry = media.resolve("files/bootstrap/registry");
		Path moved = tmp.getRoot().toPath().resolve("registry");
		// Moving the registry out of the media makes setup fail while reading it, and the log
		// records a FileNotFoundException.
		Files.move(registry, moved);
		runSetup(1, "true");
		assertTrue(read("setup.log").contains("java.io.FileNotFoundException"));

		// Restoring the registry and switching to a fresh tmp dir isolates the next failure; the
		// upper-case DEBUG argument is accepted as well.
		Files.move(moved, registry);
		useFreshTmpDir("tmp2");
		Files.delete(media.resolve("support/SetupSupport.jar"));
		runSetup(1, "true", "DEBUG");
		assertTrue(read("setup.log").contains("An ClassNotFoundException was caught while attempting to load: "
				+ "com.i2.ds.install.server.bootstrap.ServerInstallBootStrap"));

		useFreshTmpDir("tmp3");
		// A jar whose bootstrap class entry holds bytes that are not a class file makes loading
		// fail with ClassFormatError.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(media.resolve("support/SetupSupport.jar")))) {
			zip.putNextEntry(new ZipEntry("com/i2/ds/install/server/bootstrap/ServerInstallBootStrap.class"));
			zip.write("not a class".getBytes(StandardCharsets.UTF_8));
		}
		runSetup(1, "false");
		assertTrue(read("setup.log").contains("java.lang.ClassFormatError"));
	}

	@Test
	public void guiModeStartsTheInstaller() throws Exception {
		runSetup(0, "false");
		// The installer jar, the jython_lib jar and the setup directory must appear in the output
		// together and in this order.
		assertTrue(output, output.contains("'" + sSetupDir + "installer_JPython.jar', '" + sSetupDir + "jython_lib.jar', '" + sSetupDir + "']"));
		assertTrue(output, output.contains("installer stand-in started with jython bootstrap " + sSetupDir));
		assertTrue(output, output.contains("returning from ServerInstallBootStrap in GUI mode with 0"));
	}

	@Test
	public void batchModeExitsWithOne() throws Exception {
		runSetup(1, "true");
		assertTrue(output, output.contains("returning from ServerInstallBootStrap in batch mode with 1"));
	}

	@Test
	public void jpythonRuntimeWhereJythonIsAbsent() throws Exception {
		// Renaming jython.jar to jpython.jar checks that setup uses the jpython runtime and its
		// jpython_lib.jar instead.
		Files.move(media.resolve("files/bootstrap/jython.jar"), media.resolve("files/bootstrap/jpython.jar"));
		runSetup(0, "false");
		assertTrue(new File(sSetupDir + "jpython.jar").isFile());
		assertTrue(output, output.contains("'" + sSetupDir + "jpython_lib.jar'"));
		assertTrue(output, output.contains("installer stand-in started with jpython bootstrap"));
	}
}
