package com.norberen.ant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Scanner;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a target of a build file under testdata/ as ant does, keeping what the logger and the
 * runners (on System.out) print.
 */
class BuildRun
{
	final Project project = new Project();
	final ByteArrayOutputStream output = new ByteArrayOutputStream();
	BuildException error;

	BuildRun(String buildFile, BuildLogger logger)
	{
		PrintStream out = new PrintStream(output, true);
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.addBuildListener(logger);
		project.setUserProperty("testout", TeHeFileUtil.getTestOutputDir().getAbsoluteFile().toPath().normalize().toString());
		project.init();
		// Surefire's basedir system property would otherwise stand for the build file's folder.
		File testData = TeHeFileUtil.getTestDataDir("ant").getAbsoluteFile();
		project.setUserProperty("basedir", testData.getPath());
		ProjectHelper.configureProject(project, new File(testData, buildFile));
	}

	BuildRun(String buildFile)
	{
		this(buildFile, new DefaultLogger());
	}

	/** Runs the target and returns all that was printed; a build failure is kept in error. */
	String run(String target)
	{
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(output, true));
		try
		{
			project.executeTarget(target);
		}
		catch (BuildException e)
		{
			error = e;
		}
		finally
		{
			System.setOut(stdout);
		}
		project.fireBuildFinished(error);
		return output.toString();
	}

	/**
	 * Runs ant in a JVM of its own, with the given class path added and the given PATH, on the
	 * build file under testdata/, and returns all that it printed.
	 */
	static String runApart(String addedClassPath, String path, String... args) throws Exception
	{
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
			+ File.pathSeparator + addedClassPath;
		ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-cp", classPath, "org.apache.tools.ant.Main",
			"-Dtestout=" + TeHeFileUtil.getTestOutputDir().getAbsolutePath(),
			"-f", new File(TeHeFileUtil.getTestDataDir("ant"), "build.xml").getPath());
		builder.command().addAll(java.util.Arrays.asList(args));
		builder.environment().put("PATH", path);
		Process ant = builder.redirectErrorStream(true).start();
		String output = new Scanner(ant.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		ant.waitFor();
		return output;
	}
}
