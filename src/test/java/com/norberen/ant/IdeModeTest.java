package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Scanner;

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
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
			+ File.pathSeparator + new File("target/stubs/ide").getAbsolutePath();
		File testData = TeHeFileUtil.getTestDataDir("ant").getAbsoluteFile();
		File buildFile = new File(testData, "build.xml");
		Process ant = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", classPath, "org.apache.tools.ant.Main", "-logger", Logger.class.getName(),
			"-Dtestout=" + TeHeFileUtil.getTestOutputDir().getAbsolutePath(), "-f", buildFile.getPath(), "ide")
			.redirectErrorStream(true).start();
		String output = new Scanner(ant.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		assertEquals(output, 1, ant.waitFor());

		assertTrue(output, output.contains("-C errformat(2) "));
		assertTrue(output, output.contains("Compilation complete with 1 errors, 0 warnings, 0 notices and an exit code of 8"));
		assertTrue(output, output.contains("Marker " + new File(testData, "src/bad.cbl").getPath() + ":4 severity 2:"));
		assertTrue(output, output.contains("Build state 1: " + new File(testData, "src/bad.cbl").getPath()));
		assertTrue(output, output.contains("Build state 0: " + new File(testData, "src/greet.cbl").getPath()));
		assertTrue(output, output.contains("Build state 2: "));
		assertTrue(output, output.contains("[console 2] BUILD FAILED\nBuild finished with 1 errors, 0 warnings, 0 notices."));
	}
}
