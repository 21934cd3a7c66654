/*
 * Checks AntUtil's static helpers and TeHeFileUtil.compareFiles against files and environment
 * variables. Directive normalisation is checked for order and for which duplicate survives.
 * Locations that start with an environment variable are expanded into one or more paths. The
 * decision whether a source needs compiling is checked against file times and .idy files. The
 * tests depend on TESTDATA and TESTPATHS being set in the environment, and they write into a
 * folder under the test output directory that is reused between runs.
 */
package com.norberen.ant;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class AntUtilTest
{
	/**
	 * A null value stands for a bare directive such as NOLIST, which the expected output shows
	 * without brackets.
	 */
	private static TypeDirectiveList.Directive directive(String name, String value)
	{
		TypeDirectiveList.Directive directive = new TypeDirectiveList.Directive();
		directive.setName(name);
		directive.setValue(value);
		return directive;
	}

	@Test
	public void normalisedDirectivesKeepTheLastOfEachWithDialectFirst()
	{
		// SOURCEFORMAT appears twice, and LIST is followed by NOLIST, so the test expects the
		// later of each pair to win and LIST(x) to vanish entirely.
		String[] directives = AntUtil.getNormalisedDirectives(new TypeDirectiveList.Directive[] {
			directive("SOURCEFORMAT", "fixed"), directive("LIST", "x"), directive("NOLIST", null),
			directive("DIALECT", "MF"), directive("SOURCEFORMAT", "free") });
		// Only DIALECT's position is fixed; the other entries are compared as a set, so their
		// order is free.
		assertEquals("DIALECT(MF)", directives[0]);
		assertEquals(new HashSet(Arrays.asList("DIALECT(MF)", "NOLIST", "SOURCEFORMAT(free)")), new HashSet(Arrays.asList(directives)));
		assertEquals(3, directives.length);
	}

	@Test
	public void expandsEnvironmentVariableLocations()
	{
		String testData = System.getenv("TESTDATA");
		assertArrayEquals(new String[] { testData }, AntUtil.expandEnvarLocation("$TESTDATA"));
		// The backslash separator in the location comes back as a forward slash.
		assertArrayEquals(new String[] { testData + "/copy" }, AntUtil.expandEnvarLocation("$TESTDATA\\copy"));
		// TESTPATHS starts with an empty entry
		assertArrayEquals(new String[] { "copy", testData + "/copy" }, AntUtil.expandEnvarLocation("$TESTPATHS/copy"));
		// An unset variable gives null, and so does a location without a leading $, rather than
		// the text unchanged.
		assertNull(AntUtil.expandEnvarLocation("$NO_SUCH_VARIABLE_HERE"));
		assertNull(AntUtil.expandEnvarLocation("copy"));
	}

	/**
	 * The file is truncated to empty, and the boolean result of setLastModified is ignored.
	 */
	private static File touch(File dir, String name, long time) throws IOException
	{
		File file = new File(dir, name);
		new FileWriter(file).close();
		file.setLastModified(time);
		return file;
	}

	@Test
	public void needsCompilingFollowsTimesAndIdyFiles() throws IOException
	{
		File dir = new File(TeHeFileUtil.getTestOutputDir(), "needs");
		dir.mkdirs();
		String tgtDir = dir.getPath();
		// Rounded down to a whole second so the 2000 ms offsets still order the files on file
		// systems that keep times in seconds.
		long now = System.currentTimeMillis() / 1000 * 1000;
		File src = touch(dir, "prog.cbl", now);
		File tgt = touch(dir, "prog.o", now + 2000);
		// A prog.idy left over from an earlier run in the same folder would change the first three
		// answers.
		new File(dir, "prog.idy").delete();

		assertFalse(AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_OBJ, false, null, null));
		// No prog.gnt exists, so a GNT target counts as out of date even though prog.o is newer.
		assertTrue("missing target", AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_GNT, false, null, null));
		assertTrue("debug without .idy", AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_OBJ, true, null, null));
		File idy = touch(dir, "prog.idy", now + 2000);
		assertFalse(AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_OBJ, true, null, null));
		// The .idy only matches a debug build, so its presence without debug also forces a
		// compile.
		assertTrue(".idy without debug", AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_OBJ, false, null, null));
		idy.delete();
		// Now the target is 2 s older than the source, with no .idy and no debug.
		tgt.setLastModified(now - 2000);
		assertTrue("newer source", AntUtil.needsCompiling(src, tgtDir, ICobolCompileRunner.TARGET_TYPE_OBJ, false, null, null));
	}

	@Test
	public void compareFilesTellsEqualFromDiffering() throws IOException
	{
		File data = TeHeFileUtil.getTestDataDir("ant");
		assertTrue(TeHeFileUtil.compareFiles(new File(data, "src/greet.cbl"), new File(data, "src/greet.cbl")));
		try
		{
			// Different files make compareFiles throw rather than return false, and the message
			// names the first differing line.
			TeHeFileUtil.compareFiles(new File(data, "src/greet.cbl"), new File(data, "src/hello.cbl"));
			fail();
		}
		catch (IOException e)
		{
			assertEquals("Files don't match at line2", e.getMessage());
		}
	}
}
