/*
 * Declares the contract for one COBOL link run on top of the shared runner contract. It carries
 * the object files to link, the target file, directory and type, the entry point, the link command
 * and options, and flags that choose runtime variants, 64-bit, GUI application type, C++
 * inclusion, undefined-symbol errors and whether a script is needed.
 */
package com.norberen.ant;

import java.io.File;

public interface ICobolLinkRunner extends ICobolRunner
{
    public static final int TARGET_TYPE_EXE = 0;
    /**
     * DLL and SO share the value 1, so any comparison of getTargetType() against either one
     * matches both.
     */
    public static final int TARGET_TYPE_DLL = 1;
    public static final int TARGET_TYPE_SO = 1;
    /**
     * SHLIB and SELF_CONTAINED_SO follow on at 2 and 3, distinct from EXE at 0 and from the shared
     * value 1.
     */
    public static final int TARGET_TYPE_SHLIB = 2;
    public static final int TARGET_TYPE_SELF_CONTAINED_SO = 3;
    
    int run();
    boolean isDynamicRts();
    void setDynamicRts(boolean dynamicRts);
    String getEntrypoint();
    void setEntrypoint(String entrypoint);
    boolean isErrorUndefinedSyms();
    void setErrorUndefinedSyms(boolean errorUndefinedSyms);
    boolean isGuiAppType();
    void setGuiAppType(boolean guiAppType);
    boolean isIncludeCpp();
    void setIncludeCpp(boolean includeCpp);
    boolean is64bit();
    void setIs64bit(boolean is64bit);
    String getLinkCommand();
    void setLinkCommand(String linkCommand);
    File[] getObjFiles();
    void setObjFiles(File[] objFiles);
    String getOptions();
    void setOptions(String options);
    String[] getScriptCommandLine(String[] commandLine);
    boolean isScriptRequired();
    void setScriptRequired(boolean scriptRequired);
    boolean isSharedRts();
    void setSharedRts(boolean sharedRts);
    boolean isStaticRts();
    void setStaticRts(boolean staticRts);
    File getTarget();
    void setTarget(File target);
    String getTargetDir();
    void setTargetDir(String targetDir);
    int getTargetType();
    void setTargetType(int targetType);
    boolean isThreadedRts();
    void setThreadedRts(boolean threadedRts);
}
