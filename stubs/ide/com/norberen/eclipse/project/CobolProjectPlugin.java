package com.norberen.eclipse.project;

/**
 * Stand-in of the IDE plug-in, which can't be had here. Its presence on the class path puts
 * AntUtil in IDE mode; getEnv reads the process environment.
 */
public class CobolProjectPlugin
{
	public static String getEnv(String name)
	{
		return System.getenv(name);
	}
}
