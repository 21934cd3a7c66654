package com.norberen.cobol;

/**
 * Stand-in for the COBOL runtime's Java class, which can't be had here. AntUtil.getEnv calls
 * cobgetenv by reflection outside the IDE; this reads the process environment.
 */
public class RuntimeSystem
{
	public static String cobgetenv(String name)
	{
		return System.getenv(name);
	}
}
