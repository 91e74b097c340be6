/*
 * Starts the management implementations named by the system properties multimanagement1,
 * multimanagement2 and so on, in that order. Each property is parsed into a class name and a class
 * path. A class loader is built over that path, and the class is loaded, initialized and
 * instantiated through its no-argument constructor. Load and instantiation failures are logged
 * rather than thrown, so one bad entry does not stop the ones after it.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Log;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

public class JRockitMultiManagement {

  private static final String LOG_TAG = "JRockitMultiManagement";
  private static final String DEFAULT_SERVER_CLASS = "com.jrockit.management.rmp.RmpSocketListener";  

  public JRockitMultiManagement() {
    // Run the configured management implementations
    int i = 1;
    while (parseManagementSettings(i++));
  }

  @SuppressWarnings("unused")
  private void runXmanagement() {
    String server = System.getProperty("java.home") + "/lib/managementserver.jar";
    String classname = DEFAULT_SERVER_CLASS;
    instantiateManagementClass(server, classname);
  }


  private boolean parseManagementSettings(int index) {
    String prop = System.getProperty("multimanagement" + index);
    String classpath = "";
    String classname = null;
       
    if (prop == null) return false; else if (prop == null || "".equals(prop)) return true;
    int start = 0;
    // Parses comma-separated name=value pairs. For "class=a.B,classpath=x.jar", the first pass
    // reads class=a.B, start moves past the comma, and the second pass reads classpath=x.jar.
    // Unknown names are ignored, and when no '=' remains, an error is logged and parsing stops.
    while (true) {
      int eq			= prop.indexOf('=', start);
      int comma		= prop.indexOf(',', start);
      if (eq	== -1) {
        Log.err.msg(LOG_TAG, "ERROR: illegal argument: " + prop);
        break;
      }			
    
      String name		= prop.substring(start, eq);
      String value;
      if (comma == -1)	value = prop.substring(eq+1);
      else				value = prop.substring(eq+1, comma);			
    
      if (name.equals("class"))			classname		= value;
      else if (name.equals("classpath"))	classpath		= value;    

      if (comma == -1) break;
      start = comma+1;
    }
    // For the default server class, any given classpath is replaced by the management server jar
    // under java.home.
    if (DEFAULT_SERVER_CLASS.equals(classname)) {
      // Setup the classpath for the server
      classpath		= System.getProperty("java.home") + "/lib/managementserver.jar";
    }
    instantiateManagementClass(classpath, classname);
    return true;
  }	


  private void instantiateManagementClass(String classpath, String classname) {
    URLClassLoader loader = null;
       
    try {
        if(classpath != null){
            // Each entry of the path, split on the platform path separator, becomes a file URL; an
            // empty classpath gives a loader with no URLs.
            StringTokenizer st = new StringTokenizer(classpath, File.pathSeparator);
            
            URL[] urls = new URL[st.countTokens()];
            for ( int i = 0; i < urls.length; i++ ) {               
               String path = st.nextToken();
               File f = new File(path);
               urls[i] = f.toURL();
            }
            loader = new URLClassLoader(urls);
         }
    } catch (MalformedURLException me) {
        Log.err.msg(LOG_TAG, "Error: Tried to add an invalid URL to the classpath! Message: " + me.getMessage());
    }
       

    try {		
        // Passing true runs the class's static initialization before the instance is created.
        Class.forName(classname, true, loader).newInstance();
    } catch (ClassNotFoundException cnfe) {
        Log.err.msg(LOG_TAG, "[JRockit] ERROR: class " + classname + " not found.");
    } catch (Exception e) {		
        Log.err.msg(LOG_TAG, "[JRockit] ERROR: failed to initialize class " + classname + ".");
    }
  }

}
