package com.norberen.eclipse.core;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * Stand-in of the IDE plug-in's core, which can't be had here. Its console writes each line,
 * tagged with its type (0 plain, 1 warning, 2 error), straight to the process's standard output,
 * since Ant takes System.out into its own log.
 */
public class CorePlugin
{
	private static final CorePlugin g_plugin = new CorePlugin();
	private final PrintStream _console = new PrintStream(new FileOutputStream(FileDescriptor.out), true);

	public static CorePlugin getPlugin()
	{
		return g_plugin;
	}

	public void consolePrintln(String message, Integer type)
	{
		_console.println("[console " + type + "] " + message);
	}
}
