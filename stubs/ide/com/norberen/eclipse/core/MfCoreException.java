package com.norberen.eclipse.core;

/**
 * Stand-in of the IDE plug-in's build exception, which can't be had here.
 */
public class MfCoreException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MfCoreException(String message)
	{
		super(message);
	}

	public static Exception createMfBuildException(String message)
	{
		return new MfCoreException(message);
	}
}
