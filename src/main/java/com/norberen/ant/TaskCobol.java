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
* This class represents a task for compiling Cobol source files.
*/
public class TaskCobol extends MatchingTask {

	// directory where compiled output files are located
	private File _destDir;
	
	// target file 
    private File _destFile;
    
    // target type (0 = .int, 1 = .gnt, 2 = object)
    private int _destType = ICobolCompileRunner.TARGET_TYPE_OBJ;
    
    // default is no fail on error
    private boolean _failonerror = false;
    
    // directory where source files are located
    private File _srcDir;
    
    // source file 
    private File _srcFile;
    
    // source and copybook directives
    private Vector _nestedList = new Vector();
    
    // compile processing
    private ICobolCompileRunner _runner;
        
    // flag to determine if source is compiled in debug mode
    private boolean _debug;
    
    // force compile on build
    private boolean _forceCompile;
    
    // verbose output
    private boolean _verbose;
    
    // 64-bit
    private boolean _is64bit;
    
    // flag to determine if any source file(s) given
    private boolean _gotSourceFiles;
   
	/*
	** Add directive list to nested list
	*/
    public void addConfigured(TypeDirectiveList directiveList) 
    {
    	// Directive lists and file lists share one vector in build-file order, which execute
    	// relies on when applying directives.
    	_nestedList.add(directiveList);
    }

	/*
	** Add nested source files list to nested list
	*/
    public void addConfigured(TypeFileList srcfilelist) 
    {
    	// ensure that not also coming in from attributes
    	boolean gotSrcFiles = _gotSourceFiles;
    	// Only FileName entries count as source files; a list holding only paths does not conflict
    	// with srcfile or destfile.
    	if (!gotSrcFiles)
    	{
    		Iterator it = srcfilelist.getFiles().iterator();
    		while (it.hasNext())
    		{
    			Object obj = it.next();
    			if (obj instanceof TypeFileList.FileName)
    			{
    				gotSrcFiles = true;
    				break;
    			}
    		}
    	}
    	if (gotSrcFiles &&
    		(_srcFile != null ||  _destFile != null) )
    	{
    		throw new BuildException("Cannot specify a nested file if either 'srcfile' or 'destfile' has been specified", getLocation());
    	}

    	// set flag to show not using attribute for source files
    	_gotSourceFiles = gotSrcFiles;
    	
    	// save nested element
	    _nestedList.add(srcfilelist);
    }
    
    /*
	** Get runner for processing
	*/
    public ICobolCompileRunner getCompileRunner()
    {
    	// Created once and reused for every file; execute calls reset() before each compile. Any
    	// os.name containing "windows" selects the Windows runner.
    	if (_runner == null)
    	{
    		// determine the OS at runtime to select the correct compiler process
    		String osname = System.getProperty("os.name").toLowerCase(Locale.US);
    		if (osname.indexOf("windows") > -1)
    		{
    	    	_runner = new WinCobolCompileRunner(this);
    		}
    		else
    		{
    	    	_runner = new UnixCobolCompileRunner(this);
    		}
    	}
    	return _runner;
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
    	// Rejected only when nested source files were recorded before this attribute.
    	if (_gotSourceFiles)
    	{
    		throw new BuildException("Cannot specify 'destfile' if nested files have been specified", getLocation());
    	}
    	_destFile = new File(destfile);
    }

    /*
    ** set type of target
    */
	public void setDestType(String type)
	{
		// Case-sensitive; anything other than these three values throws.
		if (type.compareTo("int") == 0)
		{
			_destType = ICobolCompileRunner.TARGET_TYPE_INT;
		}
		else if (type.compareTo("gnt") == 0)
		{
			_destType = ICobolCompileRunner.TARGET_TYPE_GNT;
		}
		else if (type.compareTo("obj") == 0)
		{
			_destType = ICobolCompileRunner.TARGET_TYPE_OBJ;
		}
    	else
    	{
    		throw new BuildException("invalid 'destType' specified", getLocation());
    	}
	}

	/*
	** set the fail on error flag
	*/
    public void setFailonerror(boolean failOnError) 
    {
    	_failonerror = failOnError;
    }

    /*
	** set the force compile flag
	*/
    public void setForceCompile(boolean forceCompile)
    {
    	_forceCompile = forceCompile;
    }
    
	/*
	** set the 64 bit flag
	*/
    public void setIs64bit(boolean is64bit)
    {
    	_is64bit = is64bit;
    }

	/*
	** set the directory location for source files
	*/
    public void setSrcdir(String srcdir) 
    {
    	_srcDir = new File(srcdir);
    }
    
	/*
	** set source file for use in compilation
	*/
	public void setSrcfile(String srcfile) 
	{
    	if (_gotSourceFiles)
    	{
    		throw new BuildException("Cannot specify 'srcfile' if nested files have been specified", getLocation());
    	}
    	_srcFile = new File(srcfile);
	}
	
    /*
	** set the verbose flag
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
        // Highest return code over all compiled files.
        int maxIRet = 0;
        
        // set copybook and directive locations
        TypeFileList.PathName[] copybookLocs = null;
        ArrayList copybookLocations = new ArrayList();
        
        TypeDirectiveList.Directive[] directives = null;
        ArrayList directiveList = new ArrayList();
        
        Iterator it;
        
        // default will be whatever has previously been set
        boolean debug = _debug;
        
        // support for Eclipse
       	File fullName = null;
       	Method setFileStateMethod = null;
       	Object[] projectHandle = null;
       	
       	Project proj = getProject();
       	
        /*
        ** initialise compiler interface 
        */
        ICobolCompileRunner runner = getCompileRunner();

       	// The Eclipse hooks are optional; any failure leaves setFileStateMethod null, so file
       	// state updates are skipped.
       	if (AntUtil.runningInEclipse())
       	{
       		// Eclipse project handle accessor
       		Method getProjHandle = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_GET_PROJECT_HANDLE);
        	if (getProjHandle != null)
        	{
        		try
        		{
	           		// One-element array the accessor fills in, later passed back as the project
	           		// handle.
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
         * A source file given as attribute is added to the nested list as a file list.
         */
		if(_srcFile != null)
		{
            // Appended after the nested elements, so this file compiles with every directive
            // collected from them.
            TypeFileList.FileName srcFile = new TypeFileList.FileName();
            srcFile.setName(_srcFile.getPath());
            TypeFileList fileList = new TypeFileList();
            fileList.setProject(proj);
            fileList.addConfiguredFile(srcFile);
            _nestedList.add(fileList);
		}  
		
		/*
		** set the target directory
		*/
		String targetDir = (_destDir != null ? _destDir.getAbsolutePath() : "./");

		/*
		** compile all source files
		*/
		it = _nestedList.iterator();
        // Directives and copybook locations accumulate in element order; each file compiles with
        // only those seen before it.
        while (it.hasNext())
        {
	        TypeDirectiveList.Directive directive;
        	
        	// collect directive information
        	String srcDir;
        	Object obj = it.next();
        	if (obj instanceof TypeDirectiveList)
        	{
        		TypeDirectiveList directiveEl = ((TypeDirectiveList)obj);
        		Vector directiveVector = directiveEl.getDirectives(proj);
        		if (directiveVector != null)
        		{
        			Iterator it2 = directiveVector.iterator();
            		while(it2.hasNext())
            		{
        	    		directive = (TypeDirectiveList.Directive)it2.next();
                		// Directives without a name are dropped.
                		if (directive.getName() != null)
                		{
               				directiveList.add(directive);
                		}
        			}	
        		}
        		// A later list's debug setting overrides earlier ones and the task attribute.
        		if (directiveEl.isDebugSet())
        		{
        			debug = directiveEl.getDebug();
        		}
        		continue;
        	}
        	// Every other element is assumed to be a TypeFileList.
        	TypeFileList fileList = (TypeFileList)obj;
        	// The list's own srcdir takes precedence over the task's srcdir.
        	srcDir = fileList.getSrcdir();
            if (srcDir == null && _srcDir != null) 
            {
        		// use attribute setting
        		srcDir = _srcDir.getAbsolutePath();
            }
        
        	// check nested files
        	Iterator it2 = fileList.getFiles().iterator();
            while (it2.hasNext())
            {
            	// process source and/or copybook file details
                String fileName;
               	Object obj2 = it2.next(); 
            	if (obj2 instanceof TypeFileList.PathName)
	        	{
            		TypeFileList.PathName copybookLoc = ((TypeFileList.PathName)obj2);
            		// Only paths with type id 0 are copybook locations; all others are skipped.
            		if (copybookLoc.getTypeId() != TypeFileList.PATH_TYPE_COPYBOOK)
            		{
            			// not a copybook location
            			continue;
            		}
            		// add it to the array of copybook locations
            		copybookLocations.add(copybookLoc);
	        	}
	        	else if (obj2 instanceof TypeFileList.FileName)
	        	{    		
	        		TypeFileList.FileName srcFile = (TypeFileList.FileName)obj2;
	            	fileName = srcFile.getName();
	            	if (fileName != null)
	            	{
	                	// set full name and current directory
	                	String fileDirectory = srcFile.getSrcdir();
	
	                	// set compile full name
	                	if (fileDirectory != null)
	                	{        	                    		
	                		// Relative names resolve under srcDir. For example, "sub" plus "a.cbl"
	                		// with srcDir "/src" gives "/src/sub/a.cbl".
	                		fullName = new File(fileDirectory, fileName);
	                		if (!fullName.isAbsolute())
	                		{
	            				fullName = new File(srcDir, fullName.getPath());
	                		}
	                	}
	                	else
	                	{
	                		fullName = new File(fileName);
	                		if (!fullName.isAbsolute())
	                		{
	            				fullName = new File(srcDir, fileName);
	                		}
	                	}
                	
	                	/*
	                	** compile and process errors and warnings
	                	*/
	                	runner.reset();
	                	
	                	// updated copybook locations and directives
	                	copybookLocs = (TypeFileList.PathName[])copybookLocations.toArray(new TypeFileList.PathName[copybookLocations.size()]);
	                	// The arrays are rebuilt per file, so each compile sees the copybooks and
	                	// directives gathered so far.
	                	runner.setCopybookLocations(copybookLocs);
	                	
	                	runner.setDebug(debug);
	                	
	                	directives = (TypeDirectiveList.Directive[])directiveList.toArray(new TypeDirectiveList.Directive[directiveList.size()]);
	                	runner.setDirectives(directives);
	                	
	                	runner.setForceCompile(_forceCompile);
	                	runner.setIs64bit(_is64bit);
		                runner.setSrcFile(fullName);
	                	runner.setTargetType(_destType);
	                	runner.setTargetDir(targetDir);
		                runner.setVerbose(_verbose);
						
	                	iRet = runner.run();
	                	if (iRet > maxIRet)
	                	{
	                		maxIRet = iRet;
	                	}
	                	
	                	/*
	                	** update Eclipse build state (0 = object, 1 = error)
	                	*/
	                	if (!runner.isSkipped() && 
	                		setFileStateMethod != null)
	                	{
	                		try
	                		{
	                			// A return code of 4 or below is reported as state 0, anything
	                			// higher as 1. A true result stops the rest of this file list;
	                			// later lists still compile.
	                			Boolean bRet = (Boolean)setFileStateMethod.invoke(null, projectHandle, fullName.getAbsolutePath(), new Integer(iRet <= 4 ? ICobolRunner.PROJECT_STATE_SUCCESSFUL_COMPILE : ICobolRunner.PROJECT_STATE_UNSUCCESSFUL_COMPILE));
	                			if (bRet.booleanValue())
	                			{
			                		break;
	                			}
	                		}
	                		catch(Exception ex)
	                		{       			
	                		}
	                	}
	                }
	            }
            }
        }

		// fail on error if necessary
        if (_failonerror)
        {
			/*
		 	** check for errors
		 	*/
		 	if (maxIRet != 0)
		 	{
				// Any non-zero code fails here, including codes of 4 or below that Eclipse was
				// told were state 0.
				throw AntUtil.createBuildException("Compilation errors have occurred", getLocation());
		 	}
        }
	}
}
