/*
 * Declares the contract for one COBOL compile run, adding to the shared runner contract the source
 * file, target directory and target type, directives, copybook locations, and flags for
 * force-compile, 64-bit, skipped and script-required.
 */
package com.norberen.ant;

import java.io.File;

public interface ICobolCompileRunner extends ICobolRunner
{
    /**
     * AntUtil.needsCompiling maps INT to ".int" and GNT to ".gnt", and any other value, OBJ
     * included, to ".obj" on Windows or ".o" elsewhere.
     */
    final int TARGET_TYPE_INT = 0;
    final int TARGET_TYPE_GNT = 1;
    final int TARGET_TYPE_OBJ = 2;
    
    int run();
    boolean runningInEclipse();
    TypeFileList.PathName[] getCopybookLocations();
    void setCopybookLocations(TypeFileList.PathName[] copybookLocations);
    TypeDirectiveList.Directive[] getDirectives();
    void setDirectives(TypeDirectiveList.Directive[] directives);
    boolean getForceCompile();
    void setForceCompile(boolean forceCompile);
    boolean is64bit();
    void setIs64bit(boolean is64bit);
    boolean isSkipped();
    void setSkipped(boolean skipped);
    String[] getScriptCommandLine(String[] commandLine);
    boolean isScriptRequired();
    void setScriptRequired(boolean scriptRequired);
    File getSrcFile();
    void setSrcFile(File srcFile);
    String getTgtDir();
    void setTargetDir(String targetDir);
    int getTgtType();
    void setTargetType(int targetType);
}
