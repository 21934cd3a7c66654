/*
 * Runs targets of the testdata build file in process through BuildRun to check the COBOL compile
 * task. The checks cover compiling and running a program, the GNT and INT outputs, and copybooks
 * found through an environment variable. They also cover the up-to-date skip and its force
 * override, and compile errors. The last test starts ant in a separate JVM with a reduced PATH so
 * that no compiler can be found. Outputs land under the test output directory, which BuildRun
 * hands to the build as the testout property.
 */
package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class TaskCobolTest
{
	/**
	 * Resolves a name under the test output directory, where the build's targets write their
	 * results.
	 */
	private static File out(String name)
	{
		return new File(TeHeFileUtil.getTestOutputDir(), name);
	}

	@Test
	public void compilesLinksAndRunsAProgram()
	{
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("program");
		assertNull(output, build.error);
		// The build target stores the program's printed lines in the program.output property,
		// which is read back from the project after the run.
		assertEquals("Main program calls greet\nHello from the sub-program\nBack in the main program",
			build.project.getProperty("program.output"));
	}

	@Test
	public void compilesToGntAndInt()
	{
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("modules");
		assertNull(output, build.error);
		assertTrue(output, new File(out("modules/gnt"), "hello.gnt").isFile());
		assertTrue(output, new File(out("modules/int"), "hello.int").isFile());
		// An INT-only target must not leave a .gnt beside the .int.
		assertFalse(new File(out("modules/int"), "hello.gnt").exists());
	}

	@Test
	public void findsCopybooksUnderAnEnvironmentVariable()
	{
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("envcopybook");
		assertNull(output, build.error);
		assertTrue(output, new File(out("envcopybook"), "greet.o").isFile());
	}

	@Test
	public void skipsAnUpToDateSourceUnlessForced()
	{
		// Deleting the object first makes the first run compile no matter what earlier runs left
		// behind.
		new File(out("uptodate"), "hello.o").delete();
		assertTrue(new BuildRun("build.xml").run("uptodate").contains("Compiling hello.cbl..."));
		String second = new BuildRun("build.xml").run("uptodate");
		assertTrue(second, second.contains("Skipping hello.cbl"));
		assertFalse(second, second.contains("Compiling"));
		BuildRun forced = new BuildRun("build.xml");
		// A fresh BuildRun is needed because each one configures its own project; the user
		// property is set before run so the target sees it.
		forced.project.setUserProperty("force", "true");
		assertTrue(forced.run("uptodate").contains("Compiling hello.cbl..."));
	}

	@Test
	public void failsOnACompileError()
	{
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("error");
		assertTrue(output, output.contains("bad.cbl:4: error:"));
		assertTrue(build.error instanceof MfAntBuildException);
		// The failure must be the package's own exception type, not just any BuildException.
		assertEquals("Compilation errors have occurred", build.error.getMessage());
	}

	@Test
	public void reportsACompilerMissingFromPath() throws Exception
	{
		// PATH is cut down to system folders so no COBOL environment is found. With -k, ant keeps
		// going after each failed target, so all three failure messages appear in one run.
		String output = BuildRun.runApart("", "/usr/bin:/bin", "-k", "error", "linkfails", "is64bit");
		assertTrue(output, output.contains("Target 'error' failed with message '32-bit COBOL build environment not found'"));
		assertTrue(output, output.contains("Target 'linkfails' failed with message '32-bit COBOL build environment not found'"));
		assertTrue(output, output.contains("Target 'is64bit' failed with message '64-bit COBOL build environment not found'"));
	}
}
