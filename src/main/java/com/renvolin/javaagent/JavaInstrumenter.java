/*
 * Rewrites class files with BCEL so that selected methods record timing and call counts in a
 * shared metrics table or, when EnableIndirect is set, call static hooks in the Indirect class.
 * hookClass merges the special-call tables of a class's ancestors, walks its methods and passes
 * each eligible one to instrumentMethod, which wraps the whole body with callee metrics and chosen
 * call sites with caller metrics. Each probe point gets a private static field whose
 * initialization is queued per class and emitted by patchClassInitializer once all methods are
 * done. Per-thread ClassContext and MethodContext objects are reused, so their reset must run
 * before each class and method.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;
import com.renvolin.common.RuleProperty;
import com.renvolin.util.CallGraphHelper;
import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.TupleMap;
import com.renvolin.util.TwoWayMap;
import com.renvolin.util.Util;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.bcel.classfile.Code;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.AALOAD;
import org.apache.bcel.generic.ACONST_NULL;
import org.apache.bcel.generic.ALOAD;
import org.apache.bcel.generic.ASTORE;
import org.apache.bcel.generic.ATHROW;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.CodeExceptionGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.DUP;
import org.apache.bcel.generic.DUP2;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.GETSTATIC;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IADD;
import org.apache.bcel.generic.IALOAD;
import org.apache.bcel.generic.IASTORE;
import org.apache.bcel.generic.ICONST;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFNULL;
import org.apache.bcel.generic.ILOAD;
import org.apache.bcel.generic.INVOKEINTERFACE;
import org.apache.bcel.generic.INVOKESTATIC;
import org.apache.bcel.generic.ISTORE;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.InvokeInstruction;
import org.apache.bcel.generic.JSR;
import org.apache.bcel.generic.L2I;
import org.apache.bcel.generic.LDC;
import org.apache.bcel.generic.LLOAD;
import org.apache.bcel.generic.LSTORE;
import org.apache.bcel.generic.LSUB;
import org.apache.bcel.generic.LocalVariableGen;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.NOP;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.PUTSTATIC;
import org.apache.bcel.generic.RET;
import org.apache.bcel.generic.RETURN;
import org.apache.bcel.generic.ReturnInstruction;
import org.apache.bcel.generic.Type;

/**
 * Instruments Java classes.
 */
public class JavaInstrumenter implements Instrumenter {

	private static final String LOG_TAG = "JavaInstrumenter";
	
	public static boolean _trace = PropertyFile.getBoolean("JavaInstrumenter.Trace", false);

	/**
	 * Flag enables logging of detailed instrumentation statistics
	 */
	private static boolean LOG_RULESTATS = PropertyFile.getBoolean("JavaInstrumenter.LogRuleStats", false);
	/**
	 * Adds per-class detail to logRuleStats output; it has effect only when LOG_RULESTATS caused
	 * the stats logger to be registered.
	 */
	private static boolean RULESTATS_TRACE = PropertyFile.getBoolean("JavaInstrumenter.RuleStats.Trace", false);


	private static final int MAX_STRING_LEN = 255;

	private static final int MAX_TEXT_LEN = 2550;

	private static final String METHOD_SEPARATOR = "#";
	
	/**
	 * Type of one metrics row, int[]; the row fetched from Metrics.metrics is kept in a synthetic
	 * local of this type.
	 */
	private static final ArrayType TABLE_TYPE = new ArrayType(Type.INT, 1);
	
	private static final String CONSTRUCTOR = "<init>";
		

	private static final String CLASS_INITIALIZER = "<clinit>";

	/**
	 * Set this property to true to instrument leaf methods
	 */
	private static final boolean INCLUDE_LEAF_METHODS;

	/**
	 * When false, every static method, including those the rule would match, is skipped by
	 * hookClass.
	 */
	private static final boolean INCLUDE_STATIC_METHODS;

	/**
	 * Flag to enable indirect probe point calls. In this mode, each call to a probe point
	 * is indirect via an external method, located by default in class Indirect.
	 */
	static final boolean INDIRECT;
	
	/**
	 * Flag to hook servlet and JSP service methods
	 */
	private static final boolean INDIRECT_SERVICE;

	/**
	 * Flag to hook any SQL operation, e.g., java.sql.Connection.prepareCall(), java.sql.Statement.execute()
	 */
	private static final boolean INDIRECT_SQL;

	/**
	 * Flag to enable the metric row of every indirect callee probe point, not just
	 * those of special calls with preEnable set
	 */
	private static final boolean INDIRECT_ALL;

	private static final String METRIC_CLASSNAME = "com.renvolin.javaagent.Metrics";
	private static final String METRIC_FIELDNAME = "metrics";
	/**
	 * Signature of Metrics.metrics, a three-level int array "[[[I" indexed by segment, row and
	 * then slot; its presence in a class's constant pool is also how hookClass spots an already
	 * hooked class.
	 */
	private static final String METRIC_FIELDSIG = new ArrayType(Type.INT, 3).getSignature();


	private static final String CLOCK_CLASSNAME = "com.renvolin.javaagent.ClockThread";
	private static final String CLOCK_FIELDNAME = "currentTimeMillis";
	/**
	 * Signature "J": the clock field is a long, read with GETSTATIC at entry and exit of every
	 * direct-mode patch.
	 */
	private static final String CLOCK_FIELDSIG = Type.LONG.getSignature();

	private static final String INDIRECT_CLASSNAME = "com.renvolin.javaagent.Indirect";
	private static final String INDIRECT_METHODNAME_PRE = "pre";
	private static final String INDIRECT_METHODNAME_POST = "post";
	private static final String INDIRECT_METHODNAME_PREPREPARE = "prePrepare";
	private static final String INDIRECT_METHODNAME_POSTPREPARE = "postPrepare";
	private static final String INDIRECT_METHODNAME_PRESQL = "preSQL";
	private static final String INDIRECT_METHODNAME_ADDBATCH = "addBatch";
	private static final String INDIRECT_METHODNAME_PRESERVICE = "preService";
	private static final String INDIRECT_METHODNAME_LOGEX = "logException";
	private static final String INDIRECT_METHODNAME_GETPROBEPOINT = "getProbePoint";
	private static final String INDIRECT_METHODNAME_INITEX = "initializerException";
	

	private static final Type TYPE_PROBEPOINT = Type.getType(ProbePoint.class);
	private static final Type TYPE_PATHCONTEXT = Type.getType(PathContext.class);
	
	/**
	 * Wildcard signature: a special registered with it matches every overload of its method name;
	 * lookupSpecial tries the exact signature first.
	 */
	private static final String ANY_SIG = "*";

    /**
     * Seeds for synthetic local variable names, also used as keys in MethodContext.lvarMap;
     * createLocalVariableName prefixes underscores when a seed clashes with an existing local, so
     * "_p" may become "__p".
     */
    private static final String LVAR_PATHCONTEXT = "_p";
    private static final String LVAR_TABLEROW = "_t";
    private static final String LVAR_CLOCK = "_k";
    // A call site's own row and clock, so that its patches leave the method's _t and _k alone.
    private static final String LVAR_CALL_TABLEROW = "_ct";
    private static final String LVAR_CALL_CLOCK = "_ck";
    private static final String LVAR_THROWABLE = "_e";
    private static final String LVAR_RETVAL = "_r";
    private static final String LVAR_RETADDR = "_a";
    private static final String LVAR_CTXPATH = "_c";
    private static final String LVAR_LOGEXCEPTION = "_l";
    
	/**
	 * Shared empty arrays for the argument types and names of the no-argument static methods built
	 * by patchClassInitializer.
	 */
	private static final Type[] EMPTY_TYPE_ARRAY = new Type[0];
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	// access flags private | static
	private static final int PRIVATE_STATIC = 10;

	
	/**
	 * Default pre/post injector used when a method has no special call of its own.
	 */
	private static final IndirectCall INDIRECT_CALL;
	
	/**
	 * Assigned only in initIndirect, so they stay null unless that method gets far enough;
	 * ClassContext.getMethodIndex turns them into constant-pool method references.
	 */
	private static MethodRef INDIRECT_PRE_METHODREF;
	private static MethodRef INDIRECT_POST_METHODREF;
	private static MethodRef INDIRECT_LOGEX_METHODREF;
	private static MethodRef INDIRECT_GETPROBEPOINT_METHODREF;
	private static MethodRef INDIRECT_INITEX_METHODREF;
	
	private final CallGraphHelper _callGraphHelper;
	private final ClassDirectory _classDir;
	private final InstrumenterHelper _instHelper;
	
	
	/**
	 * One ClassContext per thread, created with its MethodContext already linked; hookClass reuses
	 * it for every class that thread hooks.
	 */
	private final ThreadLocal _localClassContext;
	
	/**
	 * Keyed by the class or interface name that declares a special method; each value is a
	 * TupleMap from (method name, signature) to a SpecialCall. The pre map drives the entry patch,
	 * the post map the exit patch.
	 */
	private final Map _preSpecialMap;
	private final Map _postSpecialMap;
	
	/**
	 * Every method name registered in either special map, kept only so lookupSpecial can warn
	 * about near misses.
	 */
	private final Set _specialMethodSet;
	
	/**
	 * Rule of the most recently hooked class; logRuleStats reads it later, so it stays null until
	 * the first hookClass.
	 */
	private ActionRule _hookRule;
	
	
	static {
		INCLUDE_LEAF_METHODS = PropertyFile.getBoolean("JavaInstrumenter.IncludeLeafMethods", false);
		INCLUDE_STATIC_METHODS = PropertyFile.getBoolean("JavaInstrumenter.IncludeStaticMethods", false);
		INDIRECT = PropertyFile.getBoolean("JavaInstrumenter.EnableIndirect", false);
		INDIRECT_SERVICE = PropertyFile.getBoolean("JavaInstrumenter.IndirectService", false);
		INDIRECT_SQL = PropertyFile.getBoolean("JavaInstrumenter.IndirectSQL", false);
		INDIRECT_ALL = PropertyFile.getBoolean("JavaInstrumenter.IndirectAll", false);
	
		// Built even when indirect mode is off; it has no state, so one instance serves every
		// method.
		INDIRECT_CALL = new IndirectCall();
	}
	
	/**
	 * Takes the helper that assigns probe point IDs. Special maps are read only in indirect
	 * mode, and a stats logger is registered with the agent only when LogRuleStats is set.
	 */
	JavaInstrumenter(InstrumenterHelper instHelper) {
		_callGraphHelper = CallGraphHelper.getInstance();
		_classDir = JavaAgent.getInstance().getClassDirectory();
		_instHelper = instHelper;
		
		// initialValue runs once per thread on its first get, so each thread that hooks classes
		// gets its own contexts and patch lists.
		_localClassContext = new ThreadLocal() {
            public Object initialValue() {
                final ClassContext classContext = new ClassContext();
                final MethodContext methodContext = new MethodContext(classContext);
                classContext.methodContext = methodContext;
                return classContext;
            }
        };

		_preSpecialMap = new HashMap();
		_postSpecialMap = new HashMap();
		_specialMethodSet = new HashSet();

	
		// Built in direct mode too: the probe-point field and the class-initializer patch call
		// Indirect.getProbePoint and Indirect.initializerException in both modes. The special
		// maps are read only in indirect mode.
		initIndirect();
		
		if (LOG_RULESTATS) {
			JavaAgent.getInstance().addStatsLogger(new StatsLogger());
		}
	}
	
	/**
	 * Builds MethodRef descriptors for the Indirect hooks and fills the special-call maps. Each
	 * descriptor is checked by reflection against the loaded Indirect class, and a mismatch is
	 * only logged. Any throwable, for example from Class.forName, ends setup early and leaves the
	 * remaining refs null and the maps partly filled.
	 */
	private void initIndirect() {
		try {
			
			// make a set of indirect methods in Indirect.java
			Set methodSet = new HashSet();
			methodSet.add(INDIRECT_METHODNAME_PRE);
			methodSet.add(INDIRECT_METHODNAME_POST);
			methodSet.add(INDIRECT_METHODNAME_PREPREPARE);
			methodSet.add(INDIRECT_METHODNAME_POSTPREPARE);
			methodSet.add(INDIRECT_METHODNAME_PRESQL);
			methodSet.add(INDIRECT_METHODNAME_ADDBATCH);
			methodSet.add(INDIRECT_METHODNAME_PRESERVICE);
			methodSet.add(INDIRECT_METHODNAME_LOGEX);
			methodSet.add(INDIRECT_METHODNAME_GETPROBEPOINT);
			methodSet.add(INDIRECT_METHODNAME_INITEX);
			
			
			// Keyed "name:signature" so overloads of one hook name are kept apart; only declared
			// methods whose names are in methodSet are added.
			Map indirectMethodMap = new HashMap();
			
			// Loads Indirect by name; if it cannot be found, the catch below ends setup with no
			// refs assigned.
			Class indirectClass = Class.forName(INDIRECT_CLASSNAME);
			Method [] indirectMethods = indirectClass.getDeclaredMethods();
			
			for (int k = 0; k < indirectMethods.length; k++) {
				Method indirectMethod = indirectMethods[k];
				
				String methodName = indirectMethod.getName();
				if (methodSet.contains(methodName)) {
					
					Class [] paramTypes = indirectMethod.getParameterTypes();
					Class returnType = indirectMethod.getReturnType();
	
					Type [] argTypes = new Type[paramTypes.length];
					for (int j = 0; j < argTypes.length; j++) {
						argTypes[j] = Type.getType(paramTypes[j]);
					}
	            	
					String signature = Type.getMethodSignature(Type.getType(returnType), argTypes);
	            	
					// For the getProbePoint hook the key is "getProbePoint:(I)" followed by the
					// ProbePoint descriptor, the same form verifyIndirect builds from a MethodRef.
					String key = methodName + ":" + signature;
					
					if (_trace) {
						Debug.info.msg(LOG_TAG, "initIndirect: ", key);
					}
					
					indirectMethodMap.put(key, indirectMethod);
				}
			}
		
			// Argument order the pre hook is called with; IndirectCall.injectPre pushes values in
			// exactly this order, so the two must change together.
			Type [] preArgTypes = {
					TYPE_PATHCONTEXT,
					TYPE_PROBEPOINT,
					Type.STRING,		// callerClass
					Type.STRING,		// callerMethod
					Type.OBJECT,		// callerObj
					Type.getType(ImmutableList.class),	// callerArgs
					Type.getType(ImmutableList.class)	// returnVal
			};
	    	// The pre hook returns a PathContext, which the injected code keeps in the _p local
	    	// for the matching post call.
	    	String preMethodSig = Type.getMethodSignature(TYPE_PATHCONTEXT, preArgTypes);
    	
			INDIRECT_PRE_METHODREF = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_PRE, preMethodSig);
			
			verifyIndirect(indirectMethodMap, INDIRECT_PRE_METHODREF);
		
			// post takes the PathContext saved by pre, the probe point and the class and method
			// names, in the order IndirectCall.injectPost pushes them.
			Type [] postArgTypes = {
					TYPE_PATHCONTEXT,
					TYPE_PROBEPOINT,
					Type.STRING,
					Type.STRING };
					
	    	String postMethodSig = Type.getMethodSignature(Type.VOID, postArgTypes);
		
			INDIRECT_POST_METHODREF = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_POST, postMethodSig);

			verifyIndirect(indirectMethodMap, INDIRECT_POST_METHODREF);

			// void logException(String, String, Throwable, boolean);
			Type [] logExceptArgTypes = {
					Type.STRING,
					Type.STRING,
					Type.THROWABLE,
					Type.BOOLEAN };
					
	    	String logMethodSig = Type.getMethodSignature(Type.VOID, logExceptArgTypes);
		
			INDIRECT_LOGEX_METHODREF = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_LOGEX, logMethodSig);

			verifyIndirect(indirectMethodMap, INDIRECT_LOGEX_METHODREF);

			// ProbePoint getProbePoint(int);
			Type [] getProbePointArgTypes = {
					Type.INT };
					
	    	String getProbePointMethodSig = Type.getMethodSignature(TYPE_PROBEPOINT, getProbePointArgTypes);
		
			INDIRECT_GETPROBEPOINT_METHODREF = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_GETPROBEPOINT, getProbePointMethodSig);

			verifyIndirect(indirectMethodMap, INDIRECT_GETPROBEPOINT_METHODREF);

			// void initializerException(String, Throwable);
			Type [] initExArgTypes = {
					Type.STRING,
					Type.THROWABLE };
					
	    	String initExMethodSig = Type.getMethodSignature(Type.VOID, initExArgTypes);
		
			INDIRECT_INITEX_METHODREF = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_INITEX, initExMethodSig);

			verifyIndirect(indirectMethodMap, INDIRECT_INITEX_METHODREF);

			
			// set up sepcial service calls.
			if (INDIRECT_SERVICE) {
				
				// preService argument order; ServiceSpecialCall.injectCall pushes probe point,
				// class name, method name, this, the context path local and the request local in
				// this order.
				Type [] preServiceArgTypes = {
						TYPE_PROBEPOINT,
						Type.STRING,		// className (for diagnostic)
						Type.STRING,		// methodName (for diagnostic)
						Type.OBJECT,		// service object
						Type.OBJECT,		// context path
						Type.OBJECT			// HttpServletRequest
				};
	
				String preServiceMethodSig = Type.getMethodSignature(TYPE_PATHCONTEXT, preServiceArgTypes);
				MethodRef preServiceRef = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_PRESERVICE, preServiceMethodSig);
				verifyIndirect(indirectMethodMap, preServiceRef);
				
				// argIDs {1, 1}: local slot 1 is the first parameter of these instance methods,
				// the request; ServiceSpecialCall uses the first entry to call getContextPath and
				// the second to pass the request itself.
				updateSpecial(_preSpecialMap, new ServiceSpecialCall(
						"javax.servlet.http.HttpServlet",
						"doGet",
						"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
						new int[] { 1, 1 }, preServiceRef));
	
				updateSpecial(_preSpecialMap, new ServiceSpecialCall(
						"javax.servlet.http.HttpServlet",
						"doPost",
						"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
						new int[] { 1, 1 }, preServiceRef));
	
				updateSpecial(_preSpecialMap, new ServiceSpecialCall(
						"javax.servlet.http.HttpServlet",
						"doPut",
						"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
						new int[] { 1, 1 }, preServiceRef));
	
				updateSpecial(_preSpecialMap, new ServiceSpecialCall(
						"javax.servlet.http.HttpServlet",
						"service",
						"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V",
						new int[] { 1, 1 }, preServiceRef));
	
		
				// declaration for HttpJspPage is:
				// void _jspService(HttpServletRequest arg0, HttpServletResponse arg1);
				updateSpecial(_preSpecialMap, new ServiceSpecialCall(
						"javax.servlet.jsp.HttpJspPage",
						"_jspService",
						ANY_SIG,
						new int[] { 1, 1 }, preServiceRef));
			}
			
			// setup prepare calls
			if (INDIRECT_SQL) {
			
				
				// Shared by prePrepare and postPrepare; they differ only in return type,
				// PathContext for pre and void for post.
				Type [] prepareArgTypes = {
						Type.STRING,		// operation class, e.g, java.sql.Connection
						Type.STRING,		// operation method, e.g, java.sql.Connection.createStatement
						Type.OBJECT,		// the operation object
						Type.OBJECT			// the first operation argument, e.g, the query string
				};
	
				
				String prePrepareMethodSig = Type.getMethodSignature(TYPE_PATHCONTEXT, prepareArgTypes);
				MethodRef prePrepareRef = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_PREPREPARE, prePrepareMethodSig);
				verifyIndirect(indirectMethodMap, prePrepareRef);
			
				String postPrepareMethodSig = Type.getMethodSignature(Type.VOID, prepareArgTypes);
				MethodRef postPrepareRef = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_POSTPREPARE, postPrepareMethodSig);
				verifyIndirect(indirectMethodMap, postPrepareRef);

				// probe point, class, method, object, queryStr
				
				Type [] preSqlArgTypes = {
						TYPE_PROBEPOINT,
						Type.STRING,		// className (for diagnostic)
						Type.STRING,		// methodName (for diagnostic)
						Type.OBJECT,		// Statement obj
						Type.OBJECT			// Query str
				};
	
				
				String preSqlMethodSig = Type.getMethodSignature(TYPE_PATHCONTEXT, preSqlArgTypes);
				MethodRef preSqlRef = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_PRESQL, preSqlMethodSig);
				verifyIndirect(indirectMethodMap, preSqlRef);

				
				Type [] addBatchArgTypes = {
						Type.STRING,		// class
						Type.STRING,		// method
						Type.OBJECT,		// object
						Type.OBJECT };		// query str
					
				String addBatchMethodSig = Type.getMethodSignature(TYPE_PATHCONTEXT, addBatchArgTypes);
				MethodRef addBatchRef = new MethodRef(INDIRECT_CLASSNAME, INDIRECT_METHODNAME_ADDBATCH, addBatchMethodSig);
				verifyIndirect(indirectMethodMap, addBatchRef);
				
				// preEnable true makes initPrePatch set slot 0 of the probe point's metrics row at
				// instrumentation time, so the pre hook runs for prepareCall even when IndirectAll
				// is off; argument 1 is the SQL string in slot 1.
				updateSpecial(_preSpecialMap, new PrepareSpecialCall(
						"java.sql.Connection",
						"prepareCall",
						ANY_SIG,
						1, prePrepareRef, true /*preEnable*/));

				updateSpecial(_preSpecialMap, new PrepareSpecialCall(
						"java.sql.Connection",
						"prepareStatement",
						ANY_SIG,
						1, prePrepareRef, true /*preEnable*/));
				
				updateSpecial(_preSpecialMap, new PrepareSpecialCall(
						"java.sql.Statement",
						"addBatch",
						"(Ljava/lang/String;)V",
						1, addBatchRef));
				
				// An argID of -1 makes injectCall push null instead of loading a local, so
				// addBatch() with no arguments still fits the four-argument hook.
				updateSpecial(_preSpecialMap, new PrepareSpecialCall(
						"java.sql.Statement",
						"addBatch",
						"()V",
						-1, addBatchRef));
				
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"execute",
						"(Ljava/lang/String;)Z",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"execute",
						"(Ljava/lang/String;I)Z",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"execute",
						"(Ljava/lang/String;[I)Z",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"execute",
						"(Ljava/lang/String;[Ljava/lang/String;)Z",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"execute",
						"()Z",
						-1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeBatch",
						"()[I",
						-1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeQuery",
						"(Ljava/lang/String;)Ljava/sql/ResultSet;",
						1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeQuery",
						"()Ljava/sql/ResultSet;",
						-1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"()I",
						-1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"(Ljava/lang/String;)I",
						1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"(Ljava/lang/String;[I)I",
						1, preSqlRef ));
	
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"(Ljava/lang/String;[Ljava/lang/String;)I",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"(Ljava/lang/String;I)I",
						1, preSqlRef ));
	
				updateSpecial(_preSpecialMap, new SqlSpecialCall(
						"java.sql.Statement",
						"executeUpdate",
						"()Z",
						-1, preSqlRef ));
				
				
				// Post specials pass the return value, not an argument, so the argID here is -1;
				// PrepareSpecialCall.injectPost reads the _r local.
				updateSpecial(_postSpecialMap, new PrepareSpecialCall(
						"java.sql.Connection",
						"prepareCall",
						ANY_SIG,
						-1, postPrepareRef));

				updateSpecial(_postSpecialMap, new PrepareSpecialCall(
						"java.sql.Connection",
						"prepareStatement",
						ANY_SIG,
						-1, postPrepareRef));
	
			}
			
		}
		catch (Throwable t) {
			// Failure is only logged; construction of the instrumenter continues with whatever was
			// set up.
			Log.recordException(t, LOG_TAG);
		}
	}
	
	/**
	 * Reports, without throwing, when the hook named by methodRef is absent from the reflected
	 * Indirect methods or is not public static. The caller keeps using methodRef either way.
	 */
	private void verifyIndirect(Map methodMap, MethodRef methodRef) {
		
		String key = methodRef.methodName + ":" + methodRef.signature;
		
		Method method = (Method)methodMap.get(key);
		if (method == null) {
			Debug.err.msg(LOG_TAG, "verifyIndirect: no matching method: ", key);
			return;
		}
		
		int modifiers = method.getModifiers();

		if (!Modifier.isPublic(modifiers)) {
			Debug.err.msg(LOG_TAG, "verifyIndirect: not public: ", key,
					" ", Modifier.toString(modifiers));
		}
		
		if (!Modifier.isStatic(modifiers)) {
			Debug.err.msg(LOG_TAG, "verifyIndirect: not static: ", key,
					" ", Modifier.toString(modifiers));
		}
		
	}
	
	/**
	 * Adds special under its class name, creating that class's TupleMap on first use.
	 */
	private void updateSpecial(Map specialMap, SpecialCall special) {
		
		String className = special.className;
		
		TupleMap methodMap = (TupleMap)specialMap.get(className);
		if (methodMap == null) {
			methodMap = new TupleMap();
			specialMap.put(className, methodMap);
		}
		
		String methodName = special.methodName;
		String signature = special.signature;
		
		// A non-null result means an entry with the same method and signature was already
		// registered for this class; it is reported as an error.
		Object oldSpecial = methodMap.put(methodName, signature, special);
		if (oldSpecial != null) {
			Debug.err.msg(LOG_TAG, "updateSpecial: existing special for ", className, METHOD_SEPARATOR, methodName);
		}
		
		// Records the bare method name so lookupSpecial can warn when a class has a special method
		// name with an unregistered signature.
		_specialMethodSet.add(methodName);
	}
	
	/**
	 * Finds the special for one method: exact (name, signature) first, then (name, "*"). Returns
	 * null when neither exists. Example: executeUpdate with "(Ljava/lang/String;)I" matches
	 * exactly, while prepareStatement with any signature falls to its wildcard entry.
	 */
	private SpecialCall lookupSpecial(TupleMap methodMap,
			String className, String methodName, String signature,
			List baseClassList) {
		
		SpecialCall specialCall = (SpecialCall)methodMap.get(methodName, signature);
		if (specialCall == null) {
			specialCall = (SpecialCall)methodMap.get(methodName, ANY_SIG);
		}
		
		if (specialCall == null) {
			
			// Only names some special uses can warn, and only when the declaring class is not
			// itself one of the base classes with specials.
			if ((_specialMethodSet.contains(methodName)) &&
				(!baseClassList.contains(className))) {
				
				Debug.warn.msg(LOG_TAG, "lookupSpecial: ", className, " no match for ", methodName, "() signature ", signature);
			}
		}
		
		return specialCall;
	}
	
	
	public boolean isTrace() {
		return _trace;
	}
	
	public boolean needsJavaClass() {
		return true;
	}

	public void registerClass(String className, JavaClass javaClass) {
	}


	public void parseClass(InstrumentationRequest request, String loaderDesc) {
		Log.info.msg(LOG_TAG, "parsed ", request.className
				, " ", request.propFileRule
				, " ", loaderDesc);
	}

	/**
	 * Instruments one class and returns its new bytes, or null when there is no parsed JavaClass
	 * or the class already references Metrics.metrics. Synchronized, so one instrumenter hooks one
	 * class at a time; the per-thread context is reset before any method is touched. The class is
	 * rebuilt even when no method changes, and the log line calls it hooked only when the byte
	 * array grew.
	 */
	public synchronized byte [] hookClass(InstrumentationRequest request, LoaderHelper loadHelper) {

		long before = System.currentTimeMillis();
		
		String className = request.className;
		
		JavaClass javaClass = request.javaClass;
		if (javaClass == null) {
			Log.err.msg(LOG_TAG, "Null JavaClass for ", className);
			return null;
		}
		
		// Kept for logRuleStats, which later reports against the rule of the last class hooked.
		_hookRule = request.actionRule;
		
		ClassContext classContext = (ClassContext)_localClassContext.get();
				
		ClassGen cg = new ClassGen(javaClass);
		ConstantPoolGen cpg = cg.getConstantPool();
		
		// lookupFieldref returns a negative index when the reference is absent; any non-negative
		// index means an earlier pass already injected metric code.
		int metricTableField = cpg.lookupFieldref(METRIC_CLASSNAME, METRIC_FIELDNAME, METRIC_FIELDSIG);
		if (metricTableField >= 0) {
			Log.warn.msg(LOG_TAG, className, " already hooked");
			return null;
		}
		
		// Must precede any constant-pool or field work below, since the context caches indexes per
		// class.
		classContext.reset(className, cg, cpg);
		
		int oldSize = cpg.getSize();
		
		TupleMap preMethodMap = null;
		TupleMap postMethodMap = null;
		
		List baseClassList = null;
		
		// Ancestor lookup happens only in indirect mode; in direct mode no method gets a special.
		if (INDIRECT) {
			baseClassList = new ArrayList();

			// For each ancestor that declares specials, its pre and post tables are merged into
			// this class's maps and the ancestor is noted in baseClassList. If no ancestor
			// declares any, both maps stay null and methods take the default indirect path.
			List superList = _classDir.getAllAncestors(className);
			
			int len = superList.size();
			for (int k = 0; k < len; k++) {
				String superName = (String)superList.get(k);
				TupleMap thisPreMethodMap = (TupleMap)_preSpecialMap.get(superName);
				TupleMap thisPostMethodMap = (TupleMap)_postSpecialMap.get(superName);

				if ((thisPreMethodMap != null) || (thisPostMethodMap != null)) {
					Debug.info.msg(LOG_TAG, "hookClass: special ", className, " isInstanceOf ", superName);

					preMethodMap = updateTupleMap(preMethodMap, thisPreMethodMap);
					postMethodMap = updateTupleMap(postMethodMap, thisPostMethodMap);
					baseClassList.add(superName);
				}
			}
		}
		
		org.apache.bcel.classfile.Method [] methods = javaClass.getMethods();
		
		String [] names = new String[methods.length];
		for (int k = 0; k < methods.length; k++) {
			names[k] = methods[k].getName();
		}
		
		// Sorting puts equal names next to each other, so each name that appears more than once
		// lands in overloadList. Example: methods foo(), foo(int) and bar sort to bar, foo, foo,
		// giving overloadList [foo].
		Arrays.sort(names);
		
		ArrayList overloadList = new ArrayList();
		
		for (int k = 1; k < names.length; k++) {
			if (names[k].equals(names[k-1])) {
				overloadList.add(names[k]);
			}
		}
		
		int classInitializerIndex = -1;
		
		for (int k = 0; k < methods.length; k++) {
			org.apache.bcel.classfile.Method method = methods[k];
			
			String methodName = method.getName();
			
			// Static methods are examined before filtering so the class initializer index is found
			// even when statics are excluded.
			if (method.isStatic()) {
				
				if (_trace) {
					Debug.info.msg(LOG_TAG, "hookClass: ", className, METHOD_SEPARATOR,
							methodName, " is static");
				}
				
				// The class initializer's index is kept although the method is skipped, so
				// patchClassInitializer can prepend its probe point setup to it.
				if (methodName.equals(CLASS_INITIALIZER)) {
					classInitializerIndex = k;
				}
				
				if (!INCLUDE_STATIC_METHODS) {
					continue;
				}
			}
			
			// Constructors, the class initializer and the synthetic class$ helper are never
			// instrumented, even when static methods are included.
			if (methodName.equals(CONSTRUCTOR) || methodName.equals(CLASS_INITIALIZER) || methodName.equals("class$")) {
				continue;
			}

			
			// The request's rule decides per method name; non-matching methods are left untouched.
			if (!request.actionRule.isMethodMatch(request.propFileRule, methodName)) {
				
				if (_trace) {
					Debug.info.msg(LOG_TAG, "hookClass: filtering method: ",
							methodName, " ", request.propFileRule);
				}
				continue;
			}
			
			String signature = method.getSignature();
			
			SpecialCall preSpecial = null;
			SpecialCall postSpecial = null;
			
			if (INDIRECT) {
				boolean isSpecial = false;
				if (preMethodMap != null) {
					isSpecial = true;
					preSpecial = lookupSpecial(preMethodMap, className, methodName, signature, baseClassList);
				}
				
				if (postMethodMap != null) {
					isSpecial = true;
					postSpecial = lookupSpecial(postMethodMap, className, methodName, signature, baseClassList);
				}
				
				// A class with specials in its ancestry gets only its special methods hooked;
				// others are skipped because neither lookup found an entry.
				if (isSpecial) {

					// skip this method if it is marked as special BUT WITHOUT
					// a pre or post method.
					if ((preSpecial == null) && (postSpecial == null)) {						
						
						if (_trace) {
							Debug.info.msg(LOG_TAG, "hookClass: special: skipping indirect ",
								className, METHOD_SEPARATOR, methodName);						
						}
						
						continue;
					}
					
					if (preSpecial != null) {
						Debug.info.msg(LOG_TAG, "hookClass: special: preSpecial: ", className, " ", 
								methodName, " ", signature, " ", preSpecial.toString());

						Type [] argTypes = method.getArgumentTypes();
						// A pre special that reads an argument slot from a method with no
						// arguments is reported; instrumentation still proceeds.
						if ((argTypes.length == 0) && (preSpecial.argIDs[0] != -1)) {
							Debug.err.msg(LOG_TAG, "hookClass: ", className, METHOD_SEPARATOR,
									methodName, " args ", argTypes.length, " lvar ", preSpecial.argIDs[0]);
						}					
					}
		
					if (postSpecial != null) {
						Debug.info.msg(LOG_TAG, "hookClass: special: postSpecial: ", className, " ", 
							postSpecial.toString());						
					}
				}
			}
			
			MethodContext methodContext = classContext.methodContext;
			
			MethodGen mg = new MethodGen(method, className, cpg);
			// Only overloaded names get a distinguishing index, the method's position in the
			// class; unique names pass -1 to the probe point lookup.
			int methodIndex = overloadList.contains(methodName) ? k : -1;
			methodContext.reset(methodName, methodIndex, mg);
			methodContext.preSpecial = preSpecial;
			methodContext.postSpecial = postSpecial;
			
			// instrumentMethod returns null for a method it skips (no code, or an excluded leaf),
			// and the original method entry is then kept.
			org.apache.bcel.classfile.Method newMethod = instrumentMethod(request, method, methodContext);
			if (newMethod != null) {
				cg.setMethodAt(newMethod, k);
			}
		}
		
		// Runs after every method, once all probe point fields have queued their initialization
		// code.
		patchClassInitializer(classContext, classInitializerIndex, methods);
		
		javaClass = cg.getJavaClass();
		
		if (_trace) {
			int newSize = javaClass.getConstantPool().getLength();
			Debug.info.msg(LOG_TAG, "hookClass: ", className,
					" constant pool size was ", oldSize,
					" now ", newSize);
		}
		
		// Byte length before instrumentation, used for the log line and the hooked test.
		int oldLen = request.bytecode.length;
		byte [] newbytecode = javaClass.getBytes();
		long after = System.currentTimeMillis();
		
		int newLen = newbytecode.length;
		
		String status = "not hooked ";
		// Byte length is the only test; a class whose methods were all skipped is logged as not
		// hooked, yet its rebuilt bytes are still returned.
		if (newLen > oldLen) {
			status = "hooked ";
		}
		
		
		Log.info.msg(LOG_TAG,
				status + className + " elapsed " + (int)(after-before)
				+ "ms  " + request.propFileRule
				+ " " + loadHelper.getLoaderDesc()
				+ " " + oldLen + "/" + newLen);
		
		return newbytecode;
	}
	
	/**
	 * Emits the queued probe point initialization as a static body wrapped in a catch-all that
	 * passes any throwable and the class name to Indirect.initializerException and returns. If the
	 * class has a static initializer, the code goes into a new private static method called first
	 * from it; otherwise it becomes a new static initializer. The queued list is disposed at the
	 * end so the next class starts empty.
	 */
	private void patchClassInitializer(ClassContext classContext, int classInitializerIndex, org.apache.bcel.classfile.Method [] methods) {
		
		InstructionList fieldInitList = classContext.classInitializerList;
		// No probe point fields were added, so nothing is queued and the class keeps its
		// initializer as it is.
		if (fieldInitList.isEmpty()) {
			return;
		}
		
		String className = classContext.className;
		ConstantPoolGen cpg = classContext.cpg;
		ClassGen cg = classContext.cg;
		
		
		// make try/catch for the field initializer
		
		InstructionHandle tryStart = fieldInitList.getStart();
		// The try range is captured before the RETURN and handler are appended, so it covers only
		// the queued field setup.
		InstructionHandle tryEnd = fieldInitList.getEnd();
		
		InstructionHandle retHandle = fieldInitList.append(new RETURN());
		// The GOTO jumps over the handler on the normal path, giving: setup, GOTO, ASTORE, LDC,
		// ALOAD, INVOKESTATIC, RETURN.
		fieldInitList.insert(retHandle, new GOTO(retHandle));
		
		// insert the instructions for a catch handler just before the RETURN
		
        int lvarThrowable = 0;
        
        // Slot 0 is free because the generated method is static with no parameters; the handler
        // stores the caught throwable there.
        InstructionHandle startCatch = fieldInitList.insert(retHandle, new ASTORE(lvarThrowable));

        int methodIndex = classContext.getMethodIndex(INDIRECT_INITEX_METHODREF);
        
		fieldInitList.insert(retHandle, new LDC(classContext.getClassNameIndex()));
		fieldInitList.insert(retHandle, new ALOAD(lvarThrowable));
        
        fieldInitList.insert(retHandle, new INVOKESTATIC(methodIndex));

		// A non-negative index means the class already has a static initializer at that method
		// position.
		if (classInitializerIndex >= 0) {
			
	    	// make a static method __$$initProbePoints$$__ with the above instructions
			// returning void
	    	
			
        	String initMethodName = "__$$initProbePoints$$__";
        	String initMethodSig = "()V";
        	
        	
        	// avoid any potential conflict with an existing method
        	
        	while (cg.containsMethod(initMethodName, initMethodSig) != null) {
        		// Adds an underscore on each side until the name is unused, e.g.
        		// "___$$initProbePoints$$___" when the plain name already exists.
        		initMethodName = "_" + initMethodName + "_";
        	}
        	
        	// Access 10, private static, no arguments; the body is the queued setup plus its
        	// handler.
        	MethodGen mg = new MethodGen(PRIVATE_STATIC, Type.VOID, EMPTY_TYPE_ARRAY, EMPTY_STRING_ARRAY, initMethodName, className, fieldInitList, cpg);
        	// Catch type Throwable routes any failure in setup to the handler, which logs through
        	// initializerException and then returns normally, so a failed probe point lookup does
        	// not end class initialization with an exception.
        	mg.addExceptionHandler(tryStart, tryEnd, startCatch, Type.THROWABLE);
        	
        	org.apache.bcel.classfile.Method newMethod = fixMethodGen(className, mg);
        	
            cg.addMethod(newMethod);
            
            
            // insert a call to this method at the start of the existing class initializer
            
            MethodRef initProbePointRef = new MethodRef(className, initMethodName, initMethodSig);
            int initProbePointIndex = classContext.getMethodIndex(initProbePointRef);
            
            
            mg = new MethodGen(methods[classInitializerIndex], className, cpg);
            
            InstructionList ilist = mg.getInstructionList();
            // Insert with no position puts the call at the very start, so probe point fields are
            // set before the original static initializer code runs.
            ilist.insert(new INVOKESTATIC(initProbePointIndex));
            
            cg.setMethodAt(mg.getMethod(), classInitializerIndex);
		}
		else {
			
            
            // make a class initializer with the the above instructions
			// returning void (access flags: static)
            
        	MethodGen mg = new MethodGen(8, Type.VOID, EMPTY_TYPE_ARRAY, EMPTY_STRING_ARRAY, CLASS_INITIALIZER, className, fieldInitList, cpg);

        	// The new static (access 8) initializer gets the same handler arrangement as the
        	// helper method above.
        	mg.addExceptionHandler(tryStart, tryEnd, startCatch, Type.THROWABLE);
        	
        	org.apache.bcel.classfile.Method newMethod = fixMethodGen(className, mg);
        	
            cg.addMethod(newMethod);
        }

		// Empties the shared queue; ClassContext.reset does not clear it, so this step keeps
		// fields of one class out of the next.
		fieldInitList.dispose();
	}
	
	/**
	 * Merges updateMap into sourceMap, creating sourceMap on first use; a null updateMap returns
	 * sourceMap unchanged, possibly still null.
	 */
	private TupleMap updateTupleMap(TupleMap sourceMap, TupleMap updateMap) {
		
		if (updateMap == null) {
			return sourceMap;
		}
		
		if (sourceMap == null) {
			sourceMap = new TupleMap();
		}
		
		sourceMap.putAll(updateMap);
		return sourceMap;
	}

	
	/**
	 * Returns the rebuilt method, or null when the method has no code, or is a leaf and leaf
	 * methods are excluded. Callee metrics wrap the whole body when the class matches a callee
	 * rule and the method is not private; caller metrics wrap calls to classes in the rule's
	 * callee set. Both may apply to one method. Afterwards local variable ranges are repaired,
	 * since synthetic locals were created with no range.
	 */
	private org.apache.bcel.classfile.Method instrumentMethod(InstrumentationRequest request, org.apache.bcel.classfile.Method method, MethodContext methodContext) {
		
		String className = request.className;
		JavaClass javaClass = request.javaClass;
		Code code = method.getCode();
		
		// Nothing to patch without bytecode; null tells hookClass to keep the original method.
		if ((method.isNative()) || (method.isAbstract()) || (code == null)) {
			return null;
		}
		
		ConstantPoolGen cpg = methodContext.classContext.cpg;
				
		MethodGen mg = methodContext.mg;
		
		InstructionList ilist = mg.getInstructionList();
		InstructionHandle startHandle = ilist.getStart();
		
		// hasCallees examines the code from its first instruction; a method that calls nothing is
		// skipped unless IncludeLeafMethods is set.
		if (!_callGraphHelper.hasCallees(javaClass, startHandle)) {
			
			if (_trace) {
				Debug.info.msg(LOG_TAG, "instrumentMethod: leaf method: ",
						javaClass.getClassName(), METHOD_SEPARATOR, methodContext.methodName);
			}
			
			if (!INCLUDE_LEAF_METHODS) {
				return null;
			}
		}
		
		ActionRule actionRule = request.actionRule;
		String calleeRule = actionRule.getCalleeRuleMatch(className, _classDir);
		boolean isCalleeRuleMatch = calleeRule != null;

		// A callee rule match on the class plus a non-private method adds the method-wide probe
		// point.
		if (isCalleeRuleMatch && isExternallyCallable(className, method)) {
			applyCalleeMetrics(request, mg, methodContext);
		}

		// Class names whose calls from this class should be wrapped; an empty set means no caller
		// metrics.
		Set calleeNameSet = actionRule.getCalleeMatches(className, _classDir);

		if (calleeNameSet.size() > 0) {
			applyCallerMetrics(request, mg, methodContext, calleeNameSet);
		}

		// now patch local variable table entries that end before they start, and
		// let the created local variables span the whole method
		
		ilist = mg.getInstructionList();
		// Offsets are stale after the insertions above; setPositions recomputes them so the range
		// comparison below uses real positions.
		ilist.setPositions();
		
		startHandle = ilist.getStart();
		InstructionHandle endHandle = ilist.getEnd();
		
		LocalVariableGen [] lvars = mg.getLocalVariables();
		for (int k = 0; k < lvars.length; k++) {
			LocalVariableGen lvar = lvars[k];
			
			InstructionHandle start = lvar.getStart();
			InstructionHandle end = lvar.getEnd();
			
			if ((start == null) || (end == null)) {
				Debug.err.msg(LOG_TAG, "instrumentMethod: lvar start/end: ", lvar.toString());
			}
			else {
				int startPos = start.getPosition();
				int endPos = end.getPosition();
				
				if (endPos < startPos) {
					if (_trace) {
						Debug.warn.msg(LOG_TAG, "instrumentMethod: " + className + METHOD_SEPARATOR
								+ mg.getName() + " lvar " + lvar.getName() + " start " + startPos
								+ " end " + endPos);
					}
					
					// A range whose end precedes its start is collapsed onto its start
					// instruction.
					lvar.setEnd(start);
				}
				
			}
			
			String lvarName = lvar.getName();
			// Synthetic locals were added with null start and end; they are widened to the whole
			// method so every injected load and store lies inside their range.
			if (methodContext.isCreatedLvar(lvarName)) {
				lvar.setStart(startHandle);
				lvar.setEnd(endHandle);
			}
		}

		
		return fixMethodGen(className, mg);
	}
	
	/**
	 * Finishes a MethodGen: drops NOPs, recomputes max locals and stack, builds the Method and
	 * frees the instruction list.
	 */
	private org.apache.bcel.classfile.Method fixMethodGen(String className, MethodGen mg) {
		
		// Removes the NOP placeholders the patches used as branch targets; BCEL moves those
		// targets on to the following instruction.
		mg.removeNOPs();
		
		// Injected locals and stack use such as DUP2 change both limits, so they are computed from
		// the final list.
		mg.setMaxLocals();
		mg.setMaxStack();
		
		dumpExceptionHandlers(className, mg);
		
		org.apache.bcel.classfile.Method method = mg.getMethod();
		
		dumpExceptionHandlers(className, mg);
		
		// The Method carries its own code bytes, so the instruction list is freed only after
		// getMethod has built it.
		mg.getInstructionList().dispose();
		
		return method;
	}
	
	// utility function to dump MethodGen's exception handlers
	
	private void dumpExceptionHandlers(String className, MethodGen mg) {
		// Trace-only; prints each handler's start, end and handler instructions, called both
		// before and after getMethod.
		if (_trace) {
			CodeExceptionGen [] handlers = mg.getExceptionHandlers();
			
			for (int k = 0; k < handlers.length; k++) {
				CodeExceptionGen handler = handlers[k];
				
				if (handler == null) {
					Debug.info.msg(LOG_TAG, className, METHOD_SEPARATOR, mg.getName(), " ExceptionHandler[", k, "] null");
					continue;
				}
				
				InstructionHandle startPC = handler.getStartPC();
				InstructionHandle endPC = handler.getEndPC();
				InstructionHandle handlerPC = handler.getHandlerPC();
				
				Debug.info.msg(LOG_TAG, className, METHOD_SEPARATOR, mg.getName(), " ExceptionHandler[", k, "] startPC ", startPC.toString());
				Debug.info.msg(LOG_TAG, className, METHOD_SEPARATOR, mg.getName(), " ExceptionHandler[", k, "] endPC ", endPC.toString());
				Debug.info.msg(LOG_TAG, className, METHOD_SEPARATOR, mg.getName(), " ExceptionHandler[", k, "] handlerPC ", handlerPC.toString());
			}
		}
	}

	

	/**
	 * Wraps the whole method in a probe point for the method itself. A pre patch is inserted at
	 * the start; the post patch becomes a JSR subroutine reached before every return and from a
	 * catch-all handler that rethrows. A boolean local _l, passed to logException in indirect
	 * mode, is set to 0 before each ATHROW and 1 at handler positions.
	 */
	private void applyCalleeMetrics(InstrumentationRequest request, MethodGen mg, MethodContext methodContext) {
		
		String className = request.className;
		
		ClassContext classContext = methodContext.classContext;
		ConstantPoolGen cpg = classContext.cpg;
		
		// Caller names are null here, so the probe point is identified by this class and method
		// alone; a null result means no ID and the method is left as is.
		ProbePoint pp = createProbePoint(methodContext, null, null, className, methodContext.methodName, -1, "applyCalleeMetrics");
		if (pp == null) {
			return;
		}
		
		int ppID = pp.getProbePointID();
		
		int ppFieldIndex = createProbePointField(methodContext, pp, ppID);

		InstructionList ilist = mg.getInstructionList();
		
		// Captured before the pre patch is inserted, so later scans and the catch-all range start
		// at the original code.
		InstructionHandle startHandle = ilist.getStart();
		InstructionHandle endHandle = ilist.getEnd();
		
		boolean doIndirect = INDIRECT;
		
		InstructionList prePatch = initPrePatch(methodContext, ppID, ppFieldIndex, doIndirect, false);
        // Inserting a list moves its handles into ilist and leaves prePatch empty, so the
        // per-method list can be reused for the next patch.
        ilist.insert(prePatch);
		prePatch.dispose();

		// scan the existing instruction list to find ATHROW insts (byte-code 191)
		
		int lvarLogEx = methodContext.getLvarIndex(LVAR_LOGEXCEPTION, Type.BOOLEAN);
		
		for (InstructionHandle ih = startHandle; ih != null; ih = ih.getNext()) {

			Instruction ii = ih.getInstruction();
			
			// Opcode 191 is ATHROW; the two inserted instructions run just before the throw and
			// leave the exception on the stack untouched.
			if (ii.getOpcode() == 191) {
				ilist.insert(ih, new ICONST(0));
				ilist.insert(ih, new ISTORE(lvarLogEx));
			}
		}
		
		// for each exception handler, set the log exception flag

		CodeExceptionGen [] exHandlers = mg.getExceptionHandlers();
		
		// Several handler entries can share one handler position; the set makes sure each position
		// is patched once.
		Set catchSet = new HashSet();
		
		for (int k = 0; k < exHandlers.length; k++) {
			CodeExceptionGen exHandler = exHandlers[k];
			
			InstructionHandle ih = exHandler.getHandlerPC();
			if (catchSet.contains(ih)) {
				continue;
			}
			
			// ICONST 1 and ISTORE _l are placed just ahead of the handler's first instruction.
			ilist.insert(ih, new ICONST(1));
			ilist.insert(ih, new ISTORE(lvarLogEx));
			
			catchSet.add(ih);
		}
		
        
        // Built from the same probe point ID and field as the pre patch, so entry and exit use the
        // same row.
        InstructionList finallyPatch = initPostPatch(methodContext, ppID, ppFieldIndex, doIndirect, false);

    	// make the return address into a local variable

        int retAddr = methodContext.getLvarIndex(LVAR_RETADDR, Type.OBJECT);
        // The JSR pushes a return address; the subroutine first saves it so RET can jump back
        // after the post code.
        finallyPatch.insert(new ASTORE(retAddr));

        // RET returns to the instruction after the JSR that entered the subroutine.
        finallyPatch.append(new RET(retAddr));  // appended to the end of the the postPatch list
        
        InstructionHandle finallyStart = finallyPatch.getStart();
        
    	// add exception handler for the the post patch list
        
        InstructionList catchPatch = initThrowableHandler(methodContext, finallyStart, doIndirect);
        
    	// A null catch type catches any throwable in the original code range; the handler runs the
    	// post code and rethrows, so the post code runs on every exit.
    	mg.addExceptionHandler(startHandle, endHandle, catchPatch.getStart(), null);
    	
    	
        // we will redirect branches at the end of the method to the jsr instruction. The
        // jsr target is the start of the postPatch list

        // append our exception handler and finally block to the end of the method
        
        ilist.append(catchPatch);
    	// Handler and subroutine sit after the original last instruction, reachable only through
    	// the handler entry or a JSR.
    	ilist.append(finallyPatch);
    	
    	

        Type returnType = mg.getReturnType();
        int lvarRetVal = -1;
        
        // The scan also passes the appended handler and subroutine, which end in ATHROW and RET
        // rather than a return, so only original returns are patched.
        for (InstructionHandle retSite = startHandle; retSite != null; retSite = retSite.getNext()) {
        	if (retSite.getInstruction() instanceof ReturnInstruction) {
        		
        		InstructionHandle jsrHandle = null;
        		
        		// A void return needs only the JSR; a value return keeps the value in _r across
        		// the subroutine: store, JSR, load, then the original return. Example for int:
        		// ISTORE _r, JSR, ILOAD _r, IRETURN.
        		if (returnType == Type.VOID) {
        			jsrHandle = ilist.insert(retSite, new JSR(finallyStart));
        		}
        		else {
        			if (lvarRetVal < 0) {
        				lvarRetVal = methodContext.getLvarIndex(LVAR_RETVAL, returnType);
        			}
        			InstructionFactory instFactory = classContext.instFactory;
        			// Branches that targeted the return are moved to this store below, so they
        			// also pass through the subroutine.
        			InstructionHandle storeHandle = ilist.insert(retSite, InstructionFactory.createStore(returnType, lvarRetVal));
        			ilist.insert(retSite, new JSR(finallyStart));
        			ilist.insert(retSite, InstructionFactory.createLoad(returnType, lvarRetVal));
        			jsrHandle = storeHandle;
        		}
        		
                // redirect any references to the original return site to the jsr or to storeHandle
                
        		ilist.redirectBranches(retSite, jsrHandle);
        	}
        }
        
        catchPatch.dispose();
        finallyPatch.dispose();		// returns all instruction handles to our InstructionList
	}


	
	/**
	 * Wraps each call to a class in calleeNameSet with its own probe point in direct mode: a pre
	 * patch before the invoke and a post patch after it. callIndex counts every invoke in the
	 * method, wrapped or not, so it identifies the call's position. Example: calls a.x(), b.y(),
	 * c.z() with only c's class in the set give a single probe point with callIndex 3.
	 */
	private void applyCallerMetrics(InstrumentationRequest request, MethodGen mg, MethodContext methodContext, Set calleeNameSet) {
		
		JavaClass javaClass = request.javaClass;

		if (_trace) {
			Debug.info.msg(LOG_TAG, "applyCallerMetrics: ", javaClass.getClassName(), METHOD_SEPARATOR, mg.getName());
		}

		ClassContext classContext = methodContext.classContext;
		String className = classContext.className;
		ConstantPoolGen cpg = classContext.cpg;
		String methodName = methodContext.methodName;
		
		int callIndex = 0;
		
		InstructionList ilist = mg.getInstructionList();
		InstructionHandle startHandle = ilist.getStart();
		InstructionHandle endHandle = ilist.getEnd();
		
		for (InstructionHandle ih = startHandle; ih != null; ih = ih.getNext()) {

			Instruction inst = ih.getInstruction();
			
			if (inst instanceof InvokeInstruction) {
				
				callIndex++;
				
				short opcode = inst.getOpcode();
				
				InvokeInstruction ii = (InvokeInstruction)inst;

				String calleeClassName = ii.getClassName(cpg);
				// Matching uses the class named in the invoke's constant-pool reference, not the
				// runtime receiver class.
				if (!calleeNameSet.contains(calleeClassName)) {
					
					if (_trace) {
						Debug.info.msg(LOG_TAG, "applyCallerMetrics: ",
								javaClass.getClassName(), ": skipping callee class: ",
								calleeClassName);
					}
					
					continue;
				}

				String calleeMethodName = ii.getMethodName(cpg);
				// Null means no ID was assigned; the call stays unwrapped but has still been
				// counted.
				ProbePoint pp = createProbePoint(methodContext, className, methodName, calleeClassName, calleeMethodName, callIndex, "applyCallerMetrics");
				if (pp == null) {
					continue;
				}
				
				int ppID = pp.getProbePointID();
				
				if (_trace) {
					Debug.info.msg(LOG_TAG, "applyCallerMetrics: invoke opcode ", opcode, " ",
							ppID, " ", pp.toString());
				}
				
				// make a private static probe point field in the class and add a call to
				// Indirect.getProbePoint(id) to initialize it. All these are stored in
				// the static initializer
				
				
				int ppFieldIndex = createProbePointField(methodContext, pp, ppID);
				
				
		        // Passing false always produces the direct timing patch for call sites, whatever
		        // EnableIndirect says.
		        InstructionList prePatch = initPrePatch(methodContext, ppID, ppFieldIndex, false, true);
		        
		        InstructionHandle patchStart = prePatch.getStart();
		        ilist.insert(ih, prePatch);
				// Jumps that targeted the invoke now land on the pre patch, so timing starts on
				// every path into the call.
				ilist.redirectBranches(ih, patchStart);
				prePatch.dispose();
				
				InstructionList postPatch = initPostPatch(methodContext, ppID, ppFieldIndex, false, true);
				// The post patch directly follows the invoke; the loop then walks through it, and
				// none of its instructions are invokes. No handler wraps the call here, so an
				// exception from the callee leaves this row untouched.
				ilist.append(ih, postPatch);
				postPatch.dispose();
			}
		}
	}
	
	/**
	 * Gets or creates the probe point through the helper, keyed by caller and callee names, the
	 * method's overload index and callIndex.
	 */
	private ProbePoint createProbePoint(MethodContext methodContext, String callerClassName, String callerMethodName, String calleeClassName, String calleeMethodName, int callIndex, String tag) {
		
		ProbePoint pp = _instHelper.getOrCreateProbePoint(callerClassName, callerMethodName, calleeClassName, calleeMethodName, methodContext.methodIndex, callIndex);
		
		int ppID = pp.getProbePointID();
		
		// A negative ID means no metrics row is available; callers then skip the probe point
		// entirely.
		if (ppID < 0) {
			Log.err.msg(LOG_TAG, "createProbePoint: ", tag, ": no ID for: ", pp.toString());
			return null;
		}
		
		if (_trace) {
			Debug.info.msg(LOG_TAG, tag, ": ", ppID, "  ", pp.toString());
		}
		
		return pp;
	}
	
	/**
	 * Adds a private static ProbePoint field named after ppID and queues its initialization for
	 * the class initializer: push ppID, call Indirect.getProbePoint, store into the field. Returns
	 * the field's constant-pool index, used by GETSTATIC in the patches. Example: ID 42 yields
	 * "__pp42__", or "___pp42___" if that name is taken.
	 */
	private int createProbePointField(MethodContext methodContext, ProbePoint pp, int ppID) {

		ClassContext classContext = methodContext.classContext;
		ClassGen cg = classContext.cg;
		ConstantPoolGen cpg = classContext.cpg;
		
		// add the probe point field to the class
		
		String fieldName = "__pp" + ppID + "__";
		
		// Keeps wrapping the name in underscores until no field of that name exists.
		while (cg.containsField(fieldName) != null) {
			fieldName = "_" + fieldName + "_";
		}
		
		FieldGen fg = new FieldGen(PRIVATE_STATIC, TYPE_PROBEPOINT, fieldName, cpg);
		cg.addField(fg.getField());
		
		// The cached index is keyed by the final, unique field name.
		int fieldIndex = classContext.getFieldIndex(classContext.className, fieldName, TYPE_PROBEPOINT.getSignature());
		
		// add instructions to the class initializer
		
		InstructionList ilist = classContext.classInitializerList;
		
		// PUSH picks the shortest constant instruction for ppID, using the pool only when needed.
		ilist.append(new PUSH(cpg, ppID));
		ilist.append(new INVOKESTATIC(classContext.getMethodIndex(INDIRECT_GETPROBEPOINT_METHODREF)));
		ilist.append(new PUTSTATIC(fieldIndex));
		
		return fieldIndex;
	}
	
	private boolean isExternallyCallable(String className, org.apache.bcel.classfile.Method method) {
		
		if (method.isProtected() && _trace) {
			Debug.info.msg(LOG_TAG, "protected ", className, METHOD_SEPARATOR, method.getName());
		}
		
		// Any non-private method qualifies; protected ones are only noted in the trace.
		return !method.isPrivate();
	}


	/**
	 * Fills the method context's reused prePatch list and returns it. Both modes fetch the probe
	 * point's row from Metrics.metrics. Direct mode saves the row in _t and the clock in _k, or for
	 * a call site in _ct and _ck. Indirect mode nulls _p, sets _l to 1, saves the row in _t and
	 * calls the pre hook only when slot 0 of the row is non-zero, storing the returned PathContext
	 * in _p.
	 */
	private InstructionList initPrePatch(MethodContext methodContext, int probePointID, int ppFieldIndex, boolean doIndirect, boolean callSite) {

		ClassContext classContext = methodContext.classContext;
		
		// The ID splits into a segment index and a row within it; with a shift of 8 and a mask of
		// 255, for instance, ID 773 gives segment 3, row 5.
		int segmentID = probePointID >> Metrics.SEGMENT_SHIFT;
		int segmentRow = probePointID & Metrics.ROW_MASK;
		
		InstructionList ilist = methodContext.prePatch;
		// Clears whatever the previous patch left in this shared list before appending.
		ilist.dispose();
		
		// _p starts null so the post patch can tell whether a pre hook produced a context.
		if (doIndirect) {
			int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
			ilist.append(new ACONST_NULL());
			ilist.append(new ASTORE(lvarPathContext));
			
			// initialize the log exception local variable used for finally instrumentation
			
			int lvarLogEx = methodContext.getLvarIndex(LVAR_LOGEXCEPTION, Type.BOOLEAN);
			ilist.append(new ICONST(1));
			ilist.append(new ISTORE(lvarLogEx));
		}

		
		
		int metricTable = classContext.getFieldIndex(METRIC_CLASSNAME, METRIC_FIELDNAME, METRIC_FIELDSIG);
		
		// These five instructions push Metrics.metrics[segmentID][segmentRow], an int[] row.
		ilist.append(new GETSTATIC(metricTable));
		ilist.append(new PUSH(classContext.cpg, segmentID));
		ilist.append(new AALOAD());
		ilist.append(new PUSH(classContext.cpg, segmentRow));
		ilist.append(new AALOAD());

		if (doIndirect) {
			
			int myTable = methodContext.getLvarIndex(LVAR_TABLEROW, TABLE_TYPE);
			
			// The row is duplicated: one copy goes to _t and the other is tested below.
			ilist.append(new DUP());
			ilist.append(new ASTORE(myTable));
			
			InstructionHandle next = ilist.append(new NOP());
			
			ilist.insert(next, new ICONST(0));
			ilist.insert(next, new IALOAD());
			// Reads slot 0 of the row; zero branches past the hook call, so the pre hook runs only
			// for enabled rows.
			ilist.insert(next, new IFEQ(next));
			
			// for an indirect call, call the indirect constructor with a nulls
			
			boolean preEnable = false;
			
			SpecialCall preSpecial = methodContext.preSpecial;
			if (preSpecial != null) {
				preSpecial.injectPre(classContext, methodContext, ilist, next, ppFieldIndex);
				preEnable = preSpecial.preEnable;
			}
			else {
				INDIRECT_CALL.injectPre(classContext, methodContext, ilist, next, ppFieldIndex);
			}
			
			
			
			if (INDIRECT_ALL || preEnable) {
				int [] metricRow = Metrics.metrics[segmentID][segmentRow];
				// Done at instrumentation time on the live table: setting the low eight bits of
				// slot 0 makes the IFEQ test above fall through, so the hook runs from the first
				// call.
				metricRow[0] |= Metrics.FLAG_MASK;
			}
		}
		else {
			
			
			// Direct mode reads the clock once at entry; the post patch subtracts it from a second
			// read.
			int timeMillis = classContext.getFieldIndex(CLOCK_CLASSNAME, CLOCK_FIELDNAME, CLOCK_FIELDSIG);
		
			int myTable = methodContext.getLvarIndex(callSite ? LVAR_CALL_TABLEROW : LVAR_TABLEROW, TABLE_TYPE);
			int startTimeMillis = methodContext.getLvarIndex(callSite ? LVAR_CALL_CLOCK : LVAR_CLOCK, Type.LONG);
			
			// Direct mode stores the row without any test; the post patch later adds elapsed time
			// and a count to it.
			ilist.append(new ASTORE(myTable));
			ilist.append(new GETSTATIC(timeMillis));
			ilist.append(new LSTORE(startTimeMillis));
		}
		
		
		return ilist;
	}
	
	/**
	 * Builds the catch-all handler body: save the throwable in _e, in indirect mode report it
	 * through logException with the class name, method name and _l flag, then JSR to the post code
	 * and rethrow _e. The caller registers it with a null catch type.
	 */
	private InstructionList initThrowableHandler(MethodContext methodContext, InstructionHandle finallyStart, boolean doIndirect) {
		
        int lvarThrowable = methodContext.getLvarIndex(LVAR_THROWABLE, Type.THROWABLE);

        InstructionList ilist = new InstructionList();

        // initialize the variable we have just allocated with the exception which caught us.

        ilist.append(new ASTORE(lvarThrowable));

        // Direct mode skips the logException call and goes straight to the post code.
        if (doIndirect) {
            ClassContext classContext = methodContext.classContext;

        	int indMethodIndex = classContext.getMethodIndex(INDIRECT_LOGEX_METHODREF);
        	
        	ilist.append(new LDC(classContext.getClassNameIndex()));
        	ilist.append(new LDC(methodContext.getMethodNameIndex()));
        	ilist.append(new ALOAD(lvarThrowable));
            
        	int lvarLogEx = methodContext.getLvarIndex(LVAR_LOGEXCEPTION, Type.BOOLEAN);
        	
        	// _l is 1 from the pre patch and set to 0 before each ATHROW in the original code.
        	ilist.append(new ILOAD(lvarLogEx));
        	
        	ilist.append(new INVOKESTATIC(indMethodIndex));
        	
        	
        	// explicitly store a NULL return value so the post-patch can
        	// detect that an exception was thrown
        	
        	if (methodContext.postSpecial != null) {
	        	// getRetValIndex returns the same _r slot that the return sites in
	        	// applyCalleeMetrics store into.
	        	int lvarRetVal = methodContext.getRetValIndex();
	    		ilist.append(new ACONST_NULL());
	    		ilist.append(new ASTORE(lvarRetVal));
        	}
        }
        
        // jump to the finally block
        
        ilist.append(new JSR(finallyStart));

        // re-throw the exception

        ilist.append(new ALOAD(lvarThrowable));
        // The original exception is rethrown unchanged after the post code, so callers still see
        // it.
        ilist.append(new ATHROW());

        return ilist;
	}


	/**
	 * Fills the reused postPatch list. Indirect mode calls the post hook only when _p is non-null,
	 * that is, when a pre hook ran and returned a context. Direct mode adds the elapsed
	 * milliseconds to slot 6 of the row saved in _t (_ct at a call site) and adds 1 to slot 5.
	 * Example: _k 1000 at entry and a clock of 1042 at exit add 42 to slot 6 and 1 to slot 5.
	 */
	private InstructionList initPostPatch(MethodContext methodContext, int probePointID, int ppFieldIndex, boolean doIndirect, boolean callSite) {
    	
		ClassContext classContext = methodContext.classContext;
		
    	InstructionList ilist = methodContext.postPatch;
    	ilist.dispose();
    	
    	if (doIndirect) {
    		
    		// Target of the null test; the hook injectors insert before it, so a null _p skips
    		// them.
    		InstructionHandle next = ilist.append(new NOP());
    		
    		int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
			
			ilist.insert(next, new ALOAD(lvarPathContext));
			
			// Branches to the trailing NOP when _p is null.
			ilist.insert(next, new IFNULL(next));
			
			// for an indirect call, pass the PathContext and ProbePoint
			SpecialCall postSpecial = methodContext.postSpecial;
			if (postSpecial != null) {
				postSpecial.injectPost(classContext, methodContext, ilist, next, ppFieldIndex);
			}
			else {
				INDIRECT_CALL.injectPost(classContext, methodContext, ilist, next, ppFieldIndex);
			}
    	}
    	else {
			int timeMillis = classContext.getFieldIndex(CLOCK_CLASSNAME, CLOCK_FIELDNAME, CLOCK_FIELDSIG);
			
			
			int myTable = methodContext.getLvarIndex(callSite ? LVAR_CALL_TABLEROW : LVAR_TABLEROW, TABLE_TYPE);
			int startTimeMillis = methodContext.getLvarIndex(callSite ? LVAR_CALL_CLOCK : LVAR_CLOCK, Type.LONG);
			
	    	// DUP2 copies the array and index so one pair feeds IALOAD and the other IASTORE,
	    	// computing row[6] = row[6] + (int)(clock - _k), _ck at a call site; L2I truncates the
	    	// long difference to int.
	    	ilist.append(new ALOAD(myTable));
	    	ilist.append(new PUSH(classContext.cpg, 6));
	    	ilist.append(new DUP2());
	    	ilist.append(new IALOAD());
	    	ilist.append(new GETSTATIC(timeMillis));
	    	ilist.append(new LLOAD(startTimeMillis));
	    	ilist.append(new LSUB());
	    	ilist.append(new L2I());
	    	ilist.append(new IADD());
	    	ilist.append(new IASTORE());
	    	// Same pattern for slot 5: row[5] = row[5] + 1.
	    	ilist.append(new ALOAD(myTable));
	    	ilist.append(new PUSH(classContext.cpg, 5));
	    	ilist.append(new DUP2());
	    	ilist.append(new IALOAD());
	    	ilist.append(new ICONST(1));
	    	ilist.append(new IADD());
	    	ilist.append(new IASTORE());
    	}
    	
    	return ilist;
	}
	

	/**
	 * Groups every instrumented class by the callee rule of the last hooked rule and counts each
	 * callee probe point as reporting or inactive by Metrics.isReporting; caller probe points are
	 * only counted as skipped. Then, for each hook include rule from RuleManager, logs reporting
	 * over total with a percentage, and logs rules that matched no class as having no stats.
	 * Example: 3 reporting and 1 inactive log "3/4".
	 */
	private void logRuleStats() {
	
		Debug.info.msg(LOG_TAG, "logRuleStats()");
		
		// Read once so the whole report uses one rule even if hookClass assigns a new one
		// meanwhile.
		ActionRule hookRule = _hookRule;
		if (hookRule == null) {
			
			if (RULESTATS_TRACE) {
				Debug.info.msg(LOG_TAG, "logRuleStats: no saved hook rule");
			}
			return;
		}
		
		JavaAgent javaAgent = JavaAgent.getInstance();
		
		int skipped = 0;
		Map ruleToStatsMap = new HashMap();
		List classList = _classDir.getInstrumentedClassList();
		
		int size = classList.size();
		for (int k = 0; k < size; k++) {
			String className = (String)classList.get(k);
			
			// Uses the last hooked rule for every class, not each class's own request rule.
			String rule = hookRule.getCalleeRuleMatch(className, _classDir);
			if (rule == null) {
				
				if (RULESTATS_TRACE) {
					Debug.info.msg(LOG_TAG, "logRuleStats: No callee rule for ", className);
				}
				continue;
			}
			
			LogStats stats = (LogStats)ruleToStatsMap.get(rule);
			// Created before the probe point check, so a class with no probe points still makes
			// its rule appear with zero counts.
			if (stats == null) {
				stats = new LogStats();
				ruleToStatsMap.put(rule, stats);
			}
			
			List ppList = _classDir.getProbePoints(className);
			
			if ((ppList == null) || (ppList.isEmpty())) {
				
				if (RULESTATS_TRACE) {
					Debug.info.msg(LOG_TAG, "logRuleStats: No probe points for ", className);
				}
				continue;
			}
			
			int ppCount = 0;
			for (int j = 0; j < ppList.size(); j++) {
				ProbePoint pp = (ProbePoint)ppList.get(j);
				
				// Caller probe points are excluded from the efficiency counts.
				if (pp.isCallerProbePoint()) {
					skipped++;
					continue;
				}
				
				int ppID = pp.getProbePointID();
				
				if (Metrics.isReporting(ppID)) {
					stats.reporting++;
				}
				else {
					stats.inactive++;
				}
				
				ppCount++;
			}
			
			if ((ppCount == 0) && (RULESTATS_TRACE)) {
				Debug.info.msg(LOG_TAG, "logRuleStats: only caller probe points for ", className);
			}
		}
		
		if (skipped > 0) {
			Log.info.msg(LOG_TAG, "logRuleStats: caller probe points skipped: ", skipped);
		}
		
		RuleManager ruleManager = RuleManager.getInstance();
		// The hook include rules, looked up under this instrumenter's log tag.
		List ruleList = ruleManager.getRuleList(LOG_TAG, "hook", "include");
		if ((ruleList == null) || (ruleList.isEmpty())) {
			Log.warn.msg(LOG_TAG, "logRuleStats: RuleManager returned no rules");
			return;
		}
		
		for (int k = 0; k < ruleList.size(); k++) {
			RuleProperty ruleProp = (RuleProperty)ruleList.get(k);
			String rule = ruleProp.getPropRule();
			
			LogStats stats = (LogStats)ruleToStatsMap.get(rule);
			
			if (stats == null) {
				Log.info.msg(LOG_TAG, "logRuleStats: no stats for rule: ", rule);
				continue;
			}

			// Total covers only callee probe points of classes that matched this rule; it can be
			// zero when those classes had none.
			int total = stats.reporting + stats.inactive;
			
			Log.info.msg(LOG_TAG, "logRuleStats: ", rule, " ", stats.reporting, "/", total,
					" efficiency ", Util.asPercentage(stats.reporting, total, 2));
		}
	}
	
	
	/**
	 * Counters for one rule, filled during a single logRuleStats run.
	 */
	static class LogStats {
		int reporting;
		int inactive;
	}
	
	/**
	 * Inner class so logStats can call this instrumenter's logRuleStats; registered by the
	 * constructor.
	 */
	class StatsLogger implements JavaAgent.StatsLogger {
		
		public void logStats() {
			logRuleStats();
		}
	}
	
	/**
	 * Contains information for a SpecialCall
	 */
	static abstract class SpecialCall extends IndirectCall {

		final String className;
		final String methodName;
		final String signature;
		/**
		 * Local slots passed to the hook, one per entry; -1 means push null. For service specials
		 * both entries are slot 1.
		 */
		final int [] argIDs;
		final MethodRef indirectMethodRef;
		/**
		 * When true, initPrePatch enables the row at instrumentation time so the pre hook always
		 * runs.
		 */
		final boolean preEnable;
		
		int cpgMethodID;
		
		/**
		 * Single-argument form with preEnable false.
		 */
		SpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef) {
			this(className, methodName, signature, new int[] { argID }, indirectMethodRef, false);
		}
		
		SpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef, boolean preEnable) {
			this(className, methodName, signature, new int[] { argID }, indirectMethodRef, preEnable);
		}

		SpecialCall(String className, String methodName, String signature, int [] argIDs, MethodRef indirectMethodRef, boolean preEnable) {
			this.className = className;
			this.methodName = methodName;
			this.signature = signature;
			this.argIDs = argIDs;
			this.indirectMethodRef = indirectMethodRef;
			this.preEnable = preEnable;
		}
		
            
        // inject bytecode to call the indirect constructor with the arguments provided.
        
		void injectPre(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {
		
			// The base injector loads arguments straight from the argIDs slots.
			injectCall(classContext, methodContext, ilist, next, ppFieldIndex, argIDs);
		}

		void injectPost(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {
			// Subclasses used as post specials must override this; PrepareSpecialCall does.
			throw new UnsupportedOperationException("injectPost() not implemented here");
		}

		
		// inject the indirect call, loading the arguments from the given local variables
		
		protected void injectCall(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex, int [] lvarIDXs) {
			
			if (_trace) {
				dumpLvars(lvarIDXs);
			}

        	// Each insert goes before next, so instructions land in call order and the stack holds
        	// probe point, class name, method name, this, then the arguments. Example:
        	// execute(String) loads slot 1, while execute() with argID -1 pushes null.
        	ilist.insert(next, new GETSTATIC(ppFieldIndex));
        	
        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
        	
        	ilist.insert(next, new ALOAD(0));

        	// The loop length comes from argIDs while the slots come from lvarIDXs, so lvarIDXs
        	// must be at least as long as argIDs.
        	for (int k = 0; k < argIDs.length; k++) {
        		if (argIDs[k] >= 0) {
        			ilist.insert(next, new ALOAD(lvarIDXs[k]));
        		}
        		else {
        			ilist.insert(next, new ACONST_NULL());
        		}
        	}
        	
        	int methodIndex = classContext.getMethodIndex(indirectMethodRef);
        	ilist.insert(next, new INVOKESTATIC(methodIndex));
        	
        	int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
        	
        	// The returned PathContext is kept in _p for the post patch, which skips its call when
        	// _p is null.
        	ilist.insert(next, new ASTORE(lvarPathContext));
        	
        }

		/**
		 * Trace-only: logs the special's class and method with the slot list, e.g. "{ 1, 1 }".
		 */
		protected void dumpLvars(int [] lvarIDXs) {
			
			StringBuffer sb = new StringBuffer();
			
			sb.append('{');
			
			for (int k = 0; k < lvarIDXs.length; k++) {
				if (k > 0) {
					sb.append(',');
				}
				
				sb.append(' ').append(lvarIDXs[k]);
			}
			
			sb.append(" }");
			
			Debug.info.msg(LOG_TAG, this.getClass().getName(), ": ",
					className, METHOD_SEPARATOR, methodName, sb.toString());
			
		}

		/**
		 * Example: "java.sql.Statement#execute.1/preSQL".
		 */
		public String toString() {
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(className).append(METHOD_SEPARATOR).append(methodName).append('.');
			for (int k = 0; k < argIDs.length; k++) {
				if (k > 0) {
					sb.append(',');
				}
				sb.append(argIDs[k]);
			}
			sb.append('/').append(this.indirectMethodRef.methodName);
			
			return sb.toString();
		}
	}

	/**
	 * For Java Servlets and Java Server Pages, we hook methods that take Http Request
	 * and Response objects as arguments. The service invocation point is an
	 * indirect call to {@link Indirect#preService}.
	 */
	
	static class ServiceSpecialCall extends SpecialCall {
		
		/**
		 * Always preEnable false, so service pre hooks run only when slot 0 of the row is
		 * non-zero.
		 */
		ServiceSpecialCall(String className, String methodName, String signature, int [] argIDs, MethodRef indirectMethodRef) {
			super(className, methodName, signature, argIDs, indirectMethodRef, false);
		}
		
        // inject bytecode to call the indirect constructor. The first argument id is the
        // request object. Its getContextPath() call returns the context path string, a constant,
        // unique for HTTP services within the application. It can be used as a key into a set
        // of known web application Contexts.
        //
        // Because the getContextPath() can cause an exception, it is wrapped in a try/catch block.
        
        void injectPre(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {

        	// define an interface method ref, then an invoke call, getting the context path string
        	// and storing it in a local.
        	
        	ConstantPoolGen cpg = classContext.cpg;
        	String intfClassName = "javax.servlet.http.HttpServletRequest";
        	String intfMethodName = "getContextPath";
        	String intfMethodSig = "()Ljava/lang/String;";
        	// Reuses an existing interface method reference to getContextPath, adding one only if
        	// the pool lacks it.
        	int getContextRefIdx = cpg.lookupInterfaceMethodref(intfClassName, intfMethodName, intfMethodSig);
        	if (getContextRefIdx < 0) {
        		getContextRefIdx = cpg.addInterfaceMethodref(intfClassName, intfMethodName, intfMethodSig);
        	}
        	
        	
        	// The third argument only labels the trace output when the name has to be changed.
        	int lvarCtxPath = methodContext.getLvarIndex(LVAR_CTXPATH, Type.STRING, "ServiceSpecialCall");
        	
        	
        	// initialize lvarCtxPath to null
        	
        	ilist.insert(next, new ACONST_NULL());
        	// _c is nulled before the try so it still holds null if getContextPath throws.
        	ilist.insert(next, new ASTORE(lvarCtxPath));
        	
        	// load the request argument, then call its getContextPath() method,
        	// storing the context path string into our context path local variable
        	
        	InstructionHandle tryStart = ilist.insert(next, new ALOAD(argIDs[0]));
        	ilist.insert(next, new INVOKEINTERFACE(getContextRefIdx, 1));
        	// Try range: load the request from slot argIDs[0], call getContextPath, store the
        	// result into _c.
        	InstructionHandle tryEnd = ilist.insert(next, new ASTORE(lvarCtxPath));
        	
        	// for our exception handler, simply store the exception in a local

        	int lvarThrowable = methodContext.getLvarIndex(LVAR_THROWABLE, Type.THROWABLE, "ServiceSpecialCall");
        	// The handler saves the throwable in _e and falls into the hook call with _c still
        	// null.
        	InstructionHandle handler = ilist.insert(next, new ASTORE(lvarThrowable));

        	// inject the call to preService() with the probe point, class and method names,
        	// this object, the context path and the request
        	
        	injectCall(classContext, methodContext, ilist, next, ppFieldIndex, new int [] { lvarCtxPath, argIDs[1]} );
        	
        	// append a goto to the end of our exception handler, then register tryStart/tryEnd/Handler
        	// as an exception handler with our method
        	
        	ilist.append(tryEnd, new GOTO(handler.getNext()));
        	
        	MethodGen mg = methodContext.mg;
        	// The GOTO appended after tryEnd jumps to the first instruction of the injected call,
        	// skipping the handler's store on the normal path; the handler catches any Throwable.
        	mg.addExceptionHandler(tryStart, tryEnd, handler, Type.THROWABLE);
        }

        /**
         * Same order as the base injector, resolving the hook's method index before the first
         * insert; here lvarIDXs is {_c, request slot}.
         */
        protected void injectCall(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex, int [] lvarIDXs) {
        	
        	if (_trace) {
        		dumpLvars(lvarIDXs);
        	}
        	
        	int methodIndex = classContext.getMethodIndex(indirectMethodRef);
        	
        	ilist.insert(next, new GETSTATIC(ppFieldIndex));
        	
        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
        	
        	ilist.insert(next, new ALOAD(0));

        	// Both argIDs entries are non-negative for service specials, so both lvarIDXs entries
        	// are loaded: the context path local and the request slot.
        	for (int k = 0; k < argIDs.length; k++) {
        		if (argIDs[k] >= 0) {
        			ilist.insert(next, new ALOAD(lvarIDXs[k]));
        		}
        		else {
        			ilist.insert(next, new ACONST_NULL());
        		}
        	}
        	
        	ilist.insert(next, new INVOKESTATIC(methodIndex));
        	
        	int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
        	
        	ilist.insert(next, new ASTORE(lvarPathContext));
        }
	}
	
	/**
	 * SQL prepare and addBatch specials: the pre hook takes class name, method name, this and one
	 * argument with no probe point, and the post hook gets the return value.
	 */
	static class PrepareSpecialCall extends SpecialCall {

		PrepareSpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef) {
			super(className, methodName, signature, new int[] { argID }, indirectMethodRef, false);
		}
		
		PrepareSpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef, boolean preEnable) {
			super(className, methodName, signature, new int[] { argID }, indirectMethodRef, preEnable);
		}

		PrepareSpecialCall(String className, String methodName, String signature, int [] argIDs, MethodRef indirectMethodRef, boolean preEnable) {
			super(className, methodName, signature, argIDs, indirectMethodRef, preEnable);
		}

		protected void injectCall(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex, int [] lvarIDXs) {
			
			if (_trace) {
				dumpLvars(lvarIDXs);
			}
			
        	// No probe point is pushed, matching the four-argument prePrepare and addBatch
        	// signatures.
        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
        	
        	ilist.insert(next, new ALOAD(0));

        	for (int k = 0; k < argIDs.length; k++) {
        		if (argIDs[k] >= 0) {
        			ilist.insert(next, new ALOAD(lvarIDXs[k]));
        		}
        		else {
        			ilist.insert(next, new ACONST_NULL());
        		}
        	}
        	

			int methodIndex = classContext.getMethodIndex(indirectMethodRef);
			ilist.insert(next, new INVOKESTATIC(methodIndex));
        	
        	int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
        	
        	ilist.insert(next, new ASTORE(lvarPathContext));
        	
        }
		
		// pass the class and method names, this object and the return value
		
		 void injectPost(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {
	        	// Pushes class name, method name, this and the return value, matching
	        	// postPrepare's four arguments.
	        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
	        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
	        	
	        	ilist.insert(next, new ALOAD(0));
	        	
	    		// Loads _r, where the return sites stored the returned object, or the null the
	    		// exception handler stored.
	    		int lvarRetVal = methodContext.getRetValIndex();
	        	ilist.insert(next, new ALOAD(lvarRetVal));

				int methodIndex = classContext.getMethodIndex(indirectMethodRef);
				ilist.insert(next, new INVOKESTATIC(methodIndex));
	        }
	}
	
	/**
	 * Uses the base injector, matching preSQL: probe point, class name, method name, this and the
	 * SQL argument or null.
	 */
	static class SqlSpecialCall extends SpecialCall {

		SqlSpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef) {
			super(className, methodName, signature, new int[] { argID }, indirectMethodRef, false);
		}
		
		SqlSpecialCall(String className, String methodName, String signature, int argID, MethodRef indirectMethodRef, boolean preEnable) {
			super(className, methodName, signature, new int[] { argID }, indirectMethodRef, preEnable);
		}

		SqlSpecialCall(String className, String methodName, String signature, int [] argIDs, MethodRef indirectMethodRef, boolean preEnable) {
			super(className, methodName, signature, argIDs, indirectMethodRef, preEnable);
		}
		
	}
	
	
	/**
	 * Used to hook the indirect constructor and stash the resulting PathContext
	 */
	static class IndirectCall {
		
        /**
         * Default pre injection: pushes null for the PathContext, the probe point field, class and
         * method names, this or null, and two null lists, then calls Indirect.pre and stores its
         * result in _p.
         */
        void injectPre(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {
        	
        	ilist.insert(next, new ACONST_NULL());
        	ilist.insert(next, new GETSTATIC(ppFieldIndex));
        	
        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
        	
        	// Static methods have no this in slot 0, so null is passed as the caller object.
        	if (methodContext.mg.isStatic()) {
        		ilist.insert(next, new ACONST_NULL());
        	}
        	else {
        		ilist.insert(next, new ALOAD(0));
        	}
        	
        	
        	// push nulls for the caller arguments and return value

        	ilist.insert(next, new ACONST_NULL());
        	// Nulls for the caller arguments and return value lists.
        	ilist.insert(next, new ACONST_NULL());
        	
        	int methodIndex = classContext.getMethodIndex(INDIRECT_PRE_METHODREF);
        	ilist.insert(next, new INVOKESTATIC(methodIndex));
        	
        	int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
        	
        	ilist.insert(next, new ASTORE(lvarPathContext));
        }


        /**
         * Default post injection: passes _p, the probe point, class and method names to
         * Indirect.post; initPostPatch has already guarded it with a null test on _p.
         */
        void injectPost(ClassContext classContext, MethodContext methodContext, InstructionList ilist, InstructionHandle next, int ppFieldIndex) {
        	
        	int lvarPathContext = methodContext.getLvarIndex(LVAR_PATHCONTEXT, TYPE_PATHCONTEXT);
        	
        	ilist.insert(next, new ALOAD(lvarPathContext));
        	ilist.insert(next,  new GETSTATIC(ppFieldIndex));
        	
        	ilist.insert(next, new LDC(classContext.getClassNameIndex()));
        	ilist.insert(next, new LDC(methodContext.getMethodNameIndex()));
        	
        	int methodIndex = classContext.getMethodIndex(INDIRECT_POST_METHODREF);
        	ilist.insert(next, new INVOKESTATIC(methodIndex));
        }
	}

	/**
	 * Descriptor of a method to call: class, name and JVM signature. Used as a cache key in
	 * ClassContext.methodIndexMap.
	 */
	static class MethodRef {
		final String className;
		final String methodName;
		final String signature;
		
		/**
		 * Built once in the constructor, e.g. "java.sql.Statement.execute ()Z".
		 */
		final String toString;
		
		MethodRef(String className, String methodName, String signature) {
			this.className = className;
			this.methodName = methodName;
			this.signature = signature;
			
			this.toString = className + "." + methodName + " " + signature;
		}
		
		public String toString() {
			return this.toString;
		}
	}

	
	/**
	 * Per-thread state for the class being hooked: its ClassGen, constant pool, cached pool
	 * indexes and the queue of probe point initialization code. reset switches it to a new class;
	 * the queue is emptied by patchClassInitializer instead.
	 */
	private static class ClassContext {

		String className;
		ClassGen cg;
		ConstantPoolGen cpg;
		InstructionFactory instFactory;
		
		final Set methodNameSet;
		final StringBuffer ppsb;
		
		final TwoWayMap fieldIndexMap;
		final TwoWayMap methodIndexMap;
		
		private int classNameIdx;
		
		/**
		 * Instructions appended by createProbePointField and emitted by patchClassInitializer;
		 * reset leaves it alone.
		 */
		private InstructionList classInitializerList;
		
		/**
		 * Linked once at creation; the same MethodContext is reset for every method of every
		 * class.
		 */
		MethodContext methodContext;
		
		ClassContext() {
			methodNameSet = new HashSet();
			ppsb = new StringBuffer();
			fieldIndexMap = new TwoWayMap();
			methodIndexMap = new TwoWayMap();
			
			this.classInitializerList = new InstructionList();
		}
		
		/**
		 * Clears all caches because pool indexes belong to one class's constant pool.
		 */
		void reset(String className, ClassGen cg, ConstantPoolGen cpg) {
			this.className = className;
			this.cg = cg;
			this.cpg = cpg;
			
			// Created per class because it is bound to that class's ClassGen and pool.
			this.instFactory = new InstructionFactory(cg, cpg);
			
			this.methodNameSet.clear();
			this.ppsb.setLength(0);
			this.fieldIndexMap.clear();
			this.methodIndexMap.clear();
			
			// Makes getClassNameIndex add the name to the new pool on first use.
			this.classNameIdx = -1;
		}
		
		/**
		 * Adds the class name string constant on first use and reuses its index for every LDC in
		 * this class.
		 */
		int getClassNameIndex() {
			if (this.classNameIdx < 0) {
				this.classNameIdx = this.cpg.addString(this.className);
			}
			return this.classNameIdx;
		}
		
		/**
		 * Returns the constant-pool index of a field reference, adding it on first use. The cache
		 * key is the field name alone; a negative lookup result means not yet cached.
		 */
		int getFieldIndex(String className, String fieldName, String fieldSig) {
			int index = this.fieldIndexMap.getInt(fieldName);
			if (index < 0) {
				index = this.cpg.addFieldref(className, fieldName, fieldSig);
				fieldIndexMap.put(fieldName, index);
			}
			return index;
		}
		
		/**
		 * Same as getFieldIndex for method references, keyed by the MethodRef object.
		 */
		int getMethodIndex(MethodRef methodRef) {
			int index = this.methodIndexMap.getInt(methodRef);
			if (index < 0) {
				index = this.cpg.addMethodref(methodRef.className, methodRef.methodName, methodRef.signature);
				this.methodIndexMap.put(methodRef, index);
			}
			return index;
		}
	}
	
	/**
	 * Per-method state: the MethodGen, the special calls chosen for it, the reused patch lists and
	 * the synthetic locals created so far. reset must run before each method.
	 */
	private static class MethodContext {

		final ClassContext classContext;
		String methodName;
		int methodIndex;
		
		MethodGen mg;
		final StringBuffer lvsb;
		/**
		 * Names of locals already in the method, so synthetic names never clash with them.
		 */
		final Set lvarNames;
		/**
		 * Seed to LocalVariableGen; each seed is allocated at most once per method, so pre patch,
		 * post patch and handler share the same _p, _t, _r and other slots.
		 */
		final Map lvarMap;
		/**
		 * Final names of synthetic locals; instrumentMethod widens their ranges to the whole
		 * method.
		 */
		final List createdLvars;

		/**
		 * Reused for every patch; initPrePatch and initPostPatch dispose them before filling, and
		 * inserting them into the method empties them.
		 */
		final InstructionList prePatch;
		final InstructionList postPatch;
		
		/**
		 * Set by hookClass after reset; null means the default IndirectCall injectors are used.
		 */
		SpecialCall preSpecial;
		SpecialCall postSpecial;
		
		private int methodNameIdx;
		
		MethodContext(ClassContext classContext) {
			this.classContext = classContext;
			lvsb = new StringBuffer();
			lvarNames = new HashSet();
			lvarMap = new HashMap();
			createdLvars = new ArrayList();
			
			prePatch = new InstructionList();
			postPatch = new InstructionList();
		}
		
		/**
		 * Must run before any patch for the new method, since cached local indexes and the method
		 * name constant belong to the previous one.
		 */
		void reset(String methodName, int methodIndex, MethodGen mg) {
			this.methodName = methodName;
			this.methodIndex = methodIndex;
			this.mg = mg;
			methodNameIdx = -1;
			
			this.lvarNames.clear();
			this.lvarMap.clear();
			this.createdLvars.clear();
			
    		// Seeds the name set with existing locals before any synthetic name is chosen.
    		LocalVariableGen [] lvars = mg.getLocalVariables();
    		for (int k = 0; k < lvars.length; k++) {
    			lvarNames.add(lvars[k].getName());
    		}
    		
    		// Cleared here and set again by hookClass after reset returns.
    		this.postSpecial = null;
    		this.preSpecial = null;
		}
	
		int getMethodNameIndex() {
			if (this.methodNameIdx < 0) {
				this.methodNameIdx = classContext.cpg.addString(this.methodName);
			}
			return this.methodNameIdx;
		}
		
		/**
		 * Uses the method name as the trace prefix.
		 */
		int getLvarIndex(String pfx, Type type) {
			return getLvarIndex(pfx, type, this.methodName);
		}
		
		int getLvarIndex(String pfx, Type type, String msgpfx) {
			
			if (msgpfx == null) {
				msgpfx = this.methodName;
			}
			
			// Returns the cached slot when this seed was already allocated in this method.
			LocalVariableGen lvg = (LocalVariableGen)lvarMap.get(pfx);
			if (lvg == null) {
				String lvarName = createLocalVariableName(pfx, msgpfx);
				// Added with null start and end; instrumentMethod later sets the range to the
				// whole method. The type decides the slot size, so a long such as _k takes two
				// slots.
				lvg = mg.addLocalVariable(lvarName, type, null, null);
				lvarMap.put(pfx, lvg);
	    		
				createdLvars.add(lvarName);
			}
			
			return lvg.getIndex();
		}
		
		/**
		 * The _r local typed as the method's return type, shared with the return-site stores in
		 * applyCalleeMetrics.
		 */
		int getRetValIndex() {
			return getLvarIndex(LVAR_RETVAL, mg.getReturnType(), this.methodName);
		}
		
	    /**
	     * Prepends underscores to the seed until it differs from every existing local name; e.g.
	     * "_t" becomes "__t" when the method already has a local "_t". Only names present when
	     * reset ran are checked.
	     */
	    private String createLocalVariableName(String seed, String msgpfx) {
	    	
	        lvsb.setLength(0);
	        lvsb.append(seed);
	
	        // Each clash adds one underscore at the front and logs the attempt.
	        while (lvarNames.contains(lvsb.toString())) {
	            lvsb.insert(0, '_');
	            Debug.info.msg(LOG_TAG, msgpfx, " trying " + lvsb.toString());
	        }
	
	        return Util.sbToString(lvsb);
	    }
	    
	    /**
	     * Linear search of the names created for this method.
	     */
	    boolean isCreatedLvar(String lvarName) {
	    	return createdLvars.contains(lvarName);
	    }
	}
}
