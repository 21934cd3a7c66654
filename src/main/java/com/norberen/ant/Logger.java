package com.norberen.ant;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;

/**
 * define a Logger object - this filters compiler output text and reports the number of warnings, errors, info etc.
 *
 */
public class Logger extends DefaultLogger {
	
	// number of info messages
	private int _infoCount;
	
	// number of warnings
	private int _warningCount;
	
	// number of errors
	private int _errorCount;
	
	// have we got the error counts
	private boolean _gotErrorCounts;
	
	// number of link errors
	private int _linkErrorCount;
	
	// are we in a cobol compiler task
	private boolean _inCobolTask;
	
	// start system time
	private long _startTime = System.currentTimeMillis();
	
	// output console
	private Object _corePlugin;
	
	// output console method
	private Method _consolePrintln;
	
	// flag to determine if output is for WB3 processing
	private boolean _mf_use_wb3;
	
	// flag to determine if code generation portion is being parsed
	private boolean _inCodeGeneration;
	
	/**
	 * Stripped only when the message is longer than this prefix, so a line holding just the prefix
	 * is passed on unchanged.
	 */
	public static final String COBOL_COMPILER_MSG_PREFIX_ERRFORMAT_2 = "**    ";
	
	// differentiate text and cobol error messages
	public static final char COBOL_COMPILER_TEXT = (char)254;
	/**
	 * In WB3 output the first character is one of these two markers; after COBOL_COMPILER_MSG, the
	 * second character is one of the type codes below.
	 */
	public static final char COBOL_COMPILER_MSG  = (char)255;
	// cobol error message prefixes
	public static final char COBOL_COMPILER_MSGTYPE_START_COMPILE 		= (char)1;
	public static final char COBOL_COMPILER_MSGTYPE_COMPILE_PROGRESS 	= (char)2;
	public static final char COBOL_COMPILER_MSGTYPE_END_COMPILE 		= (char)3;
	public static final char COBOL_COMPILER_MSGTYPE_ERROR_MSG 			= (char)4;
	public static final char COBOL_COMPILER_MSGTYPE_START_GENERATE 		= (char)5;
	
	/*
	** initialise filter out message list
	*/
    private static String[] g_filterOutMessage = { "Micro Focus",
    											   "Version",                 
    											   "URN",
    											   "* Checking",
    											   "* Generating",
    											   "* Data"                                     
  	}; 
    
    /*
    ** initialise member data
    */
    public Logger() {
    	// Eclipse console plugin accessor
    	Method consolePlugin = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_CORE_PLUGIN_GETPLUGIN);
        // If the accessor is missing, both fields stay null and printMessage falls back to the
        // DefaultLogger streams.
        if (consolePlugin != null)
        {
    		try
    		{
    			// Static call with no arguments; the result is the target for every later console
    			// println.
    			_corePlugin = consolePlugin.invoke(null, null);
    			// Eclipse console println method
    			_consolePrintln = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_CONSOLE_PRINTLN);
    		} 
    		catch (Exception ex)
    		{
    			// Any failure clears both fields so the console path is never half set up.
    			_corePlugin = null;
    			_consolePrintln = null;
    		}
        }
    }

    /*
    ** set error counts and tally with existing totals
    */
    public void setErrorCounts(Listener listener)
    {
		// Adds to the totals rather than replacing them, so counts build up over every listener
		// reported during the build.
		_infoCount += listener.getInfoCount();
		_warningCount += listener.getWarningCount();
		_errorCount += listener.getErrorCount();
		_gotErrorCounts = true;    	
    }
    
    /*
    ** set got a link error
    */
    public void setLinkError()
    {
		// A link error also counts as an error, so targetFinished fails the target.
		_linkErrorCount ++;
		_errorCount ++;
		_gotErrorCounts = true;    	
    }
    
    /* (non-Javadoc)
     * @see org.apache.tools.ant.DefaultLogger#buildFinished(org.apache.tools.ant.BuildEvent)
     */
    public void buildFinished(BuildEvent event) {
    	/*
    	** output build totals and total time 
    	*/
        Throwable error = event.getException();
		StringBuffer sb = new StringBuffer();
		// The totals line is printed only if some count was reported; the total time is always
		// printed.
		if (_gotErrorCounts)
	    {
			/*
			** output build totals
			*/
	    	if (_infoCount == 0 && _warningCount == 0 && _errorCount == 0)
	    	{
	    		sb.append("Build finished with no errors.");
	    	}
	    	else
	    	{
	    		sb.append("BUILD FAILED");
	    		sb.append('\n');
	    		Object[] arguments = { new Integer(_errorCount),
	    							   new Integer(_warningCount),
	    							   new Integer(_infoCount)
	    		};
	    		MessageFormat fmt = new MessageFormat("Build finished with {0} errors, {1} warnings, {2} notices.");
	    		sb.append(fmt.format(arguments));
	    	}
	    	printMessage(error, sb);		    	
	    }
		
		/*
		** output total time
		*/
    	sb.setLength(0);
    	sb.append("Total time: ");
    	sb.append(formatTime(System.currentTimeMillis() - _startTime));
    	printMessage(error, sb);    	
    }
	    
	/*
	** process message and output
	*/
	public void messageLogged(BuildEvent event) 
	{
		// Filtering happens only inside a "cobol" task; every other message goes straight to the
		// default output at the end.
		if (_inCobolTask)
		{
			String msg = event.getMessage();
			if (!useWb3Format(event.getProject()))
			{
				// set format to MF 
		        if (msg != null) 
		        {
		        	// filter out error message prefix from messages
		            if ( (msg.length() > COBOL_COMPILER_MSG_PREFIX_ERRFORMAT_2.length()) &&
		            	 (COBOL_COMPILER_MSG_PREFIX_ERRFORMAT_2.compareTo(msg.substring(0, COBOL_COMPILER_MSG_PREFIX_ERRFORMAT_2.length())) == 0) )
		            {
		            	// The event's message is swapped only while this logger prints it, then
		            	// put back so the event keeps the original text.
		            	event.setMessage(msg.substring(COBOL_COMPILER_MSG_PREFIX_ERRFORMAT_2.length()), event.getPriority());
		            	super.messageLogged(event);
		            	event.setMessage(msg, event.getPriority());
		            	return;
		            }
		            
		            // filter out invalid output messages
		            for (int i = 0; i < g_filterOutMessage.length; i++)
		            {
		                // Prefix match needs the message to be strictly longer than the filter, so
		                // a line that is exactly "Version" is still printed.
		                int len = g_filterOutMessage[i].length();
		                if ( (msg.length() > len) &&
		                	 (g_filterOutMessage[i].compareTo(msg.substring(0, len)) == 0) )
		                {
		                	return;
		                }       
		            }
		        }
			}
			else
			{
				// set format to WB3
		        if (msg != null && msg.length() >= 2) 
		        {
		        	// The length check guarantees that charAt(1) and substring(2) are in range;
		        	// shorter messages fall through unfiltered.
		        	StringBuffer sb = new StringBuffer(msg);
			    	switch (sb.charAt(0))
			    	{
			    	case COBOL_COMPILER_TEXT:
			    		// Once code generation has started, text lines are dropped until the task
			    		// finishes.
			    		if (!_inCodeGeneration)
			    		{
			    			event.setMessage(sb.substring(2), event.getPriority());
			    			super.messageLogged(event);
			    			event.setMessage(msg, event.getPriority());
			    		}
		            	return;
			    				    	
			    	case COBOL_COMPILER_MSG:
			    		// Type codes not listed here are discarded too, because the return below
			    		// runs for every COBOL_COMPILER_MSG.
			    		switch (sb.charAt(1))
				    	{
				    	case COBOL_COMPILER_MSGTYPE_ERROR_MSG:
			    			event.setMessage(sb.substring(2), event.getPriority());
			            	super.messageLogged(event);
			            	event.setMessage(msg, event.getPriority());
		            		break;
				    		
				    	case COBOL_COMPILER_MSGTYPE_START_GENERATE:
				    		// Stays set until taskFinished clears it.
				    		_inCodeGeneration = true;
				    		break;
				    		
				    	case COBOL_COMPILER_MSGTYPE_COMPILE_PROGRESS:
				    	case COBOL_COMPILER_MSGTYPE_START_COMPILE:
				    	case COBOL_COMPILER_MSGTYPE_END_COMPILE:
				    		// discard message
				    		break;
				    	}
		            	return;
			    	}
		        }
			}
		}
        
        // output message
    	super.messageLogged(event);
	}

	/*
	** generate build exception if errors detected
	*/
	public void targetFinished(BuildEvent event) 
	{
		// The counts are never reset, so once any error has been counted, every target that
		// finishes after it throws.
		if (_errorCount != 0)
		{
			// Error messages have already been displayed so just throw build exception
			throw AntUtil.createBuildException("Build errors have occurred", event.getTarget().getLocation());
		}
	}
	
	/*
	** reset task flags at the end of a task
	*/
	public void taskFinished(BuildEvent event) 
	{
		// Both flags are reset after any task, not only after a "cobol" task.
		_inCobolTask = false;
		_inCodeGeneration = false;
	}

	/*
	** set flag to indicate if in task. The compiler output will only be filtered if in that task
	*/
	public void taskStarted(BuildEvent event) 
	{
		String name = event.getTask().getTaskName();
		// Case-sensitive exact match.
		if (name.compareTo("cobol") == 0)
		{	
			_inCobolTask = true;
		}
	}
	
	/*
	** print message ensuring that it will be output in the Eclipse Console view when available
	*/
	protected void printMessage(String message, PrintStream stream, int priority) 
	{
		// When the Eclipse console is available, the stream argument is not used.
		if (_consolePrintln != null)
	    {
	    	int consoleMessageType = 0;
	        // An error maps to 2 and a warning to 1; every other priority stays 0.
	        switch (priority)
	        {
	        case Project.MSG_ERR:
	        	consoleMessageType = 2;
	            break;
	        case Project.MSG_WARN:
	        	consoleMessageType = 1;
	            break;
	        }	    	
	    
	    	Object[] parms = {message, new Integer(consoleMessageType)};
	    	try
	    	{
	    		_consolePrintln.invoke(_corePlugin, parms);
	    	}
	    	catch(Exception ex)
	    	{
	    		// If the console call fails, the message still reaches the stream.
	    		super.printMessage(message, stream, priority);
	    	}
	    }
	    else
	    {
	    	super.printMessage(message, stream, priority);
	    }	
	}
	
	/*
    ** process message contents and output
    */
    private void printMessage(Throwable error, StringBuffer sb) 
    {
    	String msg = sb.toString();
        if (error == null) 
        {
            // Here the priority only picks the console message type; an exception on the event
            // routes the text to err instead.
            printMessage(msg, out, Project.MSG_VERBOSE);
        } 
        else 
        {
            printMessage(msg, err, Project.MSG_ERR);
        }
        // Passes the same text to DefaultLogger's log hook.
        log(msg);
    }
        
   	private boolean useWb3Format(Project project)
   	{
   		// Read again on every message; if the property is absent, the last value seen is kept.
   		// Only the exact text "true" turns WB3 on.
   		String mf_use_wb3 = project.getProperty("mf_use_wb3");
   		if (mf_use_wb3 != null)
   		{
   			_mf_use_wb3 = (mf_use_wb3.compareTo("true") == 0);
   		}
   		return _mf_use_wb3;
   	}    
}
