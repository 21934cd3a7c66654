package com.norberen.ant;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.MatchingTask;

/**
* This class represents a task for linking Cobol object files.
*/
public class TaskCobolLink extends MatchingTask
{
	// application type names
	public String APPLICATION_TYPE_CONSOLE = "console";
	/**
	 * appType matches these names ignoring case.
	 */
	public String APPLICATION_TYPE_GUI = "gui";
	
	// directory where linked output is placed
	private File _destDir;
	
	// target file 
    private File _destFile;
    
    // target type (0 = exe, 1 = dll/cso, 2 = shlib, 3 = sccso)
    private int _destType = ICobolLinkRunner.TARGET_TYPE_EXE;
    
    // directory where object files are located
    private File _objectDir;
    
    // object file 
    private File _objectFile;
    
    // options 
    private String _options;
    
    // dynamic runtimes
    private boolean _dynamicRts = false;
    
    // shared runtimes
    private boolean _sharedRts = true;

    // static runtimes
    private boolean _staticRts = false;
    
    // default app type
    private boolean _guiAppType = false;
    
    // threaded runtime
    private boolean _threadedRts;
    
    // object file list
    private Vector _nestedList = new Vector();
    
    // link processing
    private ICobolLinkRunner _runner;
    
    // flag to determine if nested object files have been given
    private boolean _nestedFile;

    // entrypoint
    private String _entryPoint;

    // flag to determine if source is processed in debug mode
    private boolean _debug;
    
    // flag to indicate exit from link on undefined symbol error
    private boolean _errorUndefinedSyms;
    
    // flag to determine if C++ objects are linked
    private boolean _includeCpp;
    
    // full link command
    private String _linkCommand;
    
    // verbose output
    private boolean _verbose;
    
    // 64-bit build
    private boolean _is64bit;
    
	/*
	** Add nested object files list to nested list
	*/
    public void addConfigured(TypeFileList objlist) 
    {	
    	// Rejected only when objectfile was set before the nested element.
    	if (_objectFile != null)
    	{
    		throw new BuildException("Cannot specify a nested file if either 'objectfile' has been specified", getLocation());
    	}

	    _nestedList.add(objlist);

	    // set flag for user nested files
	    _nestedFile = true;
    }
    
	/*
	** Get runner for processing
	*/
    public ICobolLinkRunner getLinkRunner()
    {
    	if (_runner == null)
    	{
    		// determine the OS at runtime to select the correct link process
    		String osname = System.getProperty("os.name").toLowerCase(Locale.US);
    		if (osname.indexOf("windows") > -1)
    		{
    	    	_runner = new WinCobolLinkRunner(this);
    		}
    		else
    		{
    	    	_runner = new UnixCobolLinkRunner(this);
    		}
    	}
    	return _runner;
    }
    
	/*
	** set the application type
	*/
    public void setAppType(String appType)
    {
    	if (appType.compareToIgnoreCase(APPLICATION_TYPE_GUI) == 0)
    	{
			_guiAppType = true;
    	}
    	else if (appType.compareToIgnoreCase(APPLICATION_TYPE_CONSOLE) == 0)
    	{
			_guiAppType = false;
    	}
    	else
    	{
    		throw new BuildException("invalid 'appType' specified", getLocation());
    	}
    }
    
	/*
	** set the debug flag
	*/
    public void setDebug(boolean debug)
    {
    	_debug = debug;
    }
    
	/*
	** set the destination directory
	*/
    public void setDestdir(String destDir) 
    {
    	_destDir = getProject().resolveFile(destDir);
    }

	/*
	** set the destination file
	*/
    public void setDestfile(String destfile) 
    {
    	_destFile = new File(destfile);
    }

    /*
    ** set type of target
    */
	public void setDestType(String type)
	{
		// "exe", "shlib" and "sccso" are case-sensitive; the dll/so spellings ignore case.
		if (type.compareTo("exe") == 0)
		{
			_destType = ICobolLinkRunner.TARGET_TYPE_EXE;
		}
		else if (type.compareToIgnoreCase("dll/cso") == 0 ||
			     type.compareToIgnoreCase("dll") == 0 ||
				 type.compareToIgnoreCase("so") == 0 ||
				 type.compareToIgnoreCase("cso") == 0)
		{
			_destType = ICobolLinkRunner.TARGET_TYPE_DLL;
		}
		else if (type.compareTo("shlib") == 0)
		{
			_destType = ICobolLinkRunner.TARGET_TYPE_SHLIB;
		}
		else if (type.compareTo("sccso") == 0)
		{
			_destType = ICobolLinkRunner.TARGET_TYPE_SELF_CONTAINED_SO;
		}
    	else
    	{
    		throw new BuildException("invalid 'destType' specified", getLocation());
    	}
	}
	
	/*
	** set dynamic runtime flag
	*/
	public void setDynamicRts(boolean dynamicRts)
	{
		// The three runtime flags are kept exclusive and the last setter wins. setDynamicRts(true)
		// gives dynamic only; setDynamicRts(false) gives shared only.
		_dynamicRts = dynamicRts;

		_sharedRts = !_dynamicRts;
		_staticRts = false;
	}

	/*
	** set the entrypoint
	*/
    public void setEntrypoint(String entrypoint) 
    {
    	_entryPoint = entrypoint;
    }
    
	/*
	** set the error on undefined symbol flag
	*/
    public void setErrorUndefinedSyms(boolean errorUndefinedSyms) 
    {
    	_errorUndefinedSyms = errorUndefinedSyms;
    }
    
	/*
	** set include C++ flag
	*/
    public void setIncludeCPP(boolean includeCpp)
    {
    	_includeCpp = includeCpp;
    }
    
	/*
	** set the 64 bit flag
	*/
    public void setIs64bit(boolean is64bit)
    {
    	_is64bit = is64bit;
    }
    
	/*
	** get link command
	*/
	public String getLinkCommand()
	{
		return(_linkCommand);
	}
		
	/*
	** set link command
	*/
    public void setLinkCommand(String linkCommand)
    {
    	_linkCommand = linkCommand;
    }
    
	/*
	** set the directory location for object files
	*/
    public void setObjectdir(String objectdir) 
    {
    	_objectDir = new File(objectdir);
    }
    
	/*
	** set object file for use in link case
	*/
    public void setObjectfile(String objectfile) 
    {
    	if (_nestedFile)
    	{
    		throw new BuildException("Cannot specify 'objectfile' if nested files have been specified", getLocation());
    	}
    	_objectFile = new File(objectfile);
    }
    
	/*
	** set options
	*/
    public void setOptions(String options)
    {
    	_options = options;
    }
    
	/*
	** set shared runtime flag
	*/
    public void setSharedRts(boolean sharedRts)
    {
    	_sharedRts = sharedRts;
    	
    	_dynamicRts = !_sharedRts;
    	_staticRts = false;
    }
    
	/*
	** set static runtime flag
	*/
    public void setStaticRts(boolean staticRts)
    {
    	// setStaticRts(false) gives shared only; static and dynamic are both false.
    	_staticRts = staticRts;
    	
    	_sharedRts = !_staticRts;
    	_dynamicRts = false;
    }

	/*
	** set threaded runtime flag
	*/
    public void setThreadedRts(boolean threadedRts)
    {
    	_threadedRts = threadedRts;
    }    
	
    /*
    ** set verbose output
    */
    public void setVerbose(boolean verbose)
    {
    	_verbose = verbose;
	}
    
	/*
	** execute task		
	*/
	public void execute() throws BuildException 
	{
        int iRet;
        
        // default will be whatever has previously been set
        boolean debug = _debug;
        
        File fullName = null;
        
        // list of object files to link
        ArrayList objFiles = new ArrayList();
        
        // support for Eclipse
       	Method setFileStateMethod = null;
       	// Filled in by the Eclipse accessor and reused for the state update after the link.
       	Object[] projectHandle = null;
       	
       	Project proj = getProject();
       	
        /*
        ** initialise Link interface 
        */
        ICobolLinkRunner runner = getLinkRunner();
       	String targetDir;
            		
       	// Any failure here leaves setFileStateMethod null, so no link state is reported.
       	if (AntUtil.runningInEclipse())
       	{
       		// Eclipse project handle accessor
       		Method getProjHandle = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_GET_PROJECT_HANDLE);
        	if (getProjHandle != null)
        	{
        		try
        		{
	           		projectHandle = new Object[1];	
	           		getProjHandle.invoke(null, projectHandle, AntUtil.getEclipseProjectName(proj));
	           		runner.setProjectHandles(projectHandle);	           		
	           		// Eclipse file build state updater
	           		setFileStateMethod = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_UPDATE_BUILD_STATE);
           		}
        		catch(Exception ex)
        		{       			
        		}
        	}
       	}
        
        /*
        ** if a full link command is given then run it directly
        */
        if (_linkCommand != null &&
        	_linkCommand.length() > 0)
		{
        	// A full link command skips object-file collection, all other settings and the Eclipse
        	// state update; its return code is not used.
        	runner.reset();
        	runner.setLinkCommand(_linkCommand);
	        runner.setVerbose(_verbose);
			runner.run();
        	return;
		}  
        
        /*
         * An object file given as attribute is added to the nested list as a file list.
         */
		if(_objectFile != null)
		{
            // Appended after the nested lists, so this object file is linked last.
            TypeFileList.FileName objFile = new TypeFileList.FileName();
            objFile.setName(_objectFile.getPath());
            TypeFileList fileList = new TypeFileList();
            fileList.setProject(proj);
            fileList.addConfiguredFile(objFile);
            _nestedList.add(fileList);
		}

		Iterator it;
		
		/*
		** set directory
		*/
		targetDir = (_destDir != null ? _destDir.getAbsolutePath() : "./");

		/*
		** collect all object files
		*/
		it = _nestedList.iterator();
		while (it.hasNext())
        {
			// get directory and object files location
			String objDir;
	
        	// Every element must be a TypeFileList, and each entry in it a FileName.
        	TypeFileList fileList = (TypeFileList)it.next();
        	objDir = fileList.getSrcdir();
            // The list's own srcdir takes precedence over the objectdir attribute.
            if (objDir == null && _objectDir != null) 
            {
        		// use attribute setting
        		objDir = _objectDir.getAbsolutePath();
            }
	        
	        // check nested object files
        	Iterator it2 = fileList.getFiles().iterator();
            while (it2.hasNext())
            {
            	// process object file details
                String fileName;
                TypeFileList.FileName objFile = (TypeFileList.FileName)it2.next();
            	fileName = objFile.getName();
            	if (fileName != null)
            	{
                	// set full name and current directory
                	String fileDirectoryName = objFile.getSrcdir();
                	
                	// set full name
                	if (fileDirectoryName != null)
                	{        	                    		
                		// Relative names resolve under objDir. For example, "lib" plus "a.o" with
                		// objDir "/obj" gives "/obj/lib/a.o".
                		fullName = new File(fileDirectoryName, fileName);
                		if (!fullName.isAbsolute())
                		{
                			// set object directory
            				fullName = new File(objDir, fullName.getPath());
                		}
                	}
                	else
                	{
                		fullName = new File(fileName);
                		if (!fullName.isAbsolute())
                		{
                			// set object directory
                			fullName = new File(objDir, fileName);
                		}
                	}	
                	
            		// add to list of object files
            		objFiles.add(fullName);
            	}
            }
        }
            
        // set parameters
    	runner.reset();
        // reset() runs first, so every setting below is applied fresh for this link.
        runner.setDebug(debug);
        runner.setDynamicRts(_dynamicRts);
        runner.setEntrypoint(_entryPoint);
        runner.setErrorUndefinedSyms(_errorUndefinedSyms);
        runner.setGuiAppType(_guiAppType);
        runner.setIncludeCpp(_includeCpp);
        runner.setIs64bit(_is64bit);
        // Object files keep their collection order.
        runner.setObjFiles((File[])objFiles.toArray(new File[objFiles.size()]));
       	runner.setOptions(_options);
        runner.setSharedRts(_sharedRts);
        runner.setStaticRts(_staticRts);
        runner.setTarget(_destFile);
        runner.setTargetDir(targetDir);
    	runner.setTargetType(_destType);
        runner.setThreadedRts(_threadedRts);
	    runner.setVerbose(_verbose);
    	
    	// run link command
		iRet = runner.run();
		
		// update Eclipse build state (2 = linked, 3 = failed)
		if (setFileStateMethod != null)
    	{
    		try
    		{
    			// Reported against the last object file collected: state 2 when the link returns
    			// 0, otherwise 3. Any exception here is ignored.
    			setFileStateMethod.invoke(null, projectHandle, fullName.getAbsolutePath(), new Integer(iRet==0?ICobolRunner.PROJECT_STATE_SUCCESSFUL_LINK:ICobolRunner.PROJECT_STATE_UNSUCCESSFUL_LINK));
    		}
    		catch(Exception ex)
    		{       			
    		}
    	}
	}
}
