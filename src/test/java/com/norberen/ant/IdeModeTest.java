package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * AntUtil decides the IDE mode once per JVM, so this runs ant in a JVM of its own that has the
 * IDE plug-in's stand-in on its class path.
 */
public class IdeModeTest
{
	@Test
	public void reportsMessagesMarkersAndBuildStatesToTheIde() throws Exception
	{
		String output = BuildRun.runApart(new File("target/stubs/ide").getAbsolutePath(), System.getenv("PATH"),
			"-logger", Logger.class.getName(), "ide");
		File src = new File(TeHeFileUtil.getTestDataDir("ant").getAbsoluteFile(), "src");

		assertTrue(output, output.contains("-C errformat(2) "));
		assertTrue(output, output.contains("Compilation complete with 1 errors, 0 warnings, 0 notices and an exit code of 8"));
		assertTrue(output, output.contains("Marker " + new File(src, "bad.cbl").getPath() + ":4 severity 2:"));
		assertTrue(output, output.contains("Build state 1: " + new File(src, "bad.cbl").getPath()));
		assertTrue(output, output.contains("Build state 0: " + new File(src, "greet.cbl").getPath()));
		assertTrue(output, output.contains("Build state 2: "));
		assertTrue(output, output.contains("[console 2] BUILD FAILED\nBuild finished with 1 errors, 0 warnings, 0 notices."));
	}
}
