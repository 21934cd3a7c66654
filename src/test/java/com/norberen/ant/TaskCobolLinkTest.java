/*
 * Runs targets of the testdata build file through BuildRun to check the COBOL link task. With the
 * package's Logger, the checks are the error counts and summary lines. With Ant's default logger,
 * the check is the BuildException message. A third check covers the exact linker command lines and
 * where the shared library is written.
 */
package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class TaskCobolLinkTest
{
	@Test
	public void loggerCountsLinkErrors()
	{
		// The package's Logger is passed instead of DefaultLogger so its "Link complete" and
		// error-count summary lines reach the output.
		BuildRun build = new BuildRun("build.xml", new Logger());
		String output = build.run("nodestfile");
		assertNotNull(build.error);
		assertTrue(output, output.contains("No target name specified\nLink complete with errors\n"));
		assertTrue(output, output.contains("BUILD FAILED\nBuild finished with 1 errors, 0 warnings, 0 notices."));

		build = new BuildRun("build.xml", new Logger());
		output = build.run("linkfails");
		assertNotNull(build.error);
		assertTrue(output, output.contains("Link complete with errors\n"));
		assertTrue(output, output.contains("Build finished with 1 errors, 0 warnings, 0 notices."));
	}

	@Test
	public void failedLinkFailsTheBuildWithoutTheLogger()
	{
		// Under the default logger only build.error carries the failure, so its message is what is
		// checked.
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("linkfails");
		assertNotNull(output, build.error);
		assertEquals("Link errors have occurred", build.error.getMessage());
	}

	@Test
	public void optionsReachTheLinkerAndTheShlibLineHasNoEmptyArgument()
	{
		BuildRun build = new BuildRun("build.xml");
		String output = build.run("options");
		assertNull(output, build.error);
		// The runner prints each linker command line; the second shows no empty argument between
		// -Z and -o.
		assertTrue(output, output.contains("cob32 -x -g -O -ohello hello.o"));
		assertTrue(output, output.contains("cob32 -Z -olibhello.so hello.o"));
		// its destdir is relative to the base directory, not to where ant runs
		assertTrue(output, new File(TeHeFileUtil.getTestOutputDir(), "options/libhello.so").isFile());
	}
}
