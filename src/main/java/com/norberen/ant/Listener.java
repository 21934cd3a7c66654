/*
 * Counts the messages Ant logs during a build that resolve to compiler messages, splitting them
 * into information, warning and error counts, and keeps the message objects in the order they were
 * logged. It works only inside Eclipse, where the constructor resolves two factory methods through
 * AntUtil. Outside Eclipse the lookup returns null and messageLogged ignores every message.
 * Registered as a build listener, it keeps its counts and list until reset() is called.
 */
package com.norberen.ant;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * Collects compiler messages logged during a build and counts
 * them by severity.
 */
public class Listener implements BuildListener
{
    /**
     * Holds the non-null objects returned by the message factory, in the order they were logged.
     */
    private ArrayList _arrayList;
    private int _errorCount;
    private int _infoCount;
    /**
     * Both stay null outside Eclipse or when the lookup fails, and that turns messageLogged into a
     * no-op.
     */
    private Method _getCompilerMessage;
    private Method _getCompilerMessageSeverity;
    private int _warningCount;
    
    public Listener()
    {
        _getCompilerMessage = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_GET_COMPILER_MESSAGE);
        _getCompilerMessageSeverity = AntUtil.getEclipseMethod(AntUtil.METHOD_ID_GET_COMPILER_MESSAGE_SEVERITY);
        reset();
    }
    
    /**
     * Reuses the existing list rather than replacing it, so getMessages results taken earlier are
     * unaffected because they are separate arrays.
     */
    public void reset()
    {
        _errorCount = 0;
        _infoCount = 0;
        _warningCount = 0;
        
        if (_arrayList == null)
        {
            _arrayList = new ArrayList();
        }
        else
        {
            _arrayList.clear();
        }
    }
    
    public int getErrorCount()
    {
        return _errorCount;
    }
    
    public int getInfoCount()
    {
        return _infoCount;
    }
    
    public int getWarningCount()
    {
        return _warningCount;
    }
    
    public Object[] getMessages()
    {
        Object[] messages = new Object[_arrayList.size()];
        _arrayList.toArray(messages);
        return messages;
    }
    
    @Override
    public void buildFinished(BuildEvent event)
    {
    }
    
    @Override
    public void buildStarted(BuildEvent event)
    {
    }
    
    @Override
    public void messageLogged(BuildEvent event)
    {
        String msg = event.getMessage();
        
        if ( (_getCompilerMessage != null) && (msg != null)
        &&   (msg.length() >= 2) )
        {
            try
            {
                int msgType;
                
                // A message whose first two characters are 0xff and 0x04 is passed as type 0;
                // every other message is passed as type 1.
                if ( (msg.charAt(0) == (char)0xff) && (msg.charAt(1) == (char)0x04))
                {
                    msgType = 0;
                }
                else
                {
                    msgType = 1;
                }
                
                Object compilerMessage = _getCompilerMessage.invoke
                (
                    null,
                    new Object[]{ new Integer(msgType), msg }
                );
                
                // A null result means the text did not resolve to a compiler message, so it is
                // neither counted nor stored.
                if (compilerMessage != null)
                {
                    // Get the severity
                    Integer severity = (Integer)_getCompilerMessageSeverity.invoke
                    (
                        null,
                        new Object[]{ compilerMessage }
                    );
                    
                    if (severity != null)
                    {
                        // Severity 0 counts as information and 1 as a warning, while 2 and 3 both
                        // count as errors. Any other value is stored without being counted.
                        switch (severity)
                        {
                            case 0:
                                _infoCount++;
                                break;
                                
                            case 1:
                                _warningCount++;
                                break;
                                
                            case 2:
                            case 3:
                                _errorCount++;
                                break;
                        }
                    }

                    // Stored even when the severity is null, so the list can be longer than the
                    // sum of the three counts.
                    _arrayList.add(compilerMessage);
                }
            }
            catch (Exception e)
            {
            }
        }
    }
    
    @Override
    public void targetFinished(BuildEvent event)
    {
    }
    
    @Override
    public void targetStarted(BuildEvent event)
    {
    }
    
    @Override
    public void taskFinished(BuildEvent event)
    {
    }
    
    @Override
    public void taskStarted(BuildEvent event)
    {
    }
}
