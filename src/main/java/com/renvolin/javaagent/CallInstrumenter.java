/*
 * Rewrites a class's bytecode with BCEL so that each ordinary method first prints "entering
 * Class:method()" to System.err. hookClass works on the parsed JavaClass carried by the request.
 * It makes sure the constant pool holds references to System.err and PrintStream.println(String),
 * then passes each eligible method through instrumentMethod. Finally it installs the final
 * constant pool and the new methods before serializing. registerClass and parseClass keep no
 * state, so each hookClass call stands alone.
 */
package com.renvolin.javaagent;

import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;

import java.util.Arrays;
import java.util.List;

import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.ConstantPool;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.INVOKEVIRTUAL;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

/*
	File: CallInstrumenter.java
		Injects an "entering" trace message on System.err
		at the start of each method in Java bytecode.

*/

class CallInstrumenter implements Instrumenter
{

	private final static String LOG_TAG = "CallInstrumenter";

	public static final boolean _trace = 
		PropertyFile.getBoolean( "CallInstrumenter.Trace" );

	/**
	 * Always false, whatever the _trace property says.
	 */
	public boolean isTrace()
	{
		return( false );
	}

	private final static String CONSTRUCTOR = "<init>";
	private final static String CLASS_INITIALIZER = "<clinit>";

	/**
	 * Methods with these names are left untouched and logged as skipped.
	 */
	private final static String [] FORCE_EXCLUDES =
	{
		"destroy"
	};

	private final static List _forceExcludeList = 
		Arrays.asList( FORCE_EXCLUDES );

	/**
	 * The helper is accepted but not kept.
	 */
	CallInstrumenter( InstrumenterHelper instHelper )
	{
	}

	/**
	 * True because hookClass reads request.javaClass and returns null without it.
	 */
	public boolean needsJavaClass()
	{
		return( true );
	}

	public void registerClass( String className, JavaClass javaClass )
	{
		// No need to keep any class information
	}

	public void parseClass( InstrumentationRequest request, String loaderDesc )
	{
		// No need to parse class information
	}

	/**
	 * Returns the rewritten bytes, or null when the request carries no parsed class.
	 */
	public byte [] hookClass( InstrumentationRequest request, LoaderHelper loadHelper )
	{
		long before = System.currentTimeMillis();

		String className = request.className;

		JavaClass javaClass = request.javaClass;

		if( javaClass == null )
		{
			Log.err.msg( LOG_TAG, "Null JavaClass for ", className );
			return( null );
		}

		ConstantPool cp = javaClass.getConstantPool();
		ConstantPoolGen cpg = new ConstantPoolGen( cp );
		int oldSize = cpg.getSize();

		// Extra items in the constant pool for access to stderr
		// by injected bytecode

		String sysErrClassName = "java.io.PrintStream";
		ObjectType sysErrType = new ObjectType( sysErrClassName );
		String sysErrSig = sysErrType.getSignature();
		// Reuses an existing constant pool entry when the class already refers to System.err and
		// adds one only when the lookup returns a negative index, so the pool gains no duplicate;
		// println is handled the same way.
		int systemErr = 
			cpg.lookupFieldref( "java.lang.System", "err", sysErrSig );
		if( systemErr < 0 )
		{
			systemErr =
				cpg.addFieldref( "java.lang.System", "err", sysErrSig );
		}
		
		Type [] printlnArgTypes = { Type.STRING };
		String printlnSig = 
			Type.getMethodSignature( Type.VOID, printlnArgTypes );
		int println = 
			cpg.lookupMethodref( sysErrClassName, "println", printlnSig );
		if( println < 0 )
		{
			println =
				cpg.addMethodref( sysErrClassName, "println", printlnSig );
		}

		Method [] methods = javaClass.getMethods();

		for( int k = 0; k < methods.length; k++ )
		{
			Method method = methods[k];
			String methodName = method.getName();

			// Constructors and static initializers are left unchanged.
			if( methodName.equals( CONSTRUCTOR ) ||
				methodName.equals( CLASS_INITIALIZER ) )
			{
			}
			else if( _forceExcludeList.contains( methodName ) )
			{
				Debug.warn.msg( LOG_TAG, 
					className, " skipping ", methodName );
			}
			else
			{ 
				Method newMethod = instrumentMethod( cpg, className, methodName,
					method, systemErr, println );
				if( newMethod != null )
				{
					methods[k] = newMethod;
				}
			}
		}

		// The pool is finalized only after every method is processed, because each
		// instrumentMethod call adds a string constant to cpg.
		javaClass.setConstantPool( cpg.getFinalConstantPool() );

		if( _trace ) 
		{
			int newSize = javaClass.getConstantPool().getLength();
			Debug.info.msg( LOG_TAG, 
				"hookClass: ", className, " constant pool size was ",
				oldSize, " now ", newSize );

		}

		javaClass.setMethods( methods );

		byte [] newbytecode = javaClass.getBytes();

		long after = System.currentTimeMillis();

		int oldLen = request.bytecode.length;
		int newLen = newbytecode.length;
		String status = "not hooked ";
		// Status comes only from comparing lengths, e.g. 1200 bytes in and 1350 bytes out logs
		// "hooked".
		if( newLen > oldLen ) status = "hooked ";
		
		Log.info.msg( LOG_TAG, 
			new StringBuffer()
				.append( status )
				.append( className )
				.append( " elapsed " )
				.append( (int) ( after - before ) )
				.append( "ms  " )
				.append( request.propFileRule ) 
				.append( " " )
				.append( loadHelper.getLoaderDesc() )
				.append( " " )
				.append( oldLen )
				.append( "/" )
				.append( newLen )
				.toString() );

		return( newbytecode );
	}

	/**
	 * Returns a copy of the method with three instructions added at its start. Returns null for
	 * native, abstract or body-less methods, so the caller keeps the original.
	 */
	private Method instrumentMethod( ConstantPoolGen cpg, String className,
		String methodName, Method method, int systemErr, int println )
	{
		Code code = method.getCode();

		if( method.isNative() || method.isAbstract()
			|| ( code == null ) )
		{
			// Nothing to do for native, abstract, or code-less methods
			return( null );
		}

		MethodGen mg = new MethodGen( method, className, cpg );

		InstructionList ilist = mg.getInstructionList();

		ilist.getStart();
	
		// Each method gets its own string constant, e.g. "entering com.example.Foo:run()".
		int stringConst = cpg.addString(
			new StringBuffer()
				.append( "entering " )
				.append( className ) 
				.append( ":" )
				.append( methodName ) 
				.append( "()" )
				.toString() );

		// Code to call System.err.println( "entering m()" );

		InstructionHandle ih =
			ilist.insert( new GETSTATIC( systemErr ) );
		// Each append goes after the previous handle, so GETSTATIC, LDC and INVOKEVIRTUAL run in
		// that order before the method's original first instruction.
		ih = ilist.append( ih, new LDC( stringConst ) );
		ih = ilist.append( ih, new INVOKEVIRTUAL( println ) );

		mg.removeNOPs();
		// Max stack is recomputed because the injected code holds the stream and the string on the
		// stack together before the call.
		mg.setMaxLocals();
		mg.setMaxStack();

		Method newMethod = mg.getMethod();
		ilist = mg.getInstructionList();

		// The instruction list is released only after getMethod has built the new Method from it.
		ilist.dispose();
		
		return( newMethod );
	}

}
