package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Echo;
import org.junit.Test;

/** What the Logger shows of the compiler's messages, as Ant hands them to it. */
public class LoggerTest
{
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private final Logger logger = new Logger();
	private final Project project = new Project();

	public LoggerTest()
	{
		PrintStream out = new PrintStream(output, true);
		logger.setOutputPrintStream(out);
		logger.setErrorPrintStream(out);
		logger.setMessageOutputLevel(Project.MSG_INFO);
		project.init();
	}

	private Task task(Task task, String name)
	{
		task.setProject(project);
		task.setTaskName(name);
		logger.taskStarted(new BuildEvent(task));
		return task;
	}

	private String log(Task task, String message)
	{
		output.reset();
		BuildEvent event = new BuildEvent(task);
		event.setMessage(message, Project.MSG_INFO);
		logger.messageLogged(event);
		return output.toString().trim();
	}

	@Test
	public void stripsThePrefixAndDropsBannersInsideCobolOnly()
	{
		Task cobol = task(new TaskCobol(), "cobol");
		assertEquals("[cobol] a.cbl:4: error: bad", log(cobol, "**    a.cbl:4: error: bad"));
		assertEquals("", log(cobol, "Micro Focus COBOL"));
		assertEquals("", log(cobol, "* Checking complete"));
		assertEquals("[cobol] Version", log(cobol, "Version"));
		logger.taskFinished(new BuildEvent(cobol));

		Task echo = task(new Echo(), "echo");
		assertEquals("[echo] **    a.cbl:4: error: bad", log(echo, "**    a.cbl:4: error: bad"));
		assertEquals("[echo] Micro Focus COBOL", log(echo, "Micro Focus COBOL"));
	}

	@Test
	public void readsWb3MarkersUntilCodeGeneration()
	{
		project.setProperty("mf_use_wb3", "true");
		Task cobol = task(new TaskCobol(), "cobol");
		assertEquals("[cobol] text", log(cobol, "\u00fe\u0001text"));
		assertEquals("[cobol] an error", log(cobol, "\u00ff\u0004an error"));
		assertEquals("", log(cobol, "\u00ff\u0002progress"));
		assertEquals("", log(cobol, "\u00ff\u0005"));
		assertEquals("", log(cobol, "\u00fe\u0001generating"));
		logger.taskFinished(new BuildEvent(cobol));

		cobol = task(new TaskCobol(), "cobol");
		assertEquals("[cobol] text", log(cobol, "\u00fe\u0001text"));
	}
}
