package com.norberen.ant;

import java.io.File;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Builds a cob32 or cob64 command line, locating the executable on PATH.
 */
public class UnixCobolCompileRunner extends AbstractCobolCompileRunner implements ICobolCompileRunner
{
	public static final String EXECUTABLE_COBOL_COMPILE32 = "cob32";
	public static final String EXECUTABLE_COBOL_COMPILE64 = "cob64";
	private String[] _paths;

	public UnixCobolCompileRunner(Task antTask)
	{
		super(antTask);
		// PATH is read once, when the runner is constructed.
		_paths = AntUtil.splitIntoPaths(AntUtil.getEnv("PATH"));
        // Constructing this runner sets mf_use_wb3 to false on the whole project.
        antTask.getProject().setProperty("mf_use_wb3", "false");
	}

	String[] getCommandLine(String[] directives)
	{
		String fullName;
		String execName = is64bit() ? EXECUTABLE_COBOL_COMPILE64 : EXECUTABLE_COBOL_COMPILE32;
		ArrayList params = new ArrayList();

		setVerbose(true);

		// Check whether the executable exists in one of the specified paths; the name comes back
		// unchanged when it does not.
		if (((fullName = AntUtil.getFullFileName(_paths, execName)) == null) || (fullName.compareTo(execName) == 0))
		{
			String bitIsm = is64bit() ? "64-bit" : "32-bit";
			throw new BuildException(bitIsm + " COBOL build environment not found", getAntTask().getLocation());
		}
		else
		{
			execName = fullName;
		}

		String srcName = getSrcFile().getName();
		int extPos;
		
		// Remove the extensions from the file.
		if ((extPos = srcName.lastIndexOf('.')) > 0)
		{
			srcName = srcName.substring(0, extPos);
		}

		// Obtain the output directory.
		String tgtDir;
		if ((tgtDir = getTgtDir()) == null)
		{
			tgtDir = "./";
		}

		// Check whether the output directory exists and create it if it doesn't.
		new File(tgtDir).mkdirs();

		// Build the command line.
		params.add(execName);
		params.add("-c");
		
		if (isDebug())
		{
			params.add("-ag");
			params.add("-C");
			params.add("anim");
		}
		else
		{
			params.add("-C");
			params.add("noanim");

			// Ensure intermediate file is deleted.
			addFileForDeletion(new File(tgtDir, srcName + ".idy"));
		}

		// INT writes int output with nognt, GNT names a gnt file, any other value names an
		// .o file, deleting an existing one first.
		switch (getTgtType())
		{
			default:
			{
				File tgtFile = new File(tgtDir, srcName + ".o"); 
				tgtFile.delete();
				params.add("-x");
				params.add("-C");
				params.add("int(" + tgtDir + "/)");
				params.add("-N");
				params.add("obj(" + tgtFile.getAbsoluteFile() + ")");
				
				// Ensure these intermediate files are deleted.
				addFileForDeletion(new File(tgtDir, srcName + ".int"));
				addFileForDeletion(new File(tgtDir, srcName + ".gnt"));
				break;
			}
			
			case TARGET_TYPE_GNT:
			{
				File tgtFile = new File(tgtDir, srcName + ".gnt");
				params.add("-u");
				params.add("-C");
				params.add("int(" + tgtDir + "/)");
				params.add("-N");
				params.add("gnt(" + tgtFile.getAbsoluteFile() + ")");

				// Ensure these intermediate files are deleted.
				addFileForDeletion(new File(tgtDir, srcName + ".int"));
				addFileForDeletion(new File(tgtDir, srcName + ".obj"));
				break;
			}

			case TARGET_TYPE_INT:
			{
				params.add("-i");
				params.add("-C");
				params.add("int(" + tgtDir + "/)");
				params.add("-C");
				params.add("nognt");

				// Ensure these intermediate files are deleted.
				addFileForDeletion(new File(tgtDir, srcName + ".gnt"));
				addFileForDeletion(new File(tgtDir, srcName + ".obj"));
				break;
			}
		}

		if (directives != null)
		{
			// Each directive becomes its own -C argument, so a value containing spaces stays one
			// argument.
			for(int index = 0; index < directives.length; index++)
			{
				params.add("-C");
				params.add(directives[index]);
			}
		}

		if (runningInEclipse())
		{
			params.add("-C");
			params.add("errformat(2)");
		}

		// The source path always comes last.
		params.add(getSrcFile().getAbsolutePath());
		
		return (String[]) params.toArray(new String[params.size()]);
	}

	public String[] getScriptCommandLine(String[] compCommandLine)
	{
		return compCommandLine;
	}
}
