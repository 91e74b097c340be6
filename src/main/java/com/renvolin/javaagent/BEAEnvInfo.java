/*
 * Reads the raw bytecode of a named class from the class loader that defines it. It uses
 * reflection to reach loader internals that the public API does not expose. readBytes is the
 * single entry point: it tries a WebLogic loader's finder, then a URLClassLoader's ucp field, and
 * finally the public getResourceAsStream, and if all of these fail it logs loader details,
 * including IBM WebSphere loader internals. getField and invokeMethod do all the reflective
 * access. Both report problems through Debug or Log and return null instead of throwing, so every
 * caller treats null as "not found" and moves on to the next strategy. The object is a lazily
 * created singleton that keeps no per-call state.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Iterator;

/*
	File: BEAEnvInfo.java
		Retrieve class bytes from WebLogic environment.

*/

public class BEAEnvInfo
{

	private final static String LOG_TAG = "BEAEnvInfo";
	
	/**
	 * Read once, when the class loads. When true, failure paths log extra detail such as the
	 * finder's class path.
	 */
	public static boolean _trace = PropertyFile.getBoolean( "BEAEnvInfo.Trace" );

	// Exclude using URLClassLoader's ucp.getResource().
	private static boolean SUPPRESS_URL_CLASSLOADER = 
		PropertyFile.getBoolean( "BEAEnvInfo.SuppressURLClassLoader" );
	/**
	 * A loader counts as WebLogic's only when its class name both starts with this package prefix
	 * and ends with the suffix below.
	 */
	private final static String WL_CLASSLOADER_CLASSNAME_PFX = 
		"weblogic.utils.classloaders.";
	private final static String WL_CLASSLOADER_CLASSNAME_SFX =
		"ClassLoader";
	private final static String WL_CLASSLOADER_METHODNAME = "getAnnotation";
	private final static String WL_ANNOTATION_CLASSNAME =
		"weblogic.utils.classloaders.Annotation";
	private final static String WL_ANNOTATION_METHODNAME = 
		"getApplicationName";
	private final static String WL_ANNOTATION_MODULENAME =
		"getModuleName";

	private final static String WS_CLASSLOADER_CLASSNAME_PFX =
		"com.ibm.ws.classloader.";
	private final static String WS_CLASSLOADER_CLASSNAME_SFX =
		"ClassLoader";

	/**
	 * Passed to getMethod and invoke for no-argument calls, so no call has to allocate a new empty
	 * array.
	 */
	private final static Class [] EMPTY_CLASS_ARRAY = new Class[0];
	private final static Object [] EMPTY_OBJECT_ARRAY = new Object[0];

	private static BEAEnvInfo _envInfo = null;

	/**
	 * Creates the one instance on the first call; later calls return the same object.
	 */
	public static BEAEnvInfo getInstance()
	{
		if( _envInfo == null )
		{
			_envInfo = new BEAEnvInfo();	
		}		

		return _envInfo;
	}

	private BEAEnvInfo()
	{
	}

	private boolean isBeaLoaderClass(Class loaderClass)
	{
		String className = loaderClass.getName();
		return ( className.startsWith( WL_CLASSLOADER_CLASSNAME_PFX )
			&& className.endsWith( WL_CLASSLOADER_CLASSNAME_SFX ) );
	}
	private boolean isIBMLoaderClass(Class loaderClass)
	{
		String className = loaderClass.getName();
		return ( className.startsWith( WS_CLASSLOADER_CLASSNAME_PFX )
			&& className.endsWith( WS_CLASSLOADER_CLASSNAME_SFX ) );
	}

	/**
	 * Strategies run in a fixed order, and each later one runs only if the earlier ones left bytes
	 * null: the WebLogic finder path, then the URLClassLoader ucp path unless suppressed, then
	 * getResourceAsStream for any loader type. The suppress flag skips only the ucp path; WebLogic
	 * loaders and the stream fallback are still tried. Returns null when every strategy fails.
	 */
	byte [] readBytes( ClassLoader loader, String className )
	{
		// Given a classname to load, ask ClassLoader for bytecode.
		// WebLogic ClassLoaders are not particularly accessible.
		// We do our best here, but there's no guarantee.

		byte [] bytes = null;
		Class loaderClass = loader.getClass();

		if( isBeaLoaderClass( loaderClass ) )
		{
			// Get bytes from BEA repository
			bytes = getBEAClassLoaderBytes( loader, loaderClass, className );
		}
		else if( SUPPRESS_URL_CLASSLOADER )
		{
			// Do nothing
		}
		else if( loader instanceof URLClassLoader )
		{
			// Discover via the loader's ucp.getResource()
			bytes = getURLClassLoaderBytes( loader, loaderClass, className );
		}

		// Also reached for loaders of any other type, and after a strategy above returned null.
		if( bytes == null )
		{
			// Try getResourceAsStream() as last resort
			bytes = getResourceStreamBytes( loader, loaderClass, className );

			if( bytes != null )
			{
				Debug.info.msg( LOG_TAG, "readBytes: getResourceAsStream: ",
					loaderClass.getName() );
			}
		}

		if( bytes == null )
		{
			Debug.info.msg( LOG_TAG, "readBytes: null: ", 
				className, " ", loaderClass.getName(), 
				" ", loader.toString() );

			// IBM loader details are logged only as diagnostics; they never change the null
			// result.
			if( isIBMLoaderClass( loaderClass ) )
			{
				logIBMLoaderInfo( loader, className );
			}

		}

		return bytes;
	}

	/**
	 * Reads the loader's "finder" field, calls getClassSource(className) on it and returns that
	 * source's getBytes() result. Each step returns null on failure. With tracing on, a missing
	 * source or missing bytes also logs the finder's class path to help explain the miss.
	 */
	private byte [] getBEAClassLoaderBytes( ClassLoader loader, 
		Class loaderClass, String className )
	{
		byte [] bytes = null;

		Object finder = getField( loader, "finder", className );
		if( finder == null )
		{
			Debug.warn.msg( LOG_TAG, className, " null Finder ",
				loaderClass.getName() );
			return( null );
		}

		if( _trace )
		{
			Debug.info.msg( LOG_TAG, className, 
				" ", finder.getClass().getName(), 
				" ", finder.toString() );
		}

		Object [] finderMethodArgs =
		{
			className
		};
		// Argument types are taken from the runtime classes of the arguments, so this looks up
		// getClassSource(String).
		Object source = invokeMethod( finder, "getClassSource", 
			finderMethodArgs, className );

		if( source == null )
		{
			if( _trace )
			{
				Debug.warn.msg( LOG_TAG, className, " null Source ",
					loaderClass.getName() );

				String finderClassName = finder.getClass().getName();

				String classPath = (String) invokeMethod( finder, "getClassPath",
					EMPTY_OBJECT_ARRAY, finderClassName );

				Debug.info.msg( LOG_TAG, finderClassName, " classpath ", classPath );
			}
			return( null );
		}

		bytes = (byte []) invokeMethod( source, "getBytes", 
			EMPTY_OBJECT_ARRAY, className );

		if( bytes == null && _trace )
		{
			String finderClassName = finder.getClass().getName();

			String classPath = (String) invokeMethod( finder, "getClassPath",
				EMPTY_OBJECT_ARRAY, finderClassName );

			Debug.info.msg( LOG_TAG, finderClassName, " classpath ", classPath );
		}

		return( bytes );
	}

	/**
	 * Reads the URLClassLoader's private "ucp" field, calls its getResource(String, boolean) with
	 * false, then calls getBytes() on the returned resource.
	 */
	private byte [] getURLClassLoaderBytes( ClassLoader loader, 
		Class loaderClass, String className )
	{
		// Get the loader's private "ucp" field

		Object ucp = getField( loader, "ucp", className );
		if( ucp == null )
		{
			Debug.warn.msg( LOG_TAG, className, " null ucp ",
				loaderClass.getName() );
			return( null );
		}

		if( _trace )
		{
			Debug.info.msg( LOG_TAG, className, 
				" ", ucp.getClass().getName(), 
				" ", ucp.toString() );
		}

		// Turns the class name into a resource path, e.g. com.example.Foo becomes
		// com/example/Foo.class.
		String path = className.replace( '.', '/' ).concat( ".class" );

		Object [] ucpMethodArgs =
		{
			path,
			Boolean.FALSE
		};

		// Types are given explicitly because the shorter invokeMethod would derive Boolean.class
		// from Boolean.FALSE, and getMethod would then not match a primitive boolean parameter.
		Class [] ucpArgTypes =
		{
			path.getClass(),
			boolean.class
		};

		Object resource = invokeMethod( ucp, "getResource", 
			ucpMethodArgs, ucpArgTypes, className );

		if( resource == null )
		{
			if( _trace )
			{
				Debug.warn.msg( LOG_TAG, className, " null Resource ",
					loaderClass.getName() );
			}
			return( null );
		}

		return( (byte []) invokeMethod( resource, "getBytes", 
			EMPTY_OBJECT_ARRAY, className ) );
	}
	
	/**
	 * Works with any ClassLoader through its public resource API. Returns null when no stream
	 * exists or when reading throws IOException, which is logged.
	 */
	private byte [] getResourceStreamBytes( ClassLoader loader, 
		Class loaderClass, String className )
	{
		byte [] bytes = null;

		String path = className.replace( '.', '/' ).concat( ".class" );

		InputStream inStream = null;
		try
		{

			// This lookup only feeds the trace message; the bytes come from the stream opened
			// below.
			Object pathUrl = loader.getResource( path );
			if( pathUrl == null && _trace )
			{
				Debug.warn.msg( LOG_TAG, 
					"getResourceStreamBytes: no resource for ",
					path, " ", loaderClass.getName() );
			}

			inStream = loader.getResourceAsStream( path );
			if( inStream == null )
			{
				if( _trace )
				{
					Debug.warn.msg( LOG_TAG, 
						"getResourceStreamBytes: no stream for ",
						path, " ", loaderClass.getName() );
				}
				return( null );
			}

			if( _trace )
			{
				Debug.info.msg( LOG_TAG, 
					"getResourceStreamBytes: found stream for ",
					path, " ", loaderClass.getName() );
			}

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			byte [] buf = new byte[4096];
			int len = 0;

			// Copies in 4096-byte chunks until read returns -1, so a class of any size ends up
			// whole in outStream; a 10000-byte class arrives in reads of 4096, 4096 and 1808
			// bytes.
			while( ( len = inStream.read( buf, 0, buf.length ) ) != -1 )
			{
				outStream.write( buf, 0, len );
			}

			bytes = outStream.toByteArray();
		}
		catch( IOException ioe )
		{
			Log.warn.recordException( ioe, "BEAEnvInfo: " + className );
		}
		finally
		{
			// The stream holds a file or jar handle, on success and failure alike.
			if( inStream != null )
			{
				try
				{
					inStream.close();
				}
				catch( IOException ioe )
				{
				}
			}
		}

		return( bytes );
	}

	/**
	 * Diagnostic only. Calls the loader's no-argument method of this name to get its current
	 * compound loader. It then logs that loader's class and toString, plus the contents of its
	 * protectedPrefixes field (cast to String[]) and badResources field (cast to a HashSet of
	 * String) when they are present.
	 */
	private void logIBMLoaderInfo( ClassLoader loader, String className )
	{
		Object compoundLoader = invokeMethod( loader, "getCurrentClassLaoder", 
			EMPTY_OBJECT_ARRAY, className );

		if( compoundLoader == null )
		{
			Debug.info.msg( LOG_TAG, "IBMLoaderInfo: CurrentClassLoader null" );
			return;
		}

		String compoundClassName = compoundLoader.getClass().getName();
		Debug.info.msg( LOG_TAG, "IBMLoaderInfo: CurrentClassLoader ", compoundClassName );
		Debug.info.splitMsg( LOG_TAG, "IBMLoaderInfo: CurrentClassLoader ", compoundLoader.toString() );
			
		Object prefixObj = getField( compoundLoader, "protectedPrefixes", compoundClassName );
		if( prefixObj != null )
		{
			String [] prefixes = (String []) prefixObj;
			Debug.info.msg( LOG_TAG, "IBMLoaderInfo: prefixes: ", prefixes.length );
			for( int k = 0; k < prefixes.length; k++ )
			{
				Debug.info.msg( LOG_TAG, "IBMLoaderInfo: prefix[ ", k, " ] = ", prefixes[k] );
			}
		}

		Object resourcesObj = getField( compoundLoader, "badResources", compoundClassName );
		if( resourcesObj != null )
		{
			HashSet badResources = (HashSet) resourcesObj;
			Debug.info.msg( LOG_TAG, "IBMLoaderInfo: badResources: ", badResources.size() );
			for( Iterator it = badResources.iterator(); it.hasNext(); )
			{
				String resource = (String) it.next();
				Debug.info.msg( LOG_TAG, "IBMLoaderInfo: badResource: ", resource );
			}
		}

	}

	/**
	 * Searches the object's class and then each superclass for a declared field of this name,
	 * stopping before java.lang.Object, so private fields declared in a parent class are found
	 * too. Returns the field's value, or null when the field is absent, access is refused or it
	 * holds null; tag only labels log messages.
	 */
	private Object getField( Object obj, String fieldName, String tag )
	{
		Class objClass = obj.getClass();
		Field field = null;

		while( ( field == null )
			&& !objClass.getName().equals( "java.lang.Object" ) )
		{
			try
			{	
				field = objClass.getDeclaredField( fieldName );
			}
			catch( NoSuchFieldException nsfe )
			{
				// No need to log
				objClass = objClass.getSuperclass();
			}
		}

		if( field == null )
		{	
			Debug.warn.msg( LOG_TAG, tag, " no such field: ", fieldName );
			return( null );
		}

		Object result;
		try
		{	
			// For private fields:
			field.setAccessible( true );
			result = null;
		}

		catch( SecurityException se )
		{
			Log.recordException( se, objClass.getName() );
			return( null );
		}

		// Read the field

		try
		{
			result = field.get( obj );
		}

		catch( IllegalAccessException iae )
		{
			Log.recordException( iae, tag );
		}

		return( result );
	}

	/**
	 * Derives parameter types from each argument's runtime class, so it fits only methods whose
	 * declared parameter types equal those classes exactly. No argument may be null here, or
	 * getClass throws.
	 */
	private Object invokeMethod( Object obj, String methodName,
		Object [] methodArgs, String tag )
	{
		Class [] argTypes;

		if( methodArgs.length == 0 )
		{
			argTypes = EMPTY_CLASS_ARRAY;
		}
		else
		{
			argTypes = new Class[ methodArgs.length ];
			for( int k = 0; k < methodArgs.length; k++ )
			{
				argTypes[k] = methodArgs[k].getClass();
			}
		}

		return( invokeMethod( obj, methodName, methodArgs, argTypes, tag ) );
	}

	/**
	 * Looks the method up with getMethod, which finds public methods declared on the class or
	 * inherited, and invokes it. Returns the method's result, or null when the method is missing,
	 * access is refused or the call throws; a void method also yields null.
	 */
	private Object invokeMethod( Object obj, String methodName,
		Object [] methodArgs, Class [] argTypes, String tag )
	{
		Class objClass = obj.getClass();
		Method objMethod = null;

		try
		{	
			objMethod = objClass.getMethod( methodName, argTypes );
		}
		catch( NoSuchMethodException nsme )
		{
			Debug.warn.msg( LOG_TAG,
				objClass.getName(), " no such method: ",
				methodName );
			return( null );
		}

		Object result;
		try
		{	
			// For private methods:
			objMethod.setAccessible( true );
			result = null;
		}

		catch( SecurityException se )
		{
			Log.recordException( se, objClass.getName() );
			return( null );
		}

		// method call. the result may be null if invoke fails
		try
		{	
			result = objMethod.invoke( obj, methodArgs );
		}
		catch( IllegalAccessException iae )
		{
			Log.recordException( iae, LOG_TAG );
			Debug.warn.msg( LOG_TAG, 
				objClass.getName(), " invoke failed for ",
				tag );
			result = null;
		}
		catch( InvocationTargetException ite )
		{
			Log.recordException( ite, LOG_TAG );
			Debug.warn.msg( LOG_TAG, 
				objClass.getName(), " invoke failed for ",
				tag );
			result = null;
		}

		return( result );
	}

}
