package com.norberen.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Location;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.condition.Os;

/**
 * This class provides utility methods for cobol compile and
 * link tasks.
 */
public class AntUtil
{
    private static Method g_cobcallMethod;
    private static Method g_cobloadMethod;
    private static Method g_corePlugin;
    private static String g_eclipseProjectName;
    private static boolean g_runningInEclipse;
    
    public static final int METHOD_ID_CREATE_COMPILER_MARKERS = 0;
    public static final int METHOD_ID_NEEDS_COMPILING = 1;
    public static final int METHOD_ID_CREATE_MFBUILD_EXCEPTION = 2;
    public static final int METHOD_ID_GET_COMPILER_MESSAGE = 3;
    public static final int METHOD_ID_GET_COMPILER_MESSAGE_SEVERITY = 4;
    public static final int METHOD_ID_CORE_PLUGIN_GETPLUGIN = 5;
    public static final int METHOD_ID_CONSOLE_PRINTLN = 6;
    public static final int METHOD_ID_GET_PROJECT_HANDLE = 7;
    public static final int METHOD_ID_UPDATE_BUILD_STATE = 8;
    public static final String PROPERTY_ECLIPSE_COBOL_PROJECT = "eclipse.cobol.project";
    
    static
    {
        try
        {
            // Eclipse mode is decided once, when the class loads, by whether this plugin class can
            // be found on the class path. Every later runningInEclipse() call returns this same
            // answer.
            Class.forName("com.norberen.eclipse.project.CobolProjectPlugin");
            g_runningInEclipse = true;
        }
        catch (ClassNotFoundException e)
        {
            g_runningInEclipse = false;
        }
    }
    
    /**
     * Resolves cobcall_int lazily and loads the mfcheckerjni library once, the first time
     * resolution succeeds. Any failure is swallowed. If cobcall_int cannot be found, the field
     * stays null and the next call tries again.
     */
    private static Method getCobcallMethod()
    {
        if (g_cobcallMethod == null)
        {
            // Get the cobcall method
            try
            {
                Class c = Class.forName("com.norberen.cobol.RuntimeSystem");
                
                g_cobcallMethod = c.getMethod
                (
                    "cobcall_int",
                    String.class,
                    Object[].class
                );

                g_cobloadMethod = c.getMethod
                (
                    "cobload",
                    String.class
                );
                
                g_cobloadMethod.invoke(null, new Object[] { "mfcheckerjni" });
            }
            catch (Exception e)
            {
            }
        }
        
        return g_cobcallMethod;
    }
    
    /**
     * Creates a build exception based on the current platform.
     * @param  message   The error message.
     * @param  location  The location of the error.
     * @return The build exception
     */
    public static BuildException createBuildException(String message, Location location)
    {
        Exception exception = null;
        
        // Create an MfBuildException
        Method m = getEclipseMethod(METHOD_ID_CREATE_MFBUILD_EXCEPTION);
        
        if (m != null)
        {
            try
            {
                exception = (Exception)m.invoke(null, new Object[]{message});
            }
            catch (Exception e)
            {
            }
            
            // A failed or null result from the factory also falls back to the plain message.
            // Otherwise the created exception's text becomes the message.
            if (exception != null)
            {
                // Create a Ant build exception based on the type of exception
                return new MfAntBuildException(exception, location);
            }
        }
        
        return new MfAntBuildException(message, location);
    }
    
    /**
     * Return the locations associated with the environment
     * variable/s.
     * @param envvarLocation The environment variable/s associated
     *                       with a copybook location.
     * @return The locations of the specified environment variable/s.
     */
    public static String[] expandEnvarLocation(String envvarLocation)
    {
        // Only a value of the form "$NAME" or "$NAME/sub/dir" is expanded. Anything else,
        // including null or a lone "$", returns null.
        final char ENV_CHAR = '$';
        
        if ((envvarLocation != null)
        &&  (envvarLocation.length() >= 2)
        &&  (envvarLocation.charAt(0) == ENV_CHAR))
        {
            String[] env = null;
            // Names are compared case-insensitively on Windows and exactly elsewhere.
            boolean isWindows = Os.isFamily("windows");
            StringBuffer sb;
            StringBuffer sbLocation = new StringBuffer();
            String envVal;
            Vector procEnv = Execute.getProcEnvironment();
            
            if (procEnv != null)
            {
                env = new String[procEnv.size()];
                procEnv.toArray(env);
            }

            sbLocation.append(envvarLocation.substring(1));
            // Backslashes become '/' before searching for the separator, so "$COBCPY\copy" and
            // "$COBCPY/copy" are handled alike.
            normalisePath(sbLocation);

            int separatorPos = sbLocation.indexOf("/");

            if (separatorPos == -1)
            {
                envVal = getEnvvarValue(env, sbLocation.toString(), isWindows);
            }
            else if (separatorPos == 0)
            {
                // Is it possible to get to here ?
                envVal = null;
            }
            else
            {
                // Get the environment variable name
                envVal = getEnvvarValue
                (
                    env,
                    sbLocation.substring(0, separatorPos),
                    isWindows
                );
            }

            // An unknown variable gives null, not an empty array.
            if (envVal == null)
            {
                return null;
            }

            // Split the environment variable locations
            String[] locations;
            
            if ((locations = getLocations(envVal)) != null)
            {
                // Has the optional directory name been specified ?
                if (separatorPos > 0)
                {
                    // Append the additional directory name/s to the base location
                    sb = new StringBuffer();

                    // Example on Windows: "$COBCPY\copy" with COBCPY="C:\cpy;D:\lib" yields
                    // {"C:/cpy/copy", "D:/lib/copy"}. With "$COBCPY/" only the trailing '/' is
                    // added to each location. An empty entry gives the directory name alone.
                    for (int j = 0; j < locations.length; j++)
                    {
                        String location = locations[j];
                        sb.setLength(0);
                        sb.append(location);
                        normalisePath(sb);

                        if ((sb.length() > 0) && (sb.charAt(sb.length() - 1) != '/'))
                        {
                            sb.append('/');
                        }

                        if (separatorPos + 1 < sbLocation.length())
                        {
                            sb.append(sbLocation.substring(separatorPos + 1));
                        }

                        locations[j] = sb.toString();
                    }
                }
            }
            else
            {
                locations = new String[0];
            }

            return locations;
        }
        
        return null;
    }
    
    /**
     * Returns null outside Eclipse, for an unknown id, or when any class or method lookup fails,
     * because every exception is swallowed. Callers must check for null.
     */
    public static Method getEclipseMethod(int methodId)
    {
        Method method = null;
        
        if (runningInEclipse() == false)
        {
            return method;
        }
        
        try
        {
            Class c;
            
            switch (methodId)
            {
                case METHOD_ID_CREATE_COMPILER_MARKERS:
                    c = Class.forName("com.norberen.eclipse.core.CompilerMessage");
                    method = c.getMethod
                    (
                        "createCompilerMarkers",
                        File.class,
                        Object[].class
                    );
                    break;

                case METHOD_ID_NEEDS_COMPILING:
                    c = Class.forName("com.norberen.eclipse.project.ProjectManager");
                    method = c.getMethod
                    (
                        "needsCompiling",
                        Object[].class,
                        String.class
                    );
                    break;

                case METHOD_ID_CREATE_MFBUILD_EXCEPTION:
                    c = Class.forName("com.norberen.eclipse.core.MfCoreException");
                    method = c.getMethod
                    (
                        "createMfBuildException",
                        String.class
                    );
                    break;

                case METHOD_ID_GET_COMPILER_MESSAGE:
                    c = Class.forName("com.norberen.eclipse.core.CompilerMessage");
                    method = c.getMethod
                    (
                        "getCompilerMessage",
                        Integer.class,
                        String.class
                    );
                    break;

                case METHOD_ID_GET_COMPILER_MESSAGE_SEVERITY:
                    c = Class.forName("com.norberen.eclipse.core.CompilerMessage");
                    method = c.getMethod
                    (
                        "getCompilerMessageSeverity",
                        Object.class
                    );
                    break;

                case METHOD_ID_CORE_PLUGIN_GETPLUGIN:
                    // Only the getPlugin method is cached. All other ids are looked up again on
                    // every call.
                    if (g_corePlugin == null)
                    {
                        c = Class.forName("com.norberen.eclipse.core.CorePlugin");
                        g_corePlugin = c.getMethod
                        (
                            "getPlugin",
                            new Class[0]
                        );
                    }
                    
                    method = g_corePlugin;
                    break;

                case METHOD_ID_CONSOLE_PRINTLN:
                    // consolePrintln is resolved on the runtime class of the plugin instance. If
                    // getPlugin returns null, the resulting exception is swallowed and null is
                    // returned.
                    method = getEclipseMethod(METHOD_ID_CORE_PLUGIN_GETPLUGIN);

                    if (method != null)
                    {
                        Object plugin = method.invoke(null, new Object[0]);

                        method = plugin.getClass().getMethod
                        (
                            "consolePrintln",
                            String.class,
                            Integer.class
                        );
                    }
                    break;

                case METHOD_ID_GET_PROJECT_HANDLE:
                    c = Class.forName("com.norberen.eclipse.project.ProjectManager");
                    method = c.getMethod
                    (
                        "getProjectHandle",
                        Object[].class,
                        String.class
                    );
                    break;

                case METHOD_ID_UPDATE_BUILD_STATE:
                    c = Class.forName("com.norberen.eclipse.project.ProjectManager");
                    method = c.getMethod
                    (
                        "updateBuildState",
                        Object[].class,
                        String.class,
                        Integer.class
                    );
                    break;
            }
        }
        catch (Exception e)
        {
        }
        
        return method;
    }
    
    public static String getEclipseProjectName(Project project)
    {
        // The name is cached in a static on the first call. Later calls ignore their project
        // argument, so the first project's property holds for the life of the class.
        if (g_eclipseProjectName == null)
        {
            String name = project.getProperty(PROPERTY_ECLIPSE_COBOL_PROJECT);

            // A missing or empty property is cached as "".
            if ((name == null) || (name.length() == 0))
            {
                name = "";
            }
            else
            {
                // When the value starts with a double quote, its first and last characters are
                // both dropped. For example, "\"My Proj\"" becomes "My Proj".
                if (name.charAt(0) == '\"')
                {
                    name = name.substring(1, name.length() - 1);
                }
            }

            g_eclipseProjectName = name;
        }
        
        return g_eclipseProjectName;
    }
    
    /**
     * Get a environment variables value
     * @param envVarName The environment variable name.
     * @return The value of the enviroment variable, null if it doesn't exist.
     */
    public static String getEnv(String envVarName)
    {
        String envVal = null;
        
        try
        {
            Class c;
            String className;
            String methodName;
            
            // Inside Eclipse the plugin's getEnv is used. Otherwise the COBOL runtime's cobgetenv
            // is used. Any reflection failure yields null.
            if (runningInEclipse())
            {
                className = "com.norberen.eclipse.project.CobolProjectPlugin";
                methodName = "getEnv";
            }
            else
            {
                className = "com.norberen.cobol.RuntimeSystem";
                methodName = "cobgetenv";
            }
            
            c = Class.forName(className);
            Method methodGetEnv = c.getMethod
            (
                methodName,
                String.class
            );

            envVal = (String)methodGetEnv.invoke(null, new Object[]{ envVarName});
        }
        catch (Exception e)
        {
        }

        return envVal;
    }
    
    /**
     * Get an environment variables value.
     * @param envvars All the environment variables (stored in name=value format).
     * @param envvarName The environment variable to lookup.
     * @param ignoreCase true to compare the names case insensitively.
     * @return The value or null.
     */
    public static String getEnvvarValue(String[] envvars, String envvarName, boolean ignoreCase)
    {
        String envVal = null;

        if (envvars != null)
        {
            StringBuffer sb = new StringBuffer();

            for (int i = 0; i < envvars.length; i++)
            {
                // Split the environment variable
                sb.setLength(0);
                sb.append(envvars[i]);
                
                int equalsPos;

                // Entries beginning with '=' have an empty name and are skipped. The first
                // matching entry wins.
                if ((equalsPos = sb.indexOf("=")) != 0)
                {
                    // Does the specified environment variable exist ?
                    String envName = sb.substring(0, equalsPos);
                    boolean match;
                    
                    if (ignoreCase == true)
                    {
                        match = (envName.compareToIgnoreCase(envvarName) == 0);
                    }
                    else
                    {
                        match = (envName.compareTo(envvarName) == 0);
                    }
                    
                    if (match == true)
                    {
                        // Yes
                        envVal = sb.substring(equalsPos + 1);

                        // Break out of the loop
                        break;
                    }
                }
            }
        }

        return envVal;
    }
    
    public static String getFullFileName(String[] paths, String fileName)
    {
        // Have any search paths been supplied ?
        if ( (paths != null) && (paths.length > 0) )
        {
            // Yes
            // Check if the file exists in one of the paths
            for (int i = 0; i < paths.length; i++)
            {
                File file;
                
                // The first search path holding an existing entry decides the result. If that
                // entry is a directory, null is returned and later paths are not tried.
                if ( (file = new File(paths[i], fileName)).exists() == true)
                {
                    // Found, but only a regular file is accepted
                    return file.isFile() ? file.getAbsolutePath(): null;
                }
            }
        }

        // When no search paths are given, or none contains the file, the name comes back
        // unchanged.
        return fileName;
    }
    
    public static String[] getLocations(String multiLocation)
    {
        String[] locations = null;

        if (multiLocation != null)
        {
            // String.split drops trailing empty entries, so "a;b;" gives {"a", "b"}.
            locations = multiLocation.split(File.pathSeparator);
        }

        return locations;
    }
    
    /**
     * Get the normalised directives. This involves removing
     * duplicate directives, removing negated names and ordering
     * the directives.
     * @param directives  A list of non-normalised directives.
     * @return The normalised directive list.
     */
    public static String[] getNormalisedDirectives(TypeDirectiveList.Directive[] directives)
    {
        String[] normalisedDirectives;
        
        if ( (directives == null) || (directives.length == 0) )
        {
            normalisedDirectives = new String[0];
        }
        else
        {
            StringBuffer sb;
            TypeDirectiveList.Directive directive;
            TypeDirectiveList.Directive[] temp;
            
            // Remove duplicate entries (last in wins)
            HashMap hashMap = new HashMap();
            sb = new StringBuffer();

            // Walking backwards means the last occurrence of a directive is the one kept.
            for (int i = directives.length - 1; i >= 0; i--)
            {
                if ( (directive = directives[i]) != null)
                {
                    String directiveName = directive.getName().toLowerCase();

                    sb.setLength(0);
                    sb.append(directiveName);

                    // Remove negated names
                    if (sb.indexOf("no") == 0)
                    {
                        directiveName = sb.substring(2);
                    }

                    if (hashMap.containsKey(directiveName) == false)
                    {
                        hashMap.put(directiveName, directive);
                    }
                }
            }
            
            // HashMap order is arbitrary, so the survivors must be ordered before they are output.
            Collection collection = hashMap.values();
            temp = new TypeDirectiveList.Directive[collection.size()];
            directives = (TypeDirectiveList.Directive[])collection.toArray(temp);
            
            // Order the directive list
            TypeDirectiveList.Directive.orderDirectives(directives);

            // Now build the directives
            normalisedDirectives = new String[directives.length];

            // Each entry becomes "NAME" or "NAME(value)", keeping the case it was given.
            for (int i = 0; i < directives.length; i++)
            {
                sb.setLength(0);
                sb.append(directives[i].getName());

                String directiveValue;

                if ( (directiveValue = directives[i].getValue()) != null)
                {
                    sb.append('(');
                    sb.append(directiveValue);
                    sb.append(')');
                }

                normalisedDirectives[i] = sb.toString();
            }
        }

        return normalisedDirectives;
    }
    
    /**
     * Get the short name of a given long file name.
     * @param longName The full long name of the file.
     * @return The short name or the long name if short names are not supported.
     */
    public static String getShortName(String longName)
    {
        String shortName = null;
        
        if (longName != null)
        {
            // The native routine writes the short name into this buffer.
            StringBuffer sb = new StringBuffer(1024);
            
            try
            {
                Method cobcallMethod;
                
                if ((cobcallMethod = getCobcallMethod()) != null)
                {
                    // Pass the long name and a buffer for output to cobcall
                    Object[] params = new Object[]
                    {
                        new StringBuffer(longName),
                        sb
                    };

                    cobcallMethod.invoke(null, new Object[]{ "mfcheckerjni_get_short_name", params });
                }
            }
            catch (Exception e)
            {
                shortName = null;
            }

            // If the native call is unavailable, fails or leaves the buffer empty, the long name
            // is returned. Null input returns null.
            shortName = sb.toString();

            if (shortName.length() == 0)
            {
                shortName = longName;
            }
        }

        return shortName;
    }
    
    /**
     * Normalise file and path names to use a forward slash ('/')
     * @param pathSpec  A StringBuffer object containing the file/path
     *                  name.
     */
    public static void normalisePath(StringBuffer pathSpec)
    {
        if (pathSpec != null)
        {
            for (int i = 0; i < pathSpec.length(); i++)
            {
                if (pathSpec.charAt(i) == '\\')
                {
                    pathSpec.setCharAt(i, '/');
                }
            }
        }
    }
    
    /**
     * Does the Cobol source file need compiling ? This is determined
     * by inspecting the target file, the idy file and the last
     * modified times of the source file, target file and idy file,
     * optionally followed by an additional check.
     * @param srcFile The Cobol source file.
     * @param tgtDir The location of the target file (generic directory from the perspective of the build file).
     * @param tgtType The target type (int, gnt or obj).
     * @param debug true if debug information is required, otherwise false.
     * @param projectHandles The project handles passed to the additional check.
     * @param checkNeedsCompiling The additional check, or null.
     * @return true if the source file needs compiling, otherwise false.
     */
    public static boolean needsCompiling
    (
        File srcFile,
        String tgtDir,
        int tgtType,
        boolean debug,
        Object[] projectHandles,
        Method checkNeedsCompiling
    )
    {
        String srcName = srcFile.getName();
        int extPos;
        
        // The extension is stripped only when the dot is not the first character, so ".cbl" keeps
        // its whole name.
        if ((extPos = srcName.lastIndexOf('.')) > 0)
        {
            // Remove file extensions
            srcName = srcName.substring(0, extPos);
        }
        
        if (tgtDir == null)
        {
            tgtDir = "./";
        }
        
        String ext;
        
        // Any target type other than INT or GNT maps to an object file: ".obj" on Windows and ".o"
        // elsewhere.
        switch (tgtType)
        {
            case ICobolCompileRunner.TARGET_TYPE_INT:
                ext = ".int";
                break;
                
            case ICobolCompileRunner.TARGET_TYPE_GNT:
                ext = ".gnt";
                break;
                
            default:
                ext = Os.isFamily("windows") ? ".obj": ".o";
                break;
        }
        
        File tgtFile = new File(tgtDir, srcName + ext);
        boolean needsCompiling = false;
        
        // A missing source, a missing target, or a target that is not a regular file always forces
        // a compile.
        if (srcFile.exists() && tgtFile.exists() && tgtFile.isFile())
        {
            long srcFileTime = srcFile.lastModified();
            long tgtFileTime = tgtFile.lastModified();
            
            // Equal timestamps count as up to date.
            if (srcFileTime > tgtFileTime)
            {
                needsCompiling = true;
            }
            else
            {
                boolean idyFileMiss = false;
                File idyFile = new File(tgtDir, srcName + ".idy");
                
                // With debug, the .idy file must exist and be no older than the source. Without
                // debug, a leftover .idy file forces a recompile.
                if (debug == true)
                {
                    if ((idyFile.exists() == false) || (srcFileTime > idyFile.lastModified()) )
                    {
                        idyFileMiss = true;
                    }
                }
                else
                {
                    if (idyFile.exists() == true)
                    {
                        idyFileMiss = true;
                    }
                }
                
                if (idyFileMiss == true)
                {
                    needsCompiling = true;
                }
                else
                {
                    // With no extra check, a target that has passed the time and .idy tests is up
                    // to date.
                    if (checkNeedsCompiling != null)
                    {
                        try
                        {
                            // Any failure in the extra check, including a null result being
                            // unboxed, forces a compile.
                            needsCompiling = (Boolean)checkNeedsCompiling.invoke
                            (
                                null,
                                new Object[]{ projectHandles, srcFile.getAbsolutePath() }
                            );
                        }
                        catch (Exception e)
                        {
                            needsCompiling = true;
                        }
                    }
                }
            }
        }
        else
        {
            needsCompiling = true;
        }
        
        return needsCompiling;
    }
    
    /**
     * Output the command line to a file (command file) so the
     * contents of the file can be printed out and executed.
     * @param file  The file name and location.
     * @param commandLine  The command line arguments.
     * @throws IOException 
     */
    public static void outputCommandLineToFile(File file, String[] commandLine) throws IOException
    {
        BufferedWriter writer = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            writer = new BufferedWriter(new FileWriter(file));
            
            // The program path in element 0 is quoted. The remaining arguments are written as
            // given, separated by single spaces. For example, {"cobol", "a.cbl", "int()"} gives
            // "cobol" a.cbl int().
            sb.append("@echo off\n");
            sb.append('\"');
            sb.append(commandLine[0]);
            sb.append('\"');
            sb.append(' ');

            for (int i = 1; i < commandLine.length; i++)
            {
                sb.append(commandLine[i]);
                sb.append(" ");
            }
            
            // Remove trailing space character
            sb.setLength(sb.length() - 1);
            
            writer.write(sb.toString());
            writer.newLine();            
        }
        finally
        {
            if (writer != null)
            {
                writer.close();
            }
            else
            {
                throw new IOException();
            }
        }
    }
    
    public static boolean runningInEclipse()
    {
        return g_runningInEclipse;
    }
    
    /**
     * Split a list of multi-paths separated by the path separator.
     * @param multiPaths  A list of paths separated by the path separator.
     * @return A list of strings containing each path.
     */
    public static String[] splitIntoPaths(String multiPaths)
    {
        String[] paths = null;
        
        // Returns null for null, empty or NUL-leading input. Otherwise each element is unquoted in
        // place.
        if ( (multiPaths != null) && (multiPaths.length() != 0) && (multiPaths.charAt(0) != 0) )
        {
            paths = multiPaths.split(File.pathSeparator);
            
            // Remove quotes
            unquotePaths(paths);
        }
        
        return paths;
    }
    
    public static void unquotePaths(String[] paths)
    {
        if (paths != null)
        {
            StringBuffer sb = new StringBuffer();
            
            for (int i = 0; i < paths.length; i++)
            {
                if ( (paths[i] != null) && (paths[i].length() != 0) )
                {
                    sb.setLength(0);
                    sb.append(paths[i]);
                    
                    // Is the path surrounded by quotes ('")
                    int endPos = sb.length();
                    
                    // A leading double quote drops both the first and the last character, whether
                    // or not the last one is a quote.
                    if (sb.charAt(0) == '\"')
                    {
                        paths[i] = sb.substring(1, endPos - 1);
                    }
                }
            }
        }
    }
}
