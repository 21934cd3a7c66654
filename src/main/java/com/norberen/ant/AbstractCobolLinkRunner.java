package com.norberen.ant;

import java.io.File;
import java.io.IOException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;

/**
 * The main abstract class used to link.
 */
public abstract class AbstractCobolLinkRunner extends AbstractCobolRunner implements ICobolLinkRunner
{

	/**
	 * Private so that every link runner is built around an Ant task.
	 */
	private AbstractCobolLinkRunner()
	{
    } 

    public AbstractCobolLinkRunner(Task antTask)       
    { 
        super(antTask);
        // Called after super so that _deleteFiles already exists when super.reset() clears it.
        reset();
    }

    /**
    * Gets the directory in which the project was built
    * @return The value of the directory in which the project build commands are run
    */
    public File getDir()
    {
        return _dir;
    }

	/**
	 * Used here only in the "Linking" message. It defaults to "" and reset does not clear it.
	 */
	public String getLinkedExecName()
	{
		return _linkedExecName;
	}

	public void setLinkedExecName( String linkedExecName )
	{
		_linkedExecName = linkedExecName;
	}

    /**
   * Resets the task.
   */
    public void reset()
    {
    	// _linkCommand, _is64Bit, _tgtType and _linkedExecName are not touched here and keep their
    	// values across reset.
    	super.reset();
        _dir = null;
        _dynamicRts = false;
        _entryPoint = null;
        _errorUndefinedSyms = false;
        _guiAppType = false;
        _includeCpp = false;
        _objFiles = null;
        _options = null;
        _scriptRequired = false;
        // sharedRts defaults to true; the other RTS flags default to false.
        _sharedRts = true;
        _staticRts = false;
        _tgtDir = null;
        _tgtFile = null;
        _threadedRts = false;
    }

    public int run()
    {
        Project project = getAntTask().getProject();	
        StringBuffer sb = new StringBuffer();

        // A target name is required only when no custom link command is set.
        if (getLinkCommand() == null &&
            (getTarget() == null ||
             getTarget().getName().length() == 0))
        {
            String msg = "No target name specified";
            // With an Ant logger present, the error is recorded and -1 is returned instead of
            // throwing.
            if (getLogger() != null)
            {
                System.out.println(msg);
                System.out.println("Link complete with errors\n");
                getLogger().setLinkError();
                return -1;
            }

            throw AntUtil.createBuildException(msg, getAntTask().getLocation());
        }

		
        // An unset target directory becomes the working directory, by default the project base
        // directory, and is written back, so later runs treat it as set until reset. A value given
        // to setDir is kept as the working directory.
        if (_tgtDir == null)
        {
            if (_dir == null)
                _dir = project.getBaseDir(); 
            _tgtDir = _dir.getAbsolutePath();
        }
        else if (_dir == null)
        {
            _dir = new File(_tgtDir);
		}
		
		// The working directory (the target directory unless setDir gave one) must already exist.
		if ( _dir.exists() && _dir.isDirectory() )
		{
			Execute exe = new Execute(new LogStreamHandler(getAntTask(), Project.MSG_INFO, Project.MSG_WARN), null);
			String[] paramsArray = getCommandLine();
		   
			exe.setAntRun(project);
			exe.setWorkingDirectory(_dir);

			// The plain linker command is set first so verbose output shows it. The script wrapper
			// replaces it below.
			exe.setCommandline(paramsArray);

			sb.setLength(0);
			if (getLinkCommand() != null)
				sb.append("Custom linking ");
			else
				sb.append("Linking ");
			if (is64bit())
				sb.append("(64-bit) ");
			sb.append(getLinkedExecName()); 
			sb.append("...");
			System.out.println(sb.toString());
			if (isVerbose())
			{
				for (int i = 0; i < paramsArray.length; i++)
				{
					System.out.print(paramsArray[i]);
					System.out.print(" ");
				}
				System.out.println("");
			}

			if (isScriptRequired())
			{
					exe.setCommandline(getScriptCommandLine(paramsArray));
			}
			int iret;
		
			try
			{
				iret = exe.execute();
				// A nonzero exit code marks a link error on the logger and is returned; with no
				// logger to count it, it is thrown.
				if (iret != 0)
				{
					System.out.println("Link complete with errors\n");
					if (getLogger() != null)	
						getLogger().setLinkError();
					else
						throw AntUtil.createBuildException("Link errors have occurred", getAntTask().getLocation());
				}
				else
				System.out.println("Link complete with no errors\n");
			}
			catch(IOException e)
			{
				throw new BuildException(e, getAntTask().getLocation());
			}
			finally
			{
				// Queued files are deleted whether execute succeeds, fails or throws.
				deleteFiles();
			}
			return iret;
		}
		else
			throw new BuildException(_dir.getAbsolutePath() + " is not a valid directory", getAntTask().getLocation());
	}
	
    /**
    * Sets the directory in which the project build commands are run
    * @param dir The directory in which the project build commands are run
    */
	public void setDir(File dir)
	{
		_dir = dir;
	}
	
	/**
	* Gets the value of dynamicRts
	* @return true if compiler should link dynamically with the Run Time System
		*false otherwise
	*/
	public boolean isDynamicRts()
	{
		return _dynamicRts;
	}
	
	/**
	* Sets the value of dynamicRts.
	* @param dynamicRts
	*/
	public void setDynamicRts(boolean dynamicRts)
	{
		_dynamicRts = dynamicRts;
	}

	/**
	* Gets the value of entryPoint
	* @return The name of the entry point for the executable
	*/
	public String getEntrypoint()
	{
		return _entryPoint;
	}
	
	/**
	* Sets the value of entryPoint
	* @param entryPoint The name of the entry point for the executable
	*/
	public void setEntrypoint(String entryPoint)
	{
		_entryPoint = entryPoint;
	}

	/**
    * Gets the value of errorUndefinedSyms
    * @return true if linker should return an error if it finds unresolved references
	*		false otherwise
	*/
    public boolean isErrorUndefinedSyms()
    {
        return _errorUndefinedSyms;
    }
    
	/**
	* Sets the value of errorUndefinedSyms
	* @param errorUndefinedSyms
	*/
    public void setErrorUndefinedSyms(boolean errorUndefinedSyms)
    {
        _errorUndefinedSyms = errorUndefinedSyms;
    }

	/**
    * Gets the value of guiAppType
	* @return true if a GUI application is being created
     *         false otherwise
     */
    public boolean isGuiAppType()
    {
        return _guiAppType;
    }

	/**
	* Sets the value of guiAppType
	* @param guiAppType Specifies whether it links a GUI application type otherwise
	*                    defaults to a Console application type
	*/
    public void setGuiAppType(boolean guiAppType)
	{
        _guiAppType = guiAppType;
    }

	/**
	* 
	* @return command line to link as a string array. this can be run in either in script
	*			or not.
	*/
	abstract String[] getCommandLine();
	
    /**
    * Gets the value of includeCpp
    * @return true if includeCpp is set
     *false otherwise
     */
    public boolean isIncludeCpp()
    {
        return _includeCpp;
    }
    
	/**
    * Sets the value of includeCpp
    * @param includeCpp
    */
    public void setIncludeCpp(boolean includeCpp)
	{
        _includeCpp = includeCpp;
    }

	/**
	* Gets the value of _is64Bit
	* @return true if compiler should link 64bit objects
	*		false otherwise
	*/
	public boolean is64bit()
	{
		return _is64Bit;
	}
	
	/**
	* Sets the value of _is64Bit
	* @param is64Bit specifies whether the compiler should link 64 bit objects.
	*/
	public void setIs64bit(boolean is64Bit)
	{
		_is64Bit = is64Bit;
	}
	
    /**
     * Gets the value of linkCommand
     * @return String containing the custom link command.
     */
    public String getLinkCommand()
    {
        return _linkCommand;
    }

    /**
    * Sets the value of linkCommand
    * @param linkCmd The custom link command.
    */
    public void setLinkCommand(String linkCmd)
    {
        _linkCommand = linkCmd;
    }

	/**
	* Gets the value of objFiles
	* @return The array of object files to be linked.
	*/
	public File[] getObjFiles()
	{
		return _objFiles;
	}
	
	/**
	* Sets the value of objFiles
	* @param objFiles Object file names to be linked on the command line.
	*/
	public void setObjFiles(File[] objFiles)
	{
		_objFiles = objFiles;
	}

	/**
	* Sets the value of options to be passed to the linker
	* @param options Options to be passed to the linker
	*/
	public void setOptions(String options)
	{	
		_options = options;
	}

	public String getOptions()
	{
		return _options ;
	}
			
	/**
	* Gets the value of _scriptRequired.
	* @return True if a script which calls the linker should be run,
	* false otherwise.
	*/
	public boolean isScriptRequired()
	{
		return _scriptRequired;	
	}

	/**
	* Sets the value of _scriptRequired
	* @param scriptRequired
	*/
	public void setScriptRequired(boolean scriptRequired)
	{
		_scriptRequired = scriptRequired;
    }

	/**
	* Gets the value of sharedRts
	* @return true if compiler should dynamically link to the shared RTS
		*false otherwise
	*/
	public boolean isSharedRts()
	{
		return _sharedRts;
	}
	
	/**
	* Sets the value of sharedRts
	* @param sharedRts
	*/
	public void setSharedRts(boolean sharedRts)
	{
		_sharedRts = sharedRts;
	}

	/**
	* Gets the value of staticRts
	* @return true if compiler should statically link with the Run Time System
		*false otherwise
	*/
	public boolean isStaticRts()
	{
		return _staticRts;
	}
	
	/**
	* Sets the value of staticRts.
	* @param staticRts
	*/
	public void setStaticRts(boolean staticRts)
	{
		_staticRts = staticRts;
	}

	/**
     * Gets the target executable created
	* @return The target executable.
     */
    public File getTarget()
    {
        return _tgtFile;
    }

    /**
     * Sets the target executable.
   * @param tgtFile The target executable.
     */
    public void setTarget(File tgtFile)
    {
        _tgtFile = tgtFile;
    }
    
    /**
     * Gets the target directory.
	* @return Name of the target directory
     */
    public String getTargetDir()
    {
        return _tgtDir;
    }

    /**
    * Sets the target directory for the compilation output file.
   * @param tgtDir Name of the target directory
     */
    public void setTargetDir(String tgtDir)
    {
        _tgtDir = tgtDir;
    }

    /**
     * Gets the value of tgtType
	* @return The target output type
     */
    public int getTargetType()
    {
        return _tgtType;
    }

    /**
     * Sets the target output type
   * @param tgtType Specifies whether the compiler should output .obj files
     *                  or dlls or its variants 
     */
    public void setTargetType(int tgtType)
    {
        _tgtType = tgtType;
    }
        
    /**
    * Gets the value of threadedRts
    * @return true if linking with the threaded RTS, false otherwise
    */
    public boolean isThreadedRts()
    {
        return _threadedRts;
    }

	/**
    * Sets whether the object should be linked with the threaded runtime system.
	* @param threadedRts true to link with the threaded RTS
    */
    public void setThreadedRts(boolean threadedRts)
    {
        _threadedRts = threadedRts;
    }

	/*Workspace directory name */
	private  File	_dir;

	private	boolean	_dynamicRts;

	/*The entry point of the executable or dll to be created*/
	private	String	_entryPoint;
	
	/*true if unresolved references are to be flagged as errors*/
	private	boolean	_errorUndefinedSyms;

	private	boolean	_includeCpp;

    /* true then a 64 bit target is created */
    private	boolean	_is64Bit;

    /**
     * Custom link command. When set, no target name is required and the message reads "Custom
     * linking".
     */
    private String  _linkCommand;

	/*An Array of object file names to be passed to the compiler*/
	private	File[]	_objFiles;

	/*The options to pass to the linker*/
	private	String	_options;

	/*true to use a script to link the executables */
	private boolean _scriptRequired;

	private boolean _sharedRts;
	
	private boolean	_staticRts;

	/* Target directory name */
	private	String	_tgtDir;

	/*Target executable/dll name*/
	private	File	    _tgtFile;

	/* Target output type */
	private	int	    _tgtType;

	private boolean		_threadedRts;

    /* Linked Executable name */
	 private  String _linkedExecName = "";

     /* Is GUI or Console application */
     private  boolean _guiAppType = false;     
}
