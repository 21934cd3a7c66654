/*
 * Test helpers that find the test data directory, create the test output directory, and compare
 * two text files line by line. A comparison reports the first difference by throwing an
 * IOException.
 */
package com.norberen.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TeHeFileUtil 
{
    public static File getTestDataDir(String projName)
	{
		// The testdata directory under the working directory is preferred. The fallback,
		// projects/<projName>/testdata, is returned without checking that it exists.
		File f = new File("testdata");

		if (!f.exists() || !f.isDirectory())
		{
		    f = new File("projects/" + projName, "testdata");
		}

		return f;
	}

	public static File getTestOutputDir()
	{
		File file = new File(".", "testout/");
		// mkdirs returns false when the directory already exists; the result is ignored, so the
		// File is returned either way.
		file.mkdirs();
		return file;
	}

	public static boolean compareFiles(File file1, File file2)
		throws IOException
	{
		BufferedReader reader1 = null, reader2 = null;
		// Holds any read failure so that both readers can be closed before it is rethrown.
		IOException xcptIO = null;
		int lineNo = 0;
		String line1, line2;

		try
		{
		    reader1 = new BufferedReader(new FileReader(file1));
			reader2 = new BufferedReader(new FileReader(file2));

			while ((line1 = reader1.readLine()) != null)
			{
				lineNo++;
				if ((line2 = reader2.readLine()) == null)
				{
					throw new IOException("File2 exhausted before File1 after line" + Integer.toString(lineNo));
				}
				if (line1.compareTo(line2) != 0)
				{
					throw new IOException("Files don't match at line" + Integer.toString(lineNo));
				}
			}
			if ((line2 = reader2.readLine()) != null)
			{
				throw new IOException("File1 exhausted before File2 after line" + Integer.toString(lineNo));
			}
		}
		catch (IOException xcptIOLocal)
		{
			xcptIO = xcptIOLocal;
		}

		if (reader1 != null)
		{
			reader1.close();
		}

		if (reader2 != null)
		{
			reader2.close();
		}

		if (xcptIO != null)
		{
			throw xcptIO;
		}

		// Returns true only when every line matches and both files end together; a difference
		// throws and never returns false.
		return(true);
	}
}
