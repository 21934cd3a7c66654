package com.norberen.ant;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogStreamHandler;
import org.apache.tools.ant.taskdefs.condition.Os;

/**
 * The main abstract class used to compile.
 */

public abstract class AbstractCobolCompileRunner  extends AbstractCobolRunner implements ICobolCompileRunner

{
    /**
     * Private so that every compile runner is built around an Ant task.
     */
    private AbstractCobolCompileRunner()
    {
    } 

    /**
     * The superclass constructor has already decided whether a listener exists, so the Eclipse
     * hooks are looked up only inside Eclipse. Outside it, both Method fields stay null.
     */
    public AbstractCobolCompileRunner(Task antTask)       
    { 
        super(antTask);
        if (runningInEclipse())
        {
            _createCompilerMarkers = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_CREATE_COMPILER_MARKERS);
            _checkNeedsCompiling = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_NEEDS_COMPILING);
        }
        // Called after super so that _deleteFiles already exists when super.reset() clears it.
        // This also sets forceCompile to true and tgtType to TARGET_TYPE_OBJ.
        reset();
    }

    /**
     * Gets an array of compiler directives as Strings.
     * @return An array of String objects containing the compiler directive names and values.
     */
    public String[] getDirectivesAsStrings()
    {
        String[] directiveString;
        // A null directive array yields an empty array, never null. Each entry is NAME or
        // NAME(value), so a directive named SOURCEFORMAT with value FREE becomes
        // "SOURCEFORMAT(FREE)".
        if (_directives != null)
        {
            StringBuffer sb = new StringBuffer();
            directiveString = new String[_directives.length];
            for (int i = 0; i < _directives.length; i++)
            {
                // The buffer is reused, so it must be emptied for every directive.
                sb.setLength(0);
                sb.append(_directives[i].getName());
                String dirValue;
                if ((dirValue = _directives[i].getValue()) != null)
                {
                    sb.append('(');
                    sb.append(dirValue);
                    sb.append(')');
                }
                directiveString[i] = sb.toString();
            }
        }
        else
        {
            directiveString = new String[0];
        }
        return directiveString;
    }

    /*
     * Returns a string representation of the COBCPY environment variable value.
     */ 
    private String getCobcopy()
    {
        // Every entry, including the last, is followed by the path separator, so ["a", "b"] on
        // Windows gives "a;b;". The result is never null, and no locations give "".
        String[] locations = getCobcopyAsArray();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < locations.length; i++)
        {
            sb.append(locations[i]);
            sb.append(File.pathSeparatorChar);
        }
        return sb.toString();
    }

    /*
     * Returns an array containing all the locations in COBCPY. Includes the values from the task's copybookLocations.
     */
    private String[] getCobcopyAsArray()
    {
        // Task copybook locations are listed before the entries already in COBCPY. All separators
        // are then converted for the current platform.
        String cobcpy = null;
        String[] env       = null;
        ArrayList locations = new ArrayList();
        boolean isWindows   = Os.isFamily("windows");
        Vector   procEnv   = Execute.getProcEnvironment();
        StringBuffer sb     = new StringBuffer();
	
        // With no process environment, env stays null and is passed on as null.
        if(procEnv != null)
        {
            env = (String[])procEnv.toArray(new String[procEnv.size()]);
        }
        
        cobcpy = AntUtil.getEnvvarValue(env, ENVVAR_COBCPY, isWindows);
        
        TypeFileList.PathName[] copybookLocations;
		
        if((copybookLocations = getCopybookLocations()) != null)
            for(int i = 0; i < copybookLocations.length; i++)
            {
                // A lone "$" is kept as a literal location. So is any "$" name whose expansion
                // returns null.
                String location = copybookLocations[i].getName();
                String[] subLocation;
                /* Locations starting with '$' name an environment variable to expand */
                if(location.length() > 1 && location.charAt(0) == '$' &&
                   (subLocation = AntUtil.expandEnvarLocation(location)) != null)
                {
                    for(int j = 0; j < subLocation.length; j++)
                        locations.add(subLocation[j]);
                }
                else
                    locations.add(location);
            }
        
        if(cobcpy != null)
        {
			String[] subLocation = AntUtil.getLocations(cobcpy);
            for(int j = 0; j < subLocation.length; j++)
                locations.add(subLocation[j]);
        }
        
        /*Convert to correct directory separator*/
        for(int i = 0; i < locations.size(); i++)
        {
            // Both '/' and '\\' become File.separatorChar, so on Unix "cpy\\lib" becomes
            // "cpy/lib". The converted string replaces the entry in place.
            sb.setLength(0);
            sb.append((String)locations.get(i));
            char ch;
            for(int j = 0; j < sb.length(); j++)
            {
                if(((ch = sb.charAt(j)) == '/' ||
                    ch == '\\') &&
                   ch != File.separatorChar )
                {
                    sb.setCharAt(j, File.separatorChar);
                }
            }
            locations.set(i, sb.toString());
        }
        
        return (String[])locations.toArray(new String[locations.size()]);
    }

    /**
     * Resets the task.
     */
    public void reset()
    {
    	super.reset();
        _copybookLocations = null;
        _dir = null;
        _directives = null;
        _forceCompile = true;
        _is64Bit = false;
        _scriptRequired = false;
        _skipped = false;
        _srcFile = null;
        _tgtDir = null;
        _tgtType = TARGET_TYPE_OBJ;
    }

    /**
    * Runs the COBOL CompileRunner.
    */
    public int run()
    {
        Project project = getAntTask().getProject();	
        StringBuffer sb = new StringBuffer();
        AntUtil.getEnv(ENVVAR_COBCPY); 
        
        // A directory that was set must exist. An unset one defaults to the project base directory
        // and stays set until reset.
        if (_dir == null)
        {
            _dir = project.getBaseDir();
        }
        else if (!_dir.exists() || !_dir.isDirectory())
        {
        	throw AntUtil.createBuildException(_dir.getAbsolutePath() + " is not a valid directory", getAntTask().getLocation());
        }

        // Computed before the up-to-date check, so copybook locations are resolved even when the
        // compile is skipped.
        String cobcpy = getCobcopy();
        
        String[] directives  = AntUtil.getNormalisedDirectives(getDirectives());
        // Skipping needs forceCompile to be false, which reset never chooses, and needsCompiling
        // to report up to date. _checkNeedsCompiling is null outside Eclipse.
        if (!getForceCompile() && 
        	!AntUtil.needsCompiling(getSrcFile(), getTgtDir(), getTgtType(), isDebug(), getProjectHandles(), _checkNeedsCompiling))
			
        {
            if(isVerbose())
            {
                sb.setLength(0);
                sb.append("Skipping ");
                sb.append(_srcFile.getName());
                System.out.println(sb.toString());
            }
            // A skipped run returns 0 and counts as success. _skipped is cleared only by reset.
            setSkipped(true);
            return 0; // success
        }
        
        // Compiler stdout is logged at info level and stderr at warning level.
        Execute exe = new Execute(new LogStreamHandler(getAntTask(), Project.MSG_INFO, 
        		Project.MSG_WARN), null);
        String[] paramsArray = getCommandLine(directives);
		
        if (cobcpy != null)
        {
            sb.setLength(0);
            sb.append(ENVVAR_COBCPY);
            sb.append('=');
            sb.append(cobcpy);
            // Only COBCPY is set here. Execute keeps the rest of the inherited environment because
            // no new environment is requested.
            exe.setEnvironment (new String[] {sb.toString()});
        }
		
		
        exe.setAntRun(project);
        exe.setWorkingDirectory(_dir);
        // The plain compiler command is set first so the verbose output below shows it. The script
        // wrapper replaces it afterwards.
        exe.setCommandline(paramsArray);
		
		
		
        if (!runningInEclipse())
        {
            // _doneCompile is never reset, so a blank line separates consecutive compiles on the
            // same instance.
            if (_doneCompile)
			{
                System.out.println("\n");
			}
            _doneCompile = true;
        }
        sb.setLength(0);
        sb.append("Compiling ");
        if (is64bit())
            sb.append("(64-bit) ");
        // _srcFile must be set before run; it is dereferenced here and in the skip message without
        // a check.
        sb.append(_srcFile.getName());
        sb.append("...");
        System.out.println(sb.toString());
        if (isVerbose())
        {
            System.out.print("COBCPY=");
            if (cobcpy != null)
                System.out.print(cobcpy);
            System.out.println("");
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

 		
        Listener listener;
        int iret;
        // A listener exists only inside Eclipse. There, its counts drive the summary and the
        // compiler markers.
        if((listener = getListener()) != null)
        {
            try
            {
                // The listener is attached only while the compiler runs. The finally block
                // detaches it and deletes queued files even when execute throws.
                project.addBuildListener(listener);
                iret = exe.execute();

            }
            catch(IOException e)
            {
                throw AntUtil.createBuildException(e.getMessage(), getAntTask().getLocation());
            }
            finally
            {
                project.removeBuildListener(listener);
                deleteFiles();
            }
            if (getLogger() != null)
                getLogger().setErrorCounts(listener);
            int info_count = listener.getInfoCount();
            int error_count = listener.getErrorCount();
            int warn_count = listener.getWarningCount();
            // Any nonzero count or exit code selects the detailed summary.
            if (iret != 0 || info_count != 0 || error_count != 0 || warn_count != 0)
            {
                Object[] arguments = {
                    new Integer(error_count),
                    new Integer(warn_count),
                    new Integer(info_count),
                    new Integer(iret)
                };
                MessageFormat fmt = new MessageFormat(
                    "Compilation complete with {0} errors, {1} warnings, {2} notices and an exit code of {3}\n");
                System.out.println(fmt.format(arguments));
            }
            else
            {
                System.out.println("Compilation complete with no errors\n");
            }
            if (_createCompilerMarkers != null)
            {
                try
                {
                    // Static call with the source file and the collected messages. Any failure is
                    // ignored, so marker creation cannot change the result.
                    _createCompilerMarkers.invoke(null, new Object[] {_srcFile, listener.getMessages()});
                }
                catch(Exception e)
                {
                }
            }            
        }
        else
        {
            try
            {
                iret = exe.execute();
				
				
            }
            catch(IOException e)
            {
                throw AntUtil.createBuildException(e.getMessage(), getAntTask().getLocation());
            }
            finally
            {
                deleteFiles();
            }
        }
        // The exit code is returned as is; a nonzero value is not turned into an exception here.
        return iret;
    }

    /**
     * Gets an array of copybookLocations objects.
     * @return An array of copybook location strings to add to COBCPY
     */
    public TypeFileList.PathName[] getCopybookLocations()
    {
        return _copybookLocations;
    }

    /**
     * Sets the copybookLocations values.
     * @param locations An array of copybook locations strings to be added to COBCPY.
     */
    public void setCopybookLocations(TypeFileList.PathName[] locations)
    {
        _copybookLocations = locations;
    }

    /**
     * Gets an array of directive objects.
     * @return An array of Directive objects containing the directive names and values.
     */
    public TypeDirectiveList.Directive[] getDirectives() {
        return _directives;
    }

    /**
     * Sets the directives values.
     * @param directives An array of Directive objects.
     */
    public void setDirectives(TypeDirectiveList.Directive[] directives)
    {
        _directives = directives;
    }

    /**
    * Gets the value of forcecompile
    * @return true if compile should be forced
    *         false otherwise
     */
    public boolean getForceCompile()
    {
        return _forceCompile;
    }

    /**
     * Sets the value of forcecompile.
     * @param forceCompile
     */
    public void setForceCompile(boolean forceCompile)
    {
        _forceCompile = forceCompile;
    }

    /**
    * Gets the value of _is64Bit
    * @return true if compiler should output 64bit objects
    *         false otherwise
    */
    public boolean is64bit()
    {
        return _is64Bit;
    }

    /**
    * Sets the value of _is64Bit
    * @param is64Bit specifies whether the compiler should output 64 bit objects.
    */
    public void setIs64bit(boolean is64Bit)
    {
        _is64Bit = is64Bit;
    }

    /**
    * Gets the value of skipped
    * @return true if compilation was skipped, false otherwise
    */
    public boolean isSkipped()
    {
        return _skipped;
    }

    /**
     * Sets the value of skipped
     * @param skipped
     */
    public void setSkipped(boolean skipped)
    {
        _skipped = skipped;
    }

    
    /**
     * Gets the value of _scriptRequired.
     * @return True if a script which calls the compiler executable should be run,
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
     * Gets the value of srcFile.
     * @return the src file
     */
    public File getSrcFile()
    {
        return _srcFile;
    }

    /**
     * Sets the value of srcFile
     * @param srcFile The file to compile file.
     */
    public void setSrcFile(File srcFile)
    {
        _srcFile = srcFile;
    }

    /**
     * Gets the target directory.
     * @return Name of the target directory
     */
    public String getTgtDir()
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
    public int getTgtType()
    {
        return _tgtType;
    }

    /**
     * Sets the target output type
     * @param tgtType Specifies the type of output the compiler should produce
     */
    public void setTargetType(int tgtType)
    {
        _tgtType = tgtType;
    }

    /**
     * 
     * @return commandline to compile as a string array. This can be run in either in script
     * or not.
     */
    abstract String[] getCommandLine(String[] directives);
    
	/* An array of locations to insert in COBCPY */
    private TypeFileList.PathName[] _copybookLocations;

    /* The array of compiler directive names and values. */
    private TypeDirectiveList.Directive[] _directives;

    /* true to compile even if the target is up to date */
    private boolean _forceCompile;

    /* true then a 64 bit target is created */
    private boolean _is64Bit;

    /* true to compile through a script */
    private boolean _scriptRequired;

    /* true if this source file is up to date. */
    private boolean _skipped;

    /* Source file name */
    private File _srcFile;

    /* Target directory name */
    private String _tgtDir;

    /* Target output type */
    private int _tgtType;

    /*Workspace directory name */
    private File _dir;

    /* true if a file has been compiled */
    private boolean _doneCompile;
    
    /**
     * Eclipse up-to-date check. It is null outside Eclipse and is passed to needsCompiling either
     * way.
     */
    private Method _checkNeedsCompiling;

    /*
     * Eclipse method used to create compiler markers
     */
    private Method _createCompilerMarkers;

    /**
     * Also the variable name written into the child process environment.
     */
    private static final String ENVVAR_COBCPY = "COBCPY";
}
