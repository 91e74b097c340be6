/*
 * The call-path state of one thread, handed between Indirect.pre and post: the stack of reported
 * frames, the caller metadata the current frame passes to its callees, the one-shot callee
 * metadata and propagated call context for the next call, the trace scope, and scratch objects
 * reused for lookups. Only its own thread changes it; stack snapshots read the frames from other
 * threads without locking.
 */
package com.renvolin.javaagent;

import com.renvolin.common.MetricControl;
import com.renvolin.common.ProbePoint;
import com.renvolin.util.Debug;
import com.renvolin.util.PropertyMap;
import com.renvolin.util.PropertyMapFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PathContext
{
	private final static String LOG_TAG = "PathContext";

	/**
	 * Canonical frozen instances of the caller metadata maps, callee key lists and callee value
	 * lists, shared by all threads, so equal contexts become one object that CallPath keys can
	 * hold; the counters record how many entries were added.
	 */
	static Map contextMap = Collections.synchronizedMap( new HashMap() );
	static Map contextKeyMap = Collections.synchronizedMap( new HashMap() );
	static Map contextListMap = Collections.synchronizedMap( new HashMap() );
	static long contextMapUpdates;
	static long contextKeyMapUpdates;
	static long contextListMapUpdates;

	/**
	 * The factory Indirect uses for its contexts, so the strings put here join the same pool.
	 */
	private final static PropertyMapFactory _mapFactory = PropertyMapFactory.getInstance( "IndirectContext" );

	final Thread thread;

	/**
	 * Index in Indirect's list of contexts; part of the IDs from newRequestID.
	 */
	private final int slot;

	TraceContext traceContext = new TraceContext();

	CallPath scratchPath;

	/**
	 * When set, push and pop hand out this one frame and leave the stack alone.
	 */
	StackEntry fakeStackEntry;

	/**
	 * Runtime class names of the callee for the pre variants that know them; "n/a" otherwise, as
	 * CallPath hashes them.
	 */
	String instanceClassName = "n/a";
	String instanceSuperclassName = "n/a";

	boolean isNaiveClient = false;

	/**
	 * A response time for post to use instead of the clock difference; -1 when none.
	 */
	int responseTimeMillis = -1;

	Map externalTraceStartContext;
	Map externalTraceEventContext;

	/**
	 * Frames 0 to depth-1. A push or pop makes stackVersion odd while it changes the array and
	 * even again after, so a reader on another thread can tell a torn copy.
	 */
	private StackEntry[] stack = new StackEntry[ 16 ];
	private volatile int depth = 0;
	private volatile int stackVersion = 0;

	/**
	 * Frozen and canonical, or null; replaced as a whole, never changed in place.
	 */
	private PropertyMap callerMetaData;

	/**
	 * Frozen and canonical, both null or both set with equal sizes.
	 */
	private ImmutableList calleeKeyList;
	private ImmutableList calleeValueList;

	private Map propagatedCallContext;

	private boolean isArrivalOnly = false;

	private ImmutableList scratchList;

	private AttributeGenerator attributeGenerator;
	private Object attributeSource;

	/**
	 * Current request ID, the root of the trace IDs of frames without a trace parent, and the
	 * counter numbering those frames.
	 */
	private String traceID;
	private int traceNextChild = 0;
	private int requestCount = 0;

	private int fullPathBase = -1;

	PathContext( Thread thread, int slot )
	{
		this.thread = thread;
		this.slot = slot;
	}

	int depth()
	{
		return depth;
	}

	StackEntry peek()
	{
		return ( depth > 0 ) ? stack[ depth - 1 ] : null;
	}

	/**
	 * Pushes a new frame. The pending callee metadata and propagated call context were meant for
	 * this call only, so they are consumed here; the caller metadata is saved on the frame and
	 * starts empty for the callee, since the callee's probe point already carries it in its app
	 * context.
	 */
	StackEntry pushNodeEntry( ProbePoint bipp, int contextSize, MetricControl mc, long startTimeMillis )
	{
		calleeKeyList = null;
		calleeValueList = null;
		propagatedCallContext = null;

		if( fakeStackEntry != null )
		{
			return fakeStackEntry;
		}

		StackEntry prevEntry = peek();
		StackEntry entry = new StackEntry();
		entry.baseIndirectProbePoint = bipp;
		entry.contextSize = contextSize;
		entry.metricControl = mc;
		entry.clockTimeMillis = startTimeMillis;
		entry.isArrivalOnly = isArrivalOnly;
		if( prevEntry != null )
		{
			entry.traceParentFrame = ( prevEntry.traceSlot > 0 ) ? prevEntry : prevEntry.traceParentFrame;
		}
		entry.callerMetaData = callerMetaData;
		callerMetaData = null;

		stackVersion++;
		if( depth == stack.length )
		{
			StackEntry[] newStack = new StackEntry[ 2 * stack.length ];
			System.arraycopy( stack, 0, newStack, 0, depth );
			stack = newStack;
		}
		stack[ depth ] = entry;
		depth++;
		stackVersion++;
		return entry;
	}

	/**
	 * Pops the top frame, or returns null on an empty stack. It restores the caller metadata saved
	 * at push, and turns a start time of 0 or below, a response time stored negated, into a real
	 * start: -250 becomes now - 250.
	 */
	StackEntry popNodeEntry( String className, String methodName )
	{
		if( fakeStackEntry != null )
		{
			return fakeStackEntry;
		}
		if( depth == 0 )
		{
			return null;
		}

		stackVersion++;
		depth--;
		StackEntry entry = stack[ depth ];
		stack[ depth ] = null;
		stackVersion++;

		ProbePoint bipp = entry.baseIndirectProbePoint;
		if( bipp != null && ( !methodName.equals( bipp.getMethodName() ) || !className.equals( bipp.getClassName() ) ) )
		{
			Debug.warn.msg( LOG_TAG, "popNodeEntry: mismatch: popping ", className, "#", methodName,
				" frame ", bipp.toString() );
		}
		callerMetaData = entry.callerMetaData;
		if( entry.clockTimeMillis <= 0 )
		{
			entry.clockTimeMillis = ClockThread.currentTimeMillis + entry.clockTimeMillis;
		}
		// The full-path base belonged to a frame that is now gone.
		if( depth <= fullPathBase )
		{
			fullPathBase = -1;
		}
		return entry;
	}

	/**
	 * Copies the frame references for a snapshot without stopping the owning thread; null when a
	 * push or pop overlapped the copy. Frames are never reused, so the copied ones stay intact.
	 */
	StackEntry[] getFrames()
	{
		int version = stackVersion;
		if( ( version & 1 ) != 0 )
		{
			return null;
		}
		StackEntry[] frames = stack;
		int size = Math.min( depth, frames.length );
		StackEntry[] copy = new StackEntry[ size ];
		System.arraycopy( frames, 0, copy, 0, size );
		return ( stackVersion == version ) ? copy : null;
	}

	void setVirtualStackBase()
	{
		StackEntry entry = peek();
		if( entry != null )
		{
			entry.isVirtualStackBase = true;
		}
	}

	void setArrivalOnly( boolean isArrivalOnly )
	{
		this.isArrivalOnly = isArrivalOnly;
	}

	/**
	 * Merges the map into the caller metadata and returns the merged context.
	 */
	PropertyMap addCallerMetaData( Map metaData )
	{
		PropertyMap newMetaData = newCallerMetaData();
		newMetaData.putAll( metaData );
		return setCallerMetaData( newMetaData );
	}

	/**
	 * Keys and values pair by index.
	 */
	PropertyMap addCallerMetaData( ImmutableList keyList, List valueList )
	{
		PropertyMap newMetaData = newCallerMetaData();
		int size = keyList.size();
		for( int k = 0; k < size; k++ )
		{
			newMetaData.put( keyList.get( k ), valueList.get( k ) );
		}
		return setCallerMetaData( newMetaData );
	}

	PropertyMap addCallerMetaData( String key, String value )
	{
		PropertyMap newMetaData = newCallerMetaData();
		newMetaData.put( key, value );
		return setCallerMetaData( newMetaData );
	}

	/**
	 * Adds only inside an execution context, that is while an app context is in effect; returns
	 * whether it added.
	 */
	boolean addIfCallerMetaData( String key, String value )
	{
		if( !isAppContext() )
		{
			return false;
		}
		addCallerMetaData( key, value );
		return true;
	}

	/**
	 * The current map may be held by a stored CallPath, so changes go to a copy.
	 */
	private PropertyMap newCallerMetaData()
	{
		return ( callerMetaData != null ) ? _mapFactory.newMap( callerMetaData ) : _mapFactory.newMap();
	}

	private PropertyMap setCallerMetaData( PropertyMap newMetaData )
	{
		synchronized( contextMap )
		{
			PropertyMap canonical = (PropertyMap) contextMap.get( newMetaData );
			if( canonical == null )
			{
				newMetaData.markImmutable();
				contextMap.put( newMetaData, newMetaData );
				contextMapUpdates++;
				canonical = newMetaData;
			}
			callerMetaData = canonical;
		}
		return callerMetaData;
	}

	/**
	 * The caller metadata, null when there is none.
	 */
	PropertyMap getCallerContext()
	{
		return ( callerMetaData == null || callerMetaData.isEmpty() ) ? null : callerMetaData;
	}

	/**
	 * Drops caller and callee metadata and the propagated call context.
	 */
	void clearMetaData()
	{
		callerMetaData = null;
		calleeKeyList = null;
		calleeValueList = null;
		propagatedCallContext = null;
	}

	void addCalleeMetaData( Map metaData )
	{
		ImmutableList keyList = new ImmutableList( metaData.keySet() );
		List valueList = new ImmutableList();
		int size = keyList.size();
		for( int k = 0; k < size; k++ )
		{
			valueList.add( metaData.get( keyList.get( k ) ) );
		}
		addCalleeMetaData( keyList, valueList );
	}

	void addCalleeMetaData( String key, String value )
	{
		addCalleeMetaData( new ImmutableList( new String[] { key } ), Collections.singletonList( value ) );
	}

	/**
	 * Adds to copies of the pending lists, since the current ones may be held by a stored
	 * CallPath; a key already pending gets the new value in its place.
	 */
	void addCalleeMetaData( ImmutableList keyList, List valueList )
	{
		ImmutableList newKeyList = ( calleeKeyList != null ) ? new ImmutableList( calleeKeyList ) : new ImmutableList();
		ImmutableList newValueList = ( calleeValueList != null ) ? new ImmutableList( calleeValueList ) : new ImmutableList();
		int size = keyList.size();
		for( int k = 0; k < size; k++ )
		{
			Object key = keyList.get( k );
			int index = newKeyList.indexOf( key );
			if( index >= 0 )
			{
				newValueList.set( index, valueList.get( k ) );
			}
			else
			{
				newKeyList.add( key );
				newValueList.add( valueList.get( k ) );
			}
		}
		calleeKeyList = intern( contextKeyMap, newKeyList );
		calleeValueList = intern( contextListMap, newValueList );
	}

	/**
	 * Returns the canonical frozen list equal to the given one, adding it when new.
	 */
	private static ImmutableList intern( Map canonicalMap, ImmutableList list )
	{
		synchronized( canonicalMap )
		{
			ImmutableList canonical = (ImmutableList) canonicalMap.get( list );
			if( canonical == null )
			{
				list.markImmutable();
				canonicalMap.put( list, list );
				if( canonicalMap == contextKeyMap )
					contextKeyMapUpdates++;
				else
					contextListMapUpdates++;
				canonical = list;
			}
			return canonical;
		}
	}

	ImmutableList getCalleeContextKeyList()
	{
		return calleeKeyList;
	}

	ImmutableList getCalleeContextValueList()
	{
		return calleeValueList;
	}

	/**
	 * The application context in effect: the top frame's app context with the caller metadata laid
	 * over it; with no frame, the caller metadata alone. May be null.
	 */
	PropertyMap getAppContext()
	{
		PropertyMap frameContext = getFrameAppContext();
		PropertyMap metaData = getCallerContext();
		if( frameContext == null || frameContext.isEmpty() )
		{
			return metaData;
		}
		if( metaData == null )
		{
			return frameContext;
		}
		PropertyMap appContext = _mapFactory.newMap( frameContext );
		appContext.putAll( metaData );
		return appContext;
	}

	/**
	 * Same test as a non-empty getAppContext(), without building the merged map.
	 */
	boolean isAppContext()
	{
		PropertyMap frameContext = getFrameAppContext();
		return ( getCallerContext() != null ) || ( frameContext != null && !frameContext.isEmpty() );
	}

	private PropertyMap getFrameAppContext()
	{
		StackEntry entry = peek();
		if( entry == null || entry.baseIndirectProbePoint == null )
		{
			return null;
		}
		return entry.baseIndirectProbePoint.getAppContext();
	}

	void setPropagatedCallContext( Map callContext )
	{
		propagatedCallContext = callContext;
	}

	Map getPropagatedCallContext()
	{
		return propagatedCallContext;
	}

	/**
	 * An empty list for building one call's values. The last one is reused unless a stored
	 * CallPath froze it.
	 */
	ImmutableList getScratchList()
	{
		if( scratchList == null || scratchList.isImmutable() )
		{
			scratchList = new ImmutableList();
		}
		else
		{
			scratchList.clear();
		}
		return scratchList;
	}

	void setAttributeGenerator( AttributeGenerator gen, Object source )
	{
		attributeGenerator = gen;
		attributeSource = source;
	}

	void clearAttributeGenerator()
	{
		attributeGenerator = null;
		attributeSource = null;
	}

	/**
	 * The key list extended by the generator, or unchanged when there is no generator or no
	 * MetricControl to configure it.
	 */
	ImmutableList getGeneratedAttributes( MetricControl mc, ImmutableList keyList, List valueList )
	{
		if( attributeGenerator == null || mc == null )
		{
			return keyList;
		}
		return attributeGenerator.addAttributes( attributeSource, mc, keyList, valueList );
	}

	/**
	 * The generated attributes as a map, for a trace event: put into the given map, or a new one
	 * when it is null. Null when there is no generator or no MetricControl.
	 */
	Map getGeneratedAttributes( MetricControl mc, Map attributes )
	{
		if( attributeGenerator == null || mc == null )
		{
			return null;
		}
		ImmutableList keyList = new ImmutableList();
		List valueList = new ImmutableList();
		keyList = attributeGenerator.addAttributes( attributeSource, mc, keyList, valueList );
		if( attributes == null )
		{
			attributes = new HashMap();
		}
		int size = keyList.size();
		for( int k = 0; k < size; k++ )
		{
			attributes.put( keyList.get( k ), valueList.get( k ) );
		}
		return attributes;
	}

	/**
	 * Gives the frame a trace ID if it has none and returns it: the parent frame's ID plus the
	 * parent's next child number, e.g. "R.1.2", or for a frame without a traced parent the current
	 * request ID plus its next child number.
	 */
	String setTraceID( StackEntry entry )
	{
		if( entry.traceID == null )
		{
			StackEntry parent = entry.traceParentFrame;
			if( parent != null && parent.traceID != null )
			{
				entry.traceID = parent.traceID + "." + ( ++parent.traceNextChild );
			}
			else
			{
				if( traceID == null )
				{
					newRequestID();
				}
				entry.traceID = traceID + "." + ( ++traceNextChild );
			}
		}
		return entry.traceID;
	}

	void clearTraceID()
	{
		traceID = null;
	}

	/**
	 * A new ID for a request on this thread, without '.' since trace IDs below it are built with
	 * dots: the clock, the context's slot and a counter, in hex.
	 */
	String newRequestID()
	{
		traceID = new StringBuffer().append( Long.toHexString( ClockThread.currentTimeMillis ) )
			.append( '-' ).append( Integer.toHexString( slot ) )
			.append( '-' ).append( Integer.toHexString( ++requestCount ) ).toString();
		traceNextChild = 0;
		return traceID;
	}

	void setFullPathBase()
	{
		fullPathBase = depth;
	}

	/**
	 * The depth recorded by setFullPathBase, or -1 when none is in effect.
	 */
	int getFullPathBase()
	{
		return fullPathBase;
	}
}
