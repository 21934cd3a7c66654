/*
 * Declares the members that the compile and link runner contracts share: the owning Ant task,
 * listener and logger, project handles, debug and verbose flags, a reset, an Eclipse check and a
 * list of files to delete.
 */
package com.norberen.ant;

import java.io.File;

import org.apache.tools.ant.Task;

public interface ICobolRunner
{
    final int PROJECT_HANDLE_COBOL_PROJECT_INSTANCE = 0;
    final int PROJECT_STATE_SUCCESSFUL_COMPILE = 0;
    final int PROJECT_STATE_UNSUCCESSFUL_COMPILE = 1;
    final int PROJECT_STATE_SUCCESSFUL_LINK = 2;
    final int PROJECT_STATE_UNSUCCESSFUL_LINK = 3;
    
    void addFileForDeletion(File file);
    void deleteFiles();
    Task getAntTask();
    boolean isDebug();
    void setDebug(boolean debug);
    Listener getListener();
    Logger getLogger();
    Object[] getProjectHandles();
    void setProjectHandles(Object[] projectHandles);
    void reset();
    boolean runningInEclipse();
    boolean isVerbose();
    void setVerbose(boolean verbose);
}
