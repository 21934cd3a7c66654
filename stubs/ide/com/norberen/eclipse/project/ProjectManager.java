package com.norberen.eclipse.project;

/**
 * Stand-in of the IDE plug-in's project manager, which can't be had here. It prints the build
 * states that the tasks report.
 */
public class ProjectManager
{
	public static void getProjectHandle(Object[] handle, String projectName)
	{
		handle[0] = projectName;
	}

	/** The stand-in IDE has no reason of its own to compile beyond the timestamps. */
	public static Boolean needsCompiling(Object[] handles, String path)
	{
		return Boolean.FALSE;
	}

	public static Boolean updateBuildState(Object[] handles, String path, Integer state)
	{
		System.out.println("Build state " + state + ": " + path);
		return Boolean.FALSE;
	}
}
