package com.norberen.eclipse.core;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the IDE plug-in's compiler messages, which can't be had here. It reads the
 * "file:line: error|warning|note: text" diagnostics of the stand-in compiler, with or without the
 * "**    " prefix, and prints a line for each marker.
 */
public class CompilerMessage
{
	private static final Pattern DIAGNOSTIC = Pattern.compile("(?:\\*\\*    )?(.+?):(\\d+): (note|warning|error): (.*)");
	private static final List SEVERITIES = Arrays.asList(new String[] { "note", "warning", "error" });

	private final String _line;
	private final int _severity;
	private final String _text;

	private CompilerMessage(String line, int severity, String text)
	{
		_line = line;
		_severity = severity;
		_text = text;
	}

	/** Returns null for any text that is not a diagnostic. */
	public static Object getCompilerMessage(Integer type, String text)
	{
		Matcher m = DIAGNOSTIC.matcher(text);
		if (!m.matches())
		{
			return null;
		}
		return new CompilerMessage(m.group(2), SEVERITIES.indexOf(m.group(3)), m.group(4));
	}

	public static Integer getCompilerMessageSeverity(Object message)
	{
		return new Integer(((CompilerMessage)message)._severity);
	}

	public static void createCompilerMarkers(File source, Object[] messages)
	{
		for (int i = 0; i < messages.length; i++)
		{
			CompilerMessage message = (CompilerMessage)messages[i];
			System.out.println("Marker " + source.getPath() + ":" + message._line + " severity " + message._severity + ": " + message._text);
		}
	}
}
