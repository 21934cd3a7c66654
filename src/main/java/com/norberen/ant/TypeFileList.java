/*
 * Ant data type collecting nested file and path entries with optional srcdir and type attributes,
 * or a refid to another such list. Both kinds of entry share one Vector in the order they are
 * added, so readers tell FileName from PathName by their class. Getters follow a reference through
 * getRef, which checks for cycles and rejects targets that are not TypeFileList.
 */
package com.norberen.ant;

import java.io.File;
import java.util.Stack;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Reference;

public class TypeFileList extends DataType
{
	public static final int PATH_TYPE_UNKNOWN = -1;
	public static final int PATH_TYPE_COPYBOOK = 0;
	/**
	 * A path type's id is its index in this array, so PATH_TYPE_COPYBOOK must equal the position
	 * of "copybook".
	 */
	public static final String[] PATH_TYPE_NAMES = new String[] {
		"copybook"
	};

	private String _srcDir;
	private String _type;
	private Vector _files;

	public TypeFileList()
	{
	}

	/**
	 * Copies only the project and the same files Vector, resolved through any reference; srcdir
	 * and type are not carried over.
	 */
	protected TypeFileList(TypeFileList filelist)
	{
		Project project = filelist.getProject();
		setProject(project);
		_files = filelist.getFiles();
	}
	
	public Vector getFiles()
	{
		if (isReference())
		{
			Project project = getProject();
			return getRef(project).getFiles();
		}
		
		return _files;
	}
	
	public void setRefid(Reference r) throws BuildException
	{
		// Only srcdir and existing nested entries block a refid; a type attribute does not.
		if ((_srcDir != null) || ((_files != null) && (_files.size() != 0)))
		{
			throw tooManyAttributes();
		}
		
		super.setRefid(r);
	}
	
	public String getSrcdir()
	{
		if (isReference())
		{
			Project project = getProject();
			return getRef(project).getSrcdir();
		}
		
		return _srcDir;
	}
	
	public void setSrcdir(String srcdir)
	{
		_srcDir = srcdir;
	}

	public String getType()
	{
		if (isReference())
		{
			Project project = getProject();
			return getRef(project).getType();
		}

		return _type;
	}

	public void setType(String type)
	{
		_type = type;
	}

	protected TypeFileList getRef(Project p)
	{
		if (!isChecked())
		{
			Stack stk = new Stack();
			stk.push(this);
			dieOnCircularReference(stk, p);
		}
		
		Object o = getRefid().getReferencedObject(p);
		
		if (!(o instanceof TypeFileList))
		{
			String msg = getRefid().getRefId() + " doesn't denote a filelist";
			throw new BuildException(msg);
		}
		
		return(TypeFileList) o;
	}
	
	public static class FileName
	{
		private String _name;
		private String _srcdir;

		public String getName() 
		{
			return _name;
		}

		public void setName(String name)
		{
			_name = name;
		}

		public String getSrcdir() 
		{
			return _srcdir;
		}

		public void setSrcdir(String srcdir)
		{
			_srcdir = srcdir;
		}
	}

	public static class PathName
	{
		private String _name;
		private String _type;
		private int _typeId;

		public PathName()
		{
			_typeId = PATH_TYPE_UNKNOWN;
		}

		public String getName()
		{
			return _name;
		}

		public void setName(String name)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(name);

			// Both slash kinds become File.separatorChar; for example 'cpy\sub/a.cpy' becomes
			// 'cpy/sub/a.cpy' on Unix.
			for (int i = 0; i < sb.length(); i++)
			{
				char ch;

				if (((ch = sb.charAt(i)) == '\\') || (ch == '/'))
				{
					sb.setCharAt(i, File.separatorChar);
				}
			}

			_name = sb.toString();
		}

		public String getType()
		{
			return _type;
		}

		public int getTypeId()
		{
			return _typeId;
		}

		public void setType(String type)
		{
			_type = type;
			_typeId = PATH_TYPE_UNKNOWN; // On failure addConfiguredPath raises an exception.

			// The match is exact and case-sensitive, so 'Copybook' leaves the id at
			// PATH_TYPE_UNKNOWN.
			for (int i = 0; i < PATH_TYPE_NAMES.length; i++)
			{
				if (type.compareTo(PATH_TYPE_NAMES[i]) == 0)
				{
					_typeId = i;
					break;
				}
			}
		}
	}

	public void addConfiguredFile(FileName name)
	{
		if (name.getName() == null)
		{
			throw new BuildException("No name specified in nested < file> element");
		}
		
		if (_files == null)
		{
			_files = new Vector();
		}

		_files.addElement(name);
	}

	public void addConfiguredPath(PathName name)
	{
		if (name.getName() == null)
		{
			throw new BuildException("No name specified in nested <path> element");
		}

		if (name.getType() == null)
		{
			throw new BuildException("No type specified in nested <path> element");
		}

		// The null-type check runs first so that a missing type gets its own message. Without
		// setType the id is also unknown from the constructor.
		if (name.getTypeId() == PATH_TYPE_UNKNOWN)
		{
			throw new BuildException("Invalid type specified in nested <path> element");	
		}

		if (_files == null)
		{
			_files = new Vector();
		}
		
		_files.addElement(name);
	}
}
