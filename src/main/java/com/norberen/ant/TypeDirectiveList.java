/*
 * Ant data type holding named compiler directives and an optional debug flag, given either inline
 * through nested directive elements or by refid to another such list. Each getter first checks
 * isReference and, if so, answers from the target found by getRef. getRef runs the
 * circular-reference check when the list is not yet checked and rejects targets that are not
 * TypeDirectiveList. Directive.orderDirectives sorts a directive array by a weight table keyed on
 * the name, ignoring a leading 'no'.
 */
package com.norberen.ant;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Stack;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.DataType;
import org.apache.tools.ant.types.Reference;

public class TypeDirectiveList extends DataType
{
	/**
	 * Created by the first addConfiguredDirective call, so getDirectives returns null for a list
	 * with no nested directives.
	 */
	private Vector _directives;
	private boolean _debug;
	/**
	 * Needed because _debug false alone cannot tell 'set to false' from 'never set'. getDebug
	 * throws when this is false, so callers check isDebugSet first.
	 */
	private boolean _debugSet;

	public TypeDirectiveList()
	{
	}

	/**
	 * Takes the source's project and the same directive Vector, resolved through any reference;
	 * the debug attribute is not carried over.
	 */
	protected TypeDirectiveList(TypeDirectiveList directiveList)
	{
		Project project = directiveList.getProject();
		setProject(project);
		_directives = directiveList.getDirectives(project);
	}	
	
	public Vector getDirectives(Project p)
	{
		if (isReference())
		{
			return getRef(p).getDirectives(p);
		}
		
		return _directives;
	}

	public boolean getDebug()
	{
		if (isReference())
		{
			Project p = getProject();
			return getRef(p).getDebug();
		}

		if (!_debugSet)
		{
			throw new BuildException("Internal error: querying debug attribute when it has not been set");
		}

		return _debug;
	}

	public boolean isDebugSet()
	{
		if (isReference())
		{
			Project p = getProject();
			return getRef(p).isDebugSet();
		}

		return _debugSet;
	}

	public void setDebug(boolean debug)
	{
		_debug = debug;
		_debugSet = true;
	}

	public void setRefid(Reference r) throws BuildException
	{
		// A refid excludes other content, so an existing debug setting or nested directive makes
		// it an error.
		if (_debugSet || ((_directives != null) && (_directives.size() != 0)))
		{
			throw tooManyAttributes();
		}

		super.setRefid(r);
	}

	protected TypeDirectiveList getRef(Project p)
	{
		if (!isChecked())
		{
			Stack stk = new Stack();
			stk.push(this);
			dieOnCircularReference(stk, p);
		}
		
		Object o = getRefid().getReferencedObject(p);
		
		if (!(o instanceof TypeDirectiveList))
		{
			String msg = getRefid().getRefId() + " doesn't denote a DirectiveList";
			throw new BuildException(msg);
		}
		
		return(TypeDirectiveList) o;
	}
	
	public static class Directive
	{
		private String _name;
		private String _value;
		private final static String COBOL_DIRECTIVE_NAME_DIALECT = "dialect";
		private final static int COBOL_DIRECTIVE_WEIGHT_DEFAULT = 100;
		/**
		 * Maps a lower-case directive name to its weight. Names absent from the table get
		 * COBOL_DIRECTIVE_WEIGHT_DEFAULT (100).
		 */
		private final static HashMap g_DirectiveWeights = new HashMap(32);

		static
		{
			g_DirectiveWeights.put(COBOL_DIRECTIVE_NAME_DIALECT, new CompilerDirectiveWeight(COBOL_DIRECTIVE_NAME_DIALECT, 50));
		}

		public String getName()
		{
			return _name;
		}

		public void setName(String name)
		{
			_name = name;
		}

		public String getValue()
		{
			return _value;
		}

		public void setValue(String value)
		{
			_value = value;
		}

		public static void orderDirectives(Directive[] directives)
		{
			if (directives != null)
			{
				// Arrays.sort on objects is stable, so directives of equal weight keep their given
				// order. Only names in the weight table, such as dialect (50), move ahead of the
				// rest.
				Arrays.sort(directives, 0, directives.length, new Comparator()
				{
					private int getWeight(String directiveName)
					{
						CompilerDirectiveWeight compilerDirectiveWeight = (CompilerDirectiveWeight) g_DirectiveWeights.get(directiveName);
						return compilerDirectiveWeight != null ? compilerDirectiveWeight.getWeight() : COBOL_DIRECTIVE_WEIGHT_DEFAULT;
					}

					public int compare(Object o1, Object o2)
					{
						String optionName1 = ((Directive) o1).getName().toLowerCase();
						String optionName2 = ((Directive) o2).getName().toLowerCase();

						// Short-circuit.
						if (optionName1.compareTo(optionName2) == 0)
						{
							return 0;
						}
						
						StringBuffer sb1 = new StringBuffer();
						StringBuffer sb2 = new StringBuffer();

						sb1.append(optionName1);
						sb2.append(optionName2);

						// Compare the portions of the option names following any leading 'no'.
						if (sb1.indexOf("no") == 0)
						{
							// Example: 'NODIALECT' lowercases to 'nodialect', is stripped to
							// 'dialect' and gets weight 50, so it sorts before 'list' at 100.
							optionName1 = sb1.substring(2);
						}
						
						if (sb2.indexOf("no") == 0)
						{
							optionName2 = sb2.substring(2);
						}
						
						int weight1 = getWeight(optionName1);
						int weight2 = getWeight(optionName2);

						if (weight1 == weight2)
						{
							return 0;
						}

						if (weight1 < weight2)
						{
							return -1;
						}

						return 1;
					}
				});
			}
		}
	}

	private static class CompilerDirectiveWeight
	{
		private String _directiveName;
		private int _directiveWeight;

		public CompilerDirectiveWeight(String directiveName, int directiveWeight)
		{
			_directiveName = directiveName;
			_directiveWeight = directiveWeight;
		}

		public String getName()
		{
			return _directiveName;
		}

		public int getWeight()
		{
			return _directiveWeight;
		}
	}

	public void addConfiguredDirective(Directive directive)
	{
		// orderDirectives lowercases every name, so a nameless directive is rejected here.
		if (directive.getName() == null)
		{
			throw new BuildException("No name specified in nested <directive> element");
		}
		
		if (_directives == null)
		{
			_directives = new Vector();
		}
		
		_directives.addElement(directive);
	}
}
