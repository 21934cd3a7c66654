package com.norberen.ant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Builds the Windows cobol.exe command line. When a path still contains a space after shortening,
 * it also marks that a batch script must wrap the command.
 */
public class WinCobolCompileRunner extends AbstractCobolCompileRunner implements ICobolCompileRunner {

	public static final String EXECUTABLE_COBOL_COMPILE = "cobol.exe";

	private	boolean			_is64bitPlatform;
	private	String[]	_paths = new String[2];

	public WinCobolCompileRunner(Task antTask) {
		super(antTask);
		_is64bitPlatform = getInstallInfo(_paths);
	}

	String[] getCommandLine(String[] directives) {
		boolean generateBatFile = isScriptRequired();
		Task antTask = getAntTask();

		String execName = EXECUTABLE_COBOL_COMPILE;
		String errFmtDirective;
		String useWb3;
		ArrayList params = new ArrayList();
		String[] paths = new String[1];
		
		if (is64bit()) {
			// Only a successful install lookup can show the platform is not 64-bit. If the lookup
			// failed, both paths stay null and the compiler is invoked from PATH instead.
			if (!_is64bitPlatform && _paths[0] != null)
				throw new BuildException("The current platform is not 64-bit", getAntTask().getLocation());
			// Attempt to use 64-bit COBOL compiler:
			errFmtDirective = "errformat(2)";
			paths[0] = _paths[1];
			useWb3 = "false";
		}
		else {
			// Attempt to use 32-bit COBOL compiler:
			errFmtDirective = "wb3";
			paths[0] = _paths[0];
			useWb3 = "true";
		}

		// record whether the wb3 directive is in use
		antTask.getProject().setProperty("mf_use_wb3", useWb3);
		
		String fullName = AntUtil.getFullFileName(paths, execName);
		if (is64bit()) {
			// The full name equals the bare executable name when no install directory was known.
			if (execName.compareTo(fullName) == 0)
				// Unable to determine path of directory containing cobol.exe;
				// try invoking compiler on PATH:
				getAntTask().log("Unable to determine COBOL product location. Attempting to invoke " + execName + " on PATH", Project.MSG_WARN);
		}
		execName = fullName;

		// Get target program name (stripping out extension, if any)
		String tgtName = getSrcFile().getName();
		int idx;
		// The index must be above zero, so "prog.cbl" becomes "prog" while a name like ".cbl" is
		// kept whole.
		if ((idx = tgtName.lastIndexOf('.')) > 0)
			tgtName = tgtName.substring(0, idx);

		// check that the output directory exists
		String tgtDir = getTgtDir();
		if (tgtDir == null)
			tgtDir = "./";
		(new File(tgtDir)).mkdirs();

		// this check modifies generateBatFile flag
		if (tgtDir.indexOf(' ') != -1) {
			tgtDir = AntUtil.getShortName(tgtDir);
			// A script is needed only if no short name free of spaces exists.
			generateBatFile |= (tgtDir.indexOf(' ') != -1);
		}
		if (execName.indexOf(' ') != -1) {
			execName = AntUtil.getShortName(execName);
			generateBatFile |= (execName.indexOf(' ') != -1);
		}

		params.add(execName);

		// Always use full path of source file
		fullName = getSrcFile().getAbsolutePath();
		if (fullName.indexOf(' ') != -1) {
			fullName = AntUtil.getShortName(fullName);
			generateBatFile |= (fullName.indexOf(' ') != -1);
		}
		params.add(fullName);

		if (directives != null)
			for (int i=0; i<directives.length; i++)
				params.add(directives[i]);

		if (isDebug())
			params.add("anim");
		else {
			params.add("noanim");
			// check to delete debug info file if not debugging
			addFileForDeletion(new File(tgtDir, tgtName + ".idy"));
		}

		// INT keeps only .int, GNT adds .gnt, and any other type produces .obj. Outputs of
		// the other kinds are queued for deletion.
		switch (getTgtType()) {
			case TARGET_TYPE_INT:
				// The directory is quoted and ends in a backslash, so C:\out gives int"C:\out\".
				params.add("int\"" + tgtDir + "\\\"");
				params.add("nognt");
				addFileForDeletion(new File(tgtDir, tgtName + ".gnt"));
				addFileForDeletion(new File(tgtDir, tgtName + ".obj"));
				break;
			case TARGET_TYPE_GNT:
				params.add("int\"" + tgtDir + "\\\"");
				params.add("gnt\"" + tgtDir + "\\\"");
				addFileForDeletion(new File(tgtDir, tgtName + ".int"));
				addFileForDeletion(new File(tgtDir, tgtName + ".obj"));
				break;
			default:
				// An existing .obj is removed before the compile, so any .obj found afterwards
				// came from this run.
				File delFile = new File(tgtDir, tgtName + ".obj");
				delFile.delete();
				params.add("int\"" + tgtDir + "\\\"");
				params.add("obj\"" + tgtDir + "\\\"");
				addFileForDeletion(new File(tgtDir, tgtName + ".int"));
				addFileForDeletion(new File(tgtDir, tgtName + ".gnt"));
				break;
		}

		// Add the error format directive when running in Eclipse
		if (runningInEclipse()) {
			params.add(errFmtDirective);
		}
		// The separator goes last, after every directive.
		params.add(";");
		
		setScriptRequired(generateBatFile);
		return (String[])params.toArray(new String[params.size()]);
	}

	public String[] getScriptCommandLine(String[] compCommandLine) {
		ArrayList params = new ArrayList();
		File tmpFile = null;

		try {
			// The temp file is removed at JVM exit and also with the runner's other deletable
			// files.
			tmpFile = File.createTempFile("cobol.task.", ".bat", null);
			tmpFile.deleteOnExit();
			addFileForDeletion(tmpFile);
			AntUtil.outputCommandLineToFile(tmpFile, compCommandLine);
		} catch (IOException ioe) {
			throw new BuildException("Unable to create temporary file", getAntTask().getLocation());
		}

		// cmd.exe /C runs the batch file and then exits.
		params.add("cmd.exe");
		params.add("/C");
		params.add(tmpFile.getAbsolutePath());
		
		return (String[])params.toArray(new String[params.size()]);
	}

	/*
	 * This method calls RuntimeSystem.cobcall_int("mfprodinfo", ...) to retrieve
	 * the 32-bit and 64-bit COBOL install directories into paths.
	 * A return value true indicates a 64-bit platform is present.
	 */
	public static boolean getInstallInfo(String[] paths) {
		boolean is64bitPlatform = false;
		// Reflection avoids a compile-time dependency on the COBOL runtime class. Any failure is
		// swallowed, which leaves paths untouched and reports no 64-bit platform.
		try {
			Class runtimeClass = Class.forName("com.norberen.cobol.RuntimeSystem");
			Integer retcode;
			StringBuffer install32 = new StringBuffer(1024);
			StringBuffer install64 = new StringBuffer(1024);

			Method methodCobcall = runtimeClass.getMethod("cobcall_int",
				String.class,
				Object[].class);

			// The two buffers are output arguments that the call fills in.
			Object[] params = {new Integer(0), install32, install64};

			/*
			 * A zero return code for function code 0 indicates 64-bit support.
			 */
			retcode = (Integer)methodCobcall.invoke(null, "mfprodinfo", params);
			if (retcode.intValue() == 0)
				is64bitPlatform = true;

			/*
			 * Retrieve the install directories with function code 1.
			 */
			params[0] = new Integer(1);
			// paths needs at least two slots: index 0 receives the 32-bit directory and index 1
			// the 64-bit one.
			retcode = (Integer)methodCobcall.invoke(null, "mfprodinfo", params);
			if (retcode.intValue() == 0) {
				paths[0] = install32.toString();
				paths[1] = install64.toString();

				AntUtil.unquotePaths(paths);

				// Short names let the directories appear in a command line without quoting.
				for (int i = 0; i < paths.length; i++) {
					if (paths[i] != null && paths[i].indexOf(' ') != -1)
						paths[i] = AntUtil.getShortName(paths[i]);
				}
			}
		} catch (Exception e) {}

		return is64bitPlatform;
	}
}
