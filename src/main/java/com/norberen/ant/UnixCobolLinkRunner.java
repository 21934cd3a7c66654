package com.norberen.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;

public class UnixCobolLinkRunner extends AbstractCobolLinkRunner
{
	private String[] _paths;

	public UnixCobolLinkRunner(Task antTask)
	{
		super(antTask);
		_paths = AntUtil.splitIntoPaths(AntUtil.getEnv("PATH"));
	}

	private void addUndefinedSymsOpt(StringBuffer sb)
	{
		if (isErrorUndefinedSyms())
		{
			sb.append(',');
			sb.append('U');
		}
	}

	/**
	 * Appends ",CC", e.g. "-x" becomes "-x,CC".
	 */
	private void addIncludeCppOpt(StringBuffer sb)
	{
		if (isIncludeCpp())
		{
			sb.append(',');
			sb.append('C');
			sb.append('C');
		}
	}
	
	String[] getCommandLine()
	{
		String linkCommand;
		
		// A configured link command replaces the whole generated line and is returned as a single
		// element.
		if ((linkCommand = getLinkCommand()) != null)
		{
			return new String[] { linkCommand };
		}

		String execName = is64bit() ? "cob64" : "cob32";
		ArrayList params = new ArrayList();
		StringBuffer sb = new StringBuffer();
		StringBuffer tgtName = new StringBuffer();
		String ext;

		// Check whether the executable exists in one of the specified paths; the name comes back
		// unchanged when it does not.
		String fullName = AntUtil.getFullFileName(_paths, execName);
		if ((fullName == null) || (fullName.compareTo(execName) == 0))
		{
			String bitIsm = is64bit() ? "64-bit" : "32-bit";
			throw new BuildException(bitIsm + " COBOL build environment not found", getAntTask().getLocation());
		}

		// Build the command line.
		params.add(execName);
		sb.setLength(0);

		// SO, SHLIB and SELF_CONTAINED_SO produce a .so target and any other value an executable with no extension;
		// flags merge into one argument such as "-z,U,CC".
		switch (getTargetType())
		{
			case TARGET_TYPE_SO:
			{
				sb.append('-');
				sb.append('z');
				addUndefinedSymsOpt(sb);
				addIncludeCppOpt(sb);
				ext = "so";
				break;
			}
			
			case TARGET_TYPE_SHLIB:
			{
				sb.append('-');
				sb.append('Z');
				ext = "so";
				break;
			}

			case TARGET_TYPE_SELF_CONTAINED_SO:
			{
				sb.append('-');
				sb.append('Z');
				addIncludeCppOpt(sb);
				ext = "so";
				break;
			}

			default:
			{
				sb.append('-');
				sb.append('x');
				addIncludeCppOpt(sb);
				
				String entryPoint;
				if (((entryPoint = getEntrypoint()) != null) && (entryPoint.length() > 0))
				{
					params.add("-e");
					params.add(entryPoint);
				}

				ext = "";
				break;
			}
		}

		params.add(sb.toString());
		
		if (isThreadedRts())
		{
			params.add("-t");
		}

		if (getOptions() != null)
		{
			params.addAll(Arrays.asList(Commandline.translateCommandline(getOptions())));
		}

		String dir = getDir().getAbsolutePath();
		tgtName.append(getTarget().getName());

		if (ext.length() > 0)
		{
			// Avoids a double dot: "lib." and "lib" both become "lib.so".
			if (tgtName.charAt(tgtName.length() - 1) != '.')
			{
				tgtName.append('.');
			}
			
			tgtName.append(ext);
		}

		String tgtDir;
		if ((tgtDir = getTargetDir()) == null)
		{
			tgtDir = "./";
		}

		tgtDir = new File(tgtDir).getAbsolutePath();

		// Check whether the output directory exists and create it if it doesn't.
		new File(tgtDir).mkdirs();

		String linkedExecName; 
		// When the target directory equals dir, -o gets the bare name, which is joined to -o in
		// one argument.
		if (tgtDir.compareTo(dir) == 0)
		{
			linkedExecName = tgtName.toString();
			params.add("-o" + linkedExecName);
		}
		else
		{
			linkedExecName = new File(tgtDir, tgtName.toString()).getAbsolutePath();
			params.add("-o" + linkedExecName);
		}

		setLinkedExecName(linkedExecName);

		File[] objFiles;
		if ((objFiles = getObjFiles()) != null)
		{
			for(int i = 0; i < objFiles.length; i++)
			{
				tgtName.setLength(0);
				tgtName.append(objFiles[i].getName());
				tgtDir = objFiles[i].getParent();
	
				// Object files with no parent or located in dir are passed by name alone, others
				// by absolute path.
				if ((tgtDir == null) || (tgtDir.compareTo(dir) == 0))
				{
					params.add(tgtName.toString());
				}
				else
				{
					params.add(objFiles[i].getAbsolutePath());
				}
			}
		}
		
		return (String[]) params.toArray(new String[params.size()]);
	}

	public String[] getScriptCommandLine(String[] linkCommandLine)
	{
		return linkCommandLine;
	}
}
