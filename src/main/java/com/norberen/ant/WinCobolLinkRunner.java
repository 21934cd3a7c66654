/*
 * Builds the argument list for the Windows COBOL link utility. The constructor looks up the 32-bit
 * and 64-bit install directories once, through WinCobolCompileRunner.getInstallInfo, into
 * _paths[0] and _paths[1]. getCommandLine turns the task settings into cbllink flags, an output
 * name and a list of object files, and records whether a batch script is needed.
 * getScriptCommandLine then wraps that argument list in a temporary .bat file run by cmd.exe.
 */
package com.norberen.ant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.Commandline;

public class WinCobolLinkRunner extends AbstractCobolLinkRunner {

	public static final String EXECUTABLE_COBOL_LINK = "cbllink.exe";

	private	boolean			_is64bitPlatform;
	private	String[]	_paths = new String[2];

	public WinCobolLinkRunner(Task antTask) {
		super(antTask);
		_is64bitPlatform = WinCobolCompileRunner.getInstallInfo(_paths);
	}

	/**
	 * Besides returning the arguments, this sets the script-required flag and the linked
	 * executable name, which callers read afterwards.
	 */
	String[] getCommandLine() {
		String linkCommand;
		// A user-supplied link command is returned as one unsplit string, so a script is always
		// required to let the shell parse it.
		if ((linkCommand = getLinkCommand()) != null) {
			setScriptRequired(true);
			return new String[] {linkCommand};
		}

		boolean generateBatFile = false;
		String execName = EXECUTABLE_COBOL_LINK;
		ArrayList params = new ArrayList();
		String[] paths = new String[1];
		StringBuffer tgtName = new StringBuffer();

		if (is64bit()) {
			// The check fails only when the lookup found a 32-bit path but no 64-bit support; if
			// the lookup found nothing at all, linking is still attempted.
			if (!_is64bitPlatform && _paths[0] != null)
				throw new BuildException("The current platform is not 64-bit", getAntTask().getLocation());
			// Attempt to use 64-bit COBOL link utility:
			paths[0] = _paths[1];
		}
		else
			// Attempt to use 32-bit COBOL link utility
			paths[0] = _paths[0];

		// Unlike the other paths, the product directory is not shortened, so any space in it
		// forces a batch script.
		if (paths[0] != null)
			generateBatFile = (paths[0].indexOf(' ') != -1);

		String fullName = AntUtil.getFullFileName(paths, execName);
		if (is64bit()) {
			if (execName.compareTo(fullName) == 0)
				// Unable to determine path of directory containing cbllink.exe;
				// try invoking link utility on PATH:
				getAntTask().log("Unable to determine COBOL product location. Attempting to invoke " + execName + " on PATH", Project.MSG_WARN);
		}
		execName = fullName;
		params.add(execName);
		if (is64bit()) {
			// Use x64 link utility:
			params.add("-Px");
		}

		String fileExt;
		// primary TYPE
		if (getTargetType() == TARGET_TYPE_EXE) {
			// get entrypoint program
			String entry = getEntrypoint();
			if (entry != null && entry.length() > 0) {
				params.add("-M" + entry);
			}
			fileExt = "exe";
		}
		else {
			params.add("-d");
			fileExt = "dll";
		}

		// SUBSYSTEM is gui
		if (isGuiAppType()) {
			params.add("-g");
		}

		// RUNTIMESYSTEM
		if (isSharedRts()) {
			// Shared runtime gives -FM (threaded) or -FS, dynamic gives -Re, and otherwise -BM or
			// -BS is used.
			params.add(isThreadedRts() ? "-FM" : "-FS");
		}
		else if (isDynamicRts()) {
			params.add("-Re");
		}
		else {
			params.add(isThreadedRts() ? "-BM" : "-BS");
		}

		String compDir = getDir().getAbsolutePath();

		// check return path and modify generateBatFile flag if
		// the path has spaces
		if (compDir.indexOf(' ') != -1) {
			compDir = AntUtil.getShortName(compDir);
			generateBatFile |= (compDir.indexOf(' ') != -1);
		}

		tgtName.append(getTarget().getName());
		// Example: target "prog" becomes "prog.exe", while "prog." also becomes "prog.exe" without
		// a doubled dot.
		if (tgtName.charAt(tgtName.length() - 1) != '.')
			tgtName.append('.');
		tgtName.append(fileExt);

		String tgtDir = getTargetDir();
		if (tgtDir == null)
			tgtDir = "./";
		// Made absolute so that the comparison with compDir below compares paths of the same form.
		tgtDir = (new File(tgtDir)).getAbsolutePath();
		(new File(tgtDir)).mkdirs();

		if (tgtDir.indexOf(' ') != -1) {
			tgtDir = AntUtil.getShortName(tgtDir);
			generateBatFile |= (tgtDir.indexOf(' ') != -1);
		}

		if (getOptions() != null)
			params.addAll(Arrays.asList(Commandline.translateCommandline(getOptions())));

		String linkedExecName;
		// Windows paths are case-insensitive. Output into the project directory gives
		// "-Oprog.exe"; any other directory gives its absolute path.
		if (tgtDir.compareToIgnoreCase(compDir) == 0) {
			// -O option is same directory, only the filename
			linkedExecName = tgtName.toString();
			params.add("-O" + linkedExecName);
		}
		else {
			linkedExecName = (new File(tgtDir, tgtName.toString())).getAbsolutePath();
			params.add("-O" + linkedExecName);
		}

		setLinkedExecName(linkedExecName);

		File[] objFiles = getObjFiles();
		if (objFiles != null) {
			for (int i=0; i<objFiles.length; i++) {
				// get short name for objects if it exists
				String shortName = objFiles[i].getAbsolutePath();
				if (shortName.indexOf(' ') != -1) {
					shortName = AntUtil.getShortName(shortName);

					// The object file is replaced only when the short name has no spaces left;
					// otherwise the original is kept and a script becomes necessary.
					if (shortName.indexOf(' ') == -1)
						objFiles[i] = new File(shortName);
					else
						generateBatFile = true;
				}

				// reference the .obj by its file name only when it is
				// in the project directory
				File objFile = objFiles[i];
				// tgtName and tgtDir are reused here as scratch for each object file.
				tgtName.setLength(0);
				tgtName.append(objFile.getName());
				tgtDir = objFile.getParent();
				// A file with no parent is treated as lying in the project directory.
				if (tgtDir == null || tgtDir.compareToIgnoreCase(compDir) == 0) {
					params.add(tgtName.toString());
				}
				else {
					params.add(objFiles[i].getAbsolutePath());
				}
			}
		}

		setScriptRequired(generateBatFile);
		return (String[])params.toArray(new String[params.size()]);
	}

	public String[] getScriptCommandLine(String[] linkCommandLine) {
		ArrayList params = new ArrayList();
		File tmpFile = null;

		try {
			// The batch file is removed both through the runner's deletion list and, as a
			// fallback, when the JVM exits.
			tmpFile = File.createTempFile("cobollink.task.", ".bat", null);
			tmpFile.deleteOnExit();
			addFileForDeletion(tmpFile);
			AntUtil.outputCommandLineToFile(tmpFile, linkCommandLine);
		} catch (IOException ioe) {
			throw new BuildException("Unable to create temporary file",getAntTask().getLocation());
		}

		params.add("cmd.exe");
		params.add("/C");
		params.add(tmpFile.getAbsolutePath());

		return (String[])params.toArray(new String[params.size()]);
	}

}
