/*
 * Turns class and method descriptions gathered during instrumentation into probe points from the
 * shared JavaAgent, and registers placeholder classes in the agent's class directory. Each lookup
 * fills a ProbePointWrapper, logs it when tracing is on, and passes it to the agent's
 * getOrCreateProbePoint or getOrCreateProbePoints. A caller is expected to call setClass before
 * asking for probe points of that class, so they carry its CRC; another class clears the CRC. The
 * lookups are synchronized because they share one reusable wrapper and the class fields.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;
import com.renvolin.util.Debug;
import com.renvolin.util.PropertyFile;

import java.util.Map;

public class InstrumenterHelper {

  private static final String LOG_TAG = "InstrumenterHelper";

  /**
   * Each call builds a new helper, so the trace setting and class state are never shared between
   * callers.
   */
  public static InstrumenterHelper getInstance( String instrumenterName ) {
    return new InstrumenterHelper(instrumenterName);
  }

  private final static String[] EMPTY_STRING_ARRAY = {};

  private final JavaAgent _javaAgent = JavaAgent.getInstance();
  /**
   * Reused by the single-probe lookups; synchronizing those methods keeps two threads from filling
   * it at the same time.
   */
  private final ProbePointWrapper _wrapper = new ProbePointWrapper();

  private final String _instrumenterName;


  // following are used to help double check instrumentation
  private final boolean _trace;
  /**
   * Set by setClass; a probe request for a class other than the one announced clears the CRC, and
   * is flagged when tracing.
   */
  private String _className;
  private long _classCRC;


  private InstrumenterHelper( String instrumenterName ) {
    _instrumenterName = instrumenterName;
    // Tracing is switched on per instrumenter through a property named
    // InstrumenterHelper.<instrumenterName>.Trace.
    _trace = PropertyFile.getBoolean("InstrumenterHelper."+instrumenterName+".Trace");
  }


  public void setClass( String className, long classCRC ) {
    _className = className;
    _classCRC = classCRC;
  }


  /*
   *  Registers a placeholder class with java.lang.Object as its superclass
   *  and no interfaces.
   */
  public void registerFakeClass( final String className ) {
    final ClassDirectory classDir = _javaAgent.getClassDirectory();
    // The log line is written only when registerClass returns true.
    if ( classDir.registerClass(className, "java.lang.Object", EMPTY_STRING_ARRAY, false) ) {
      Debug.info.msg(LOG_TAG, _instrumenterName, ": registerFakeClass: ", className );
    }
  }

  public synchronized ProbePoint getOrCreateProbePoint(
    final String callerClassName, final String callerMethodName, final String className, 
      final String methodName, final int methodIndex, final Map callContext, final int callIndex ) {
    return getOrCreateProbePoint(callerClassName, callerMethodName, className, methodName, methodIndex, callIndex);
  }

  public synchronized ProbePoint getOrCreateProbePoint(
      final String className, final String methodName ) {
    return getOrCreateProbePoint(null, null, className, methodName, -1, -1);
  }


  /**
   * The class-match check uses the caller class when one is given, otherwise the target class.
   */
  public synchronized ProbePoint getOrCreateProbePoint( String callerClassName, String callerMethodName, final String className, String methodName, int methodIndex, int callIndex ) {

    // The CRC that setClass stored is kept only for the class it was stored for; for any other
    // class it is cleared.
    if ( callerClassName != null ) {
      if ( !callerClassName.equals(_className) ) {
        if ( _trace ) {
          Debug.warn.msg(LOG_TAG, "getOrCreateProbePoint: ", _instrumenterName, " expecting ", _className, " got ", callerClassName, " classCRC not set" );
        }
        _classCRC = 0;
      }
      if ( callerMethodName == null ) { 
        Debug.err.msg(LOG_TAG, "getOrCreateProbePoint: null callerMethodName ", callerClassName, "-->", className, "#", methodName );
      } else if ( callerMethodName.length() == 0 ) {
        Debug.err.msg(LOG_TAG, "getOrCreateProbePoint: zero-length callerMethodName ", callerClassName, "-->", className, "#", methodName );
      }
    } else if ( !className.equals(_className) ) {
      if ( _trace ) {
        Debug.warn.msg(LOG_TAG, "getOrCreateProbePoint: ", _instrumenterName, " expecting ", _className, " got ", className, " classCRC not set" );
      }
      _classCRC = 0;
    }

    // A null or empty method name is logged and replaced by "<null>", so the wrapper always gets a
    // non-empty name; an empty caller method name is only logged.
    if ( methodName == null ) { 
      Debug.err.msg(LOG_TAG, "getOrCreateProbePoint: null methodName ", className );
      methodName = "<null>";
    } else if ( methodName.length() == 0 ) {
      Debug.err.msg(LOG_TAG, "getOrCreateProbePoint: zero-length methodName ", className );
      methodName = "<null>";
    }

    _wrapper.init(callerClassName, callerMethodName, className, methodName, methodIndex, null, null, _classCRC );
    // A negative callIndex, such as the -1 passed by the shorter overloads, leaves the call index
    // as init set it.
    if ( callIndex >= 0 ) {
      _wrapper.setCallIndex( callIndex );
    }
    if ( _trace ) {
      Debug.info.msg(LOG_TAG, _instrumenterName, ": ", _wrapper.toString() );
    }

    return _javaAgent.getOrCreateProbePoint( _wrapper );
  }



  /**
   * Derives a probe point from an existing one plus call and application context, using the shared
   * wrapper.
   */
  public synchronized ProbePoint getOrCreateProbePoint(
      final ProbePoint pp, final Map callContext, final Map appContext ) {

    _wrapper.init(pp, callContext, appContext);
    if ( _trace ) {
      Debug.info.msg(LOG_TAG, _instrumenterName, ": ", _wrapper.toString() );
    }
    return _javaAgent.getOrCreateProbePoint( _wrapper );
  }


  public synchronized ProbePoint[] getOrCreateProbePoints(
      final ProbePoint pp, final Map[] callContexts, final Map appContext ) {

    // Fresh wrappers are needed here because all of them go to the agent together; reusing the
    // shared one would leave every entry with the last call context. An empty array passes zero
    // wrappers.
    final ProbePointWrapper[] wrappers = new ProbePointWrapper[callContexts.length];
    for ( int k=0; k<wrappers.length; k++ ) {
      final ProbePointWrapper wrapper = new ProbePointWrapper();
      wrapper.init(pp, callContexts[k], appContext);
      wrappers[k] = wrapper;
      if ( _trace ) {
        Debug.info.msg(LOG_TAG, _instrumenterName, ": ", wrapper.toString() );
      }
    }
    return _javaAgent.getOrCreateProbePoints( wrappers );
  }


  public ProbePoint getProbePoint( final int ppID ) {
    return _javaAgent.getProbePoint( ppID );
  }
}
