/*
 * Calls the nested types' and tasks' setters directly on a bare Project instead of parsing a build
 * file. TypeFileList and TypeDirectiveList are checked for refid delegation, for refusing a
 * reference to the wrong type, and for refusing a refid alongside their own settings. TaskCobol
 * and TaskCobolLink are checked for refusing invalid enumerated values and conflicting attributes.
 * Each failure is expected as a BuildException whose message contains a given phrase.
 */
package com.norberen.ant;

import static org.junit.Assert.*;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Reference;
import org.junit.Test;

/** The nested types' references and entries, and the tasks' attribute errors. */
public class TypesTest
{
	/**
	 * This Project is never initialised; it only serves as the registry that references are looked
	 * up in.
	 */
	private final Project project = new Project();

	/**
	 * The project is set before the refid because the Reference is resolved against it.
	 */
	private DataType referring(DataType type, String id)
	{
		type.setProject(project);
		type.setRefid(new Reference(project, id));
		return type;
	}

	private static TypeFileList.FileName file(String name)
	{
		TypeFileList.FileName file = new TypeFileList.FileName();
		file.setName(name);
		return file;
	}

	/**
	 * The AssertionError thrown by fail is not a BuildException, so it escapes the catch and fails
	 * the test. Any other exception type also propagates unchanged.
	 */
	private static void assertFails(String message, Runnable action)
	{
		try
		{
			action.run();
			fail(message);
		}
		catch (BuildException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	@Test
	public void fileListReferences()
	{
		TypeFileList files = new TypeFileList();
		files.setSrcdir("src");
		files.addConfiguredFile(file("a.cbl"));
		project.addReference("files", files);
		// A list of the other type is registered under "directives" so that the wrong-type lookup
		// below has something to find.
		project.addReference("directives", new TypeDirectiveList());

		TypeFileList ref = (TypeFileList)referring(new TypeFileList(), "files");
		// The referring list hands out the referenced list's own files object, not a copy of it.
		assertSame(files.getFiles(), ref.getFiles());
		assertEquals("src", ref.getSrcdir());
		// The wrong type is only reported when the list is used, here by getFiles, not when the
		// refid is set.
		assertFails("doesn't denote a filelist", () -> ((TypeFileList)referring(new TypeFileList(), "directives")).getFiles());
		TypeFileList nested = new TypeFileList();
		nested.addConfiguredFile(file("b.cbl"));
		// A list that already has a nested file can't also take a refid, and this is refused at
		// setRefid time.
		assertFails("more than one attribute", () -> referring(nested, "files"));
	}

	@Test
	public void fileListPathsNeedAKnownType()
	{
		TypeFileList.PathName path = new TypeFileList.PathName();
		path.setName("copy");
		// The same PathName is reused: it has no type at first, then "source", which is not
		// accepted, then "copybook".
		assertFails("No type specified", () -> new TypeFileList().addConfiguredPath(path));
		path.setType("source");
		assertFails("Invalid type specified", () -> new TypeFileList().addConfiguredPath(path));
		path.setType("copybook");
		new TypeFileList().addConfiguredPath(path);
		// Adding the path resolves its type name into the numeric type id.
		assertEquals(TypeFileList.PATH_TYPE_COPYBOOK, path.getTypeId());
	}

	@Test
	public void directiveListReferences()
	{
		TypeDirectiveList directives = new TypeDirectiveList();
		TypeDirectiveList.Directive directive = new TypeDirectiveList.Directive();
		directive.setName("list");
		directives.addConfiguredDirective(directive);
		directives.setDebug(true);
		project.addReference("directives", directives);
		project.addReference("files", new TypeFileList());

		TypeDirectiveList ref = (TypeDirectiveList)referring(new TypeDirectiveList(), "directives");
		// getDirectives takes the project, and through a reference it returns the referenced
		// list's own result.
		assertSame(directives.getDirectives(project), ref.getDirectives(project));
		assertTrue(ref.getDebug());
		// As with file lists, the type mismatch surfaces on first use, here isDebugSet.
		assertFails("doesn't denote a DirectiveList", () -> ((TypeDirectiveList)referring(new TypeDirectiveList(), "files")).isDebugSet());
		TypeDirectiveList debug = new TypeDirectiveList();
		debug.setDebug(false);
		// Setting debug counts as an attribute even when it is false, so it conflicts with a
		// refid.
		assertFails("more than one attribute", () -> referring(debug, "directives"));
	}

	@Test
	public void tasksRefuseConflictingOrInvalidAttributes()
	{
		TypeFileList files = new TypeFileList();
		files.addConfiguredFile(file("a.cbl"));

		// Each task checks its destType against its own set of values, so "exe" is refused by the
		// compiler and "obj" by the linker.
		assertFails("invalid 'destType'", () -> new TaskCobol().setDestType("exe"));
		assertFails("invalid 'destType'", () -> new TaskCobolLink().setDestType("obj"));
		assertFails("invalid 'appType'", () -> new TaskCobolLink().setAppType("window"));

		TaskCobol cobol = new TaskCobol();
		cobol.setSrcfile("b.cbl");
		// The conflict is caught whichever is set second: a nested file after srcfile, or srcfile
		// or destfile after a nested file.
		assertFails("Cannot specify a nested file", () -> cobol.addConfigured(files));
		TaskCobol nested = new TaskCobol();
		nested.addConfigured(files);
		assertFails("Cannot specify 'srcfile'", () -> nested.setSrcfile("b.cbl"));
		assertFails("Cannot specify 'destfile'", () -> nested.setDestfile("b"));

		TaskCobolLink link = new TaskCobolLink();
		link.setObjectfile("b.o");
		// The link task applies the same rule between objectfile and nested file lists.
		assertFails("Cannot specify a nested file", () -> link.addConfigured(files));
		TaskCobolLink nestedLink = new TaskCobolLink();
		nestedLink.addConfigured(files);
		assertFails("Cannot specify 'objectfile'", () -> nestedLink.setObjectfile("b.o"));
	}
}
