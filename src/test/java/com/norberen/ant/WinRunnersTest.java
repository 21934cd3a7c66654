/*
 * Builds the Windows compile and link runners' command lines without running them. The checks
 * cover argument order, the output directives chosen by target type and debug, the link flags
 * chosen by target type, runtime and options, and the batch file the runners wrap a command in.
 * Each runner gets a task with its own initialised Project, since the compile runner records
 * mf_use_wb3 in that project.
 */
package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.junit.Test;

/** The Windows runners' command lines, built as the tasks set the runners up. */
public class WinRunnersTest
{
	/**
	 * An absolute path, so the expected output directives match what the runner writes.
	 */
	private static final String DIR = new File(TeHeFileUtil.getTestOutputDir(), "win").getAbsolutePath();

	private static Task task(Task task)
	{
		Project project = new Project();
		project.init();
		task.setProject(project);
		return task;
	}

	/**
	 * reset clears the previous call's settings, so one runner can be reused for each case. Only
	 * one directive is passed, and it is expected right after the source file.
	 */
	private static List compileLine(WinCobolCompileRunner runner, int targetType, boolean debug, boolean is64bit)
	{
		runner.reset();
		runner.setSrcFile(new File("prog.cbl"));
		runner.setTargetDir(DIR);
		runner.setTargetType(targetType);
		runner.setDebug(debug);
		runner.setIs64bit(is64bit);
		return Arrays.asList(runner.getCommandLine(new String[] { "SOURCEFORMAT(FREE)" }));
	}

	@Test
	public void compileLineNamesTheOutputByTargetType()
	{
		Task task = task(new TaskCobol());
		WinCobolCompileRunner runner = new WinCobolCompileRunner(task);
		String src = new File("prog.cbl").getAbsolutePath();
		// The directory is quoted and keeps a trailing backslash inside the quotes, e.g.
		// "...\win\" appended straight after int, obj or gnt.
		String dir = "\"" + DIR + "\\\"";

		assertEquals(Arrays.asList("cobol.exe", src, "SOURCEFORMAT(FREE)", "noanim", "int" + dir, "obj" + dir, ";"),
			compileLine(runner, ICobolCompileRunner.TARGET_TYPE_OBJ, false, false));
		// A 32-bit compile sets mf_use_wb3 to "true"; the 64-bit INT case below is expected to
		// leave it "false".
		assertEquals("true", task.getProject().getProperty("mf_use_wb3"));
		assertEquals(Arrays.asList("cobol.exe", src, "SOURCEFORMAT(FREE)", "anim", "int" + dir, "gnt" + dir, ";"),
			compileLine(runner, ICobolCompileRunner.TARGET_TYPE_GNT, true, false));
		// For an INT target the generated-code directive becomes nognt instead of naming a
		// directory.
		assertEquals(Arrays.asList("cobol.exe", src, "SOURCEFORMAT(FREE)", "noanim", "int" + dir, "nognt", ";"),
			compileLine(runner, ICobolCompileRunner.TARGET_TYPE_INT, false, true));
		assertEquals("false", task.getProject().getProperty("mf_use_wb3"));
	}

	/**
	 * No reset is done here, so callers reset and set their own flags before calling. prog.obj
	 * sits in the runner's directory and appears bare, while the object outside it keeps its
	 * absolute path.
	 */
	private static List linkLine(WinCobolLinkRunner runner, int targetType, boolean is64bit)
	{
		runner.setDir(new File(DIR));
		runner.setTarget(new File("prog"));
		runner.setTargetDir(DIR);
		runner.setTargetType(targetType);
		runner.setIs64bit(is64bit);
		runner.setObjFiles(new File[] { new File(DIR, "prog.obj"), new File("/lib/sub.obj") });
		return Arrays.asList(runner.getCommandLine());
	}

	@Test
	public void linkLineCarriesTypeRuntimeAndOptions()
	{
		WinCobolLinkRunner runner = new WinCobolLinkRunner(task(new TaskCobolLink()));
		String sub = new File("/lib/sub.obj").getAbsolutePath();

		runner.reset();
		runner.setEntrypoint("prog");
		runner.setGuiAppType(true);
		runner.setOptions("-v \"-x y\"");
		// a second link runner in the same build leaves this one's settings alone
		new WinCobolLinkRunner(task(new TaskCobolLink()));
		// The options string is split like a shell line, so "-v \"-x y\"" gives two arguments, -v
		// and -x y, placed after the flags and before -O.
		assertEquals(Arrays.asList("cbllink.exe", "-Mprog", "-g", "-FS", "-v", "-x y", "-Oprog.exe", "prog.obj", sub),
			linkLine(runner, ICobolLinkRunner.TARGET_TYPE_EXE, false));

		// After reset the entry point, GUI flag and options are gone; the DLL target names
		// prog.dll and the 64-bit, threaded settings bring in their own flags.
		runner.reset();
		runner.setThreadedRts(true);
		assertEquals(Arrays.asList("cbllink.exe", "-Px", "-d", "-FM", "-Oprog.dll", "prog.obj", sub),
			linkLine(runner, ICobolLinkRunner.TARGET_TYPE_DLL, true));

		runner.reset();
		// Turning off the shared runtime and choosing a dynamic or a static one adds that
		// runtime's flag.
		runner.setSharedRts(false);
		runner.setDynamicRts(true);
		assertTrue(linkLine(runner, ICobolLinkRunner.TARGET_TYPE_EXE, false).contains("-Re"));

		runner.reset();
		runner.setSharedRts(false);
		runner.setStaticRts(true);
		assertTrue(linkLine(runner, ICobolLinkRunner.TARGET_TYPE_EXE, false).contains("-BS"));
	}

	/**
	 * The script's first two elements must be cmd.exe and /C; the third names the batch file,
	 * whose text is returned.
	 */
	private static String batchText(String[] script) throws Exception
	{
		assertEquals(Arrays.asList("cmd.exe", "/C"), Arrays.asList(script).subList(0, 2));
		return new String(Files.readAllBytes(new File(script[2]).toPath()));
	}

	@Test
	public void scriptCommandLineRunsABatchFile() throws Exception
	{
		String[] line = new String[] { "C:\\Program Files\\cobol.exe", "a.cbl", "int\"C:\\out\\\"", ";" };
		// The program is always quoted, even cbllink.exe without spaces; the other arguments are
		// written as given, and an @echo off line comes first.
		assertEquals("@echo off\n\"C:\\Program Files\\cobol.exe\" a.cbl int\"C:\\out\\\" ;\n",
			batchText(new WinCobolCompileRunner(task(new TaskCobol())).getScriptCommandLine(line)));
		assertEquals("@echo off\n\"cbllink.exe\" -Oprog.exe prog.obj\n",
			batchText(new WinCobolLinkRunner(task(new TaskCobolLink())).getScriptCommandLine(new String[] { "cbllink.exe", "-Oprog.exe", "prog.obj" })));
	}
}
