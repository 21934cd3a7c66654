package com.norberen.ant;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.tools.ant.Task;

public abstract class AbstractCobolRunner implements ICobolRunner
{
    AbstractCobolRunner()
    {
        
    }
    
    /**
     * The listener and logger lookups have a try block each, so the logger is found outside
     * Eclipse too. Any exception leaves them unset rather than failing construction.
     */
    public AbstractCobolRunner(Task antTask)
    {
        _antTask = antTask;
        _deleteFiles = new ArrayList();
        try
        {
            // The listener is created only when the Eclipse plug-in class can be loaded. Its
            // presence is what runningInEclipse tests.
            if (Class.forName("com.norberen.eclipse.core.CorePlugin") != null)
            {
                _listener = new Listener();
            }
        }
        catch(Exception e)
        {
            
        }
        try
        {
            if (getAntTask() != null)
            {
                //look for listeners so that we can create errors in Eclipse where
                // appropriate
                Vector v = getAntTask().getProject().getBuildListeners();
                // Only the first Logger among the project's build listeners is kept.
                for (Iterator iterator = v.iterator(); iterator.hasNext();)
                {
                    Object o;
                    if ((o = iterator.next()) instanceof Logger)
                    {
                        _logger = ((Logger)o);
                        break;
                    }
                }
            }
        }
        catch(Exception e)
        {
            
        }
    }
    
    public void addFileForDeletion(File file)
    {
        _deleteFiles.add(file);
    }
    
    public void deleteFiles()
    {
        // Delete failures are ignored, since File.delete returns false instead of throwing. The
        // list is not cleared here.
        for(Iterator iterator = _deleteFiles.iterator(); iterator.hasNext();)
        {
            ((File)iterator.next()).delete();
        }
    }
    
    /**
     * @return Returns the antTask.
     */
    public Task getAntTask()
    {
        return _antTask;
    }
    
    /**
     * @return Returns whether debugging is turned on.
     */
    public boolean isDebug()
    {
        return _debug;
    }
    
    /**
     * @param debug Turns on or off debugging..
     */
    public void setDebug(boolean debug)
    {
        _debug = debug;
    }
    
    
    /**
     * @return Returns a listener for errors when running in Eclipse. null if not running in
     * eclipse.
     */
    public Listener getListener()
    {
        return _listener;
    }
    
    /**
     * @return Returns the logger for listening for errors when running Ant. Null if not
     * running Ant
     */
    public Logger getLogger()
    {
        return _logger;
    }
    
    /**
     * 
     * @return The Eclipse project handles or null if either not a project or not running in Eclipse
     */
    public Object[] getProjectHandles()
    {
    	return _projectHandles;
    }
    
	/**
	 * 
	 * @param projectHandles The Object array of project handles
	 */
	public void setProjectHandles( Object[] projectHandles)
	{
    	_projectHandles = projectHandles;
    }   

	/**
	 * Resets the task.
	 */
	public void reset()
	{
		_debug = false;
		// Queued files are dropped without being deleted.
		_deleteFiles.clear();
		_verbose = false;
		if (_listener != null)
			_listener.reset();
	}
	
    /**
     * Convenience call to test if task executing in Eclipse or not.
     * @return True if executing in Eclipse, false otherwise.
     */
    public boolean runningInEclipse()
    {
        return _listener != null;
    }

    /**
     * @return Verbose 
     */
    public boolean isVerbose()
    {
        return _verbose;
    }
    
    /**
     * @param verbose
     */
    public void setVerbose(boolean verbose)
    {
        _verbose = verbose;
    }
        

	/* true to output log messages*/
	private	boolean _verbose;
	
    private Task _antTask;

    /** Whether debugging is turned on */
    private boolean _debug;
    
    /** A temporary list of files for deletion after the run*/
    private ArrayList _deleteFiles;
    
    /* Listener for errors when running in Eclipse */
    private Listener _listener;
    
    /* Logger for logging exceptions when running Ant */
    private Logger _logger;

    /*An array of project handles for determining whether compilation is required*/
    private Object[] _projectHandles;

}
