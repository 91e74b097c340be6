/*
 * Identifies one call path as a hash key. The key combines the preceding probe point or a
 * propagated call context, the called method, the callee's runtime class, and optional caller and
 * callee context data. One of the init methods fills an instance, so an object can be reused, and
 * markImmutable converts the context collections to frozen forms. hashCode is cached, and equals
 * compares the same fields it hashes.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;
import com.renvolin.util.Debug;
import com.renvolin.util.PropertyMap;
import com.renvolin.util.PropertyMapFactory;

import java.util.List;
import java.util.Map;

class CallPath
{
	private final static String LOG_TAG = "CallPath";

	ProbePoint prevPP;		// Null if callContext != null

	Map callContext;		// Null if prevPP != null

	String className;
	String methodName;
	int methodIndex;
	String instanceClassName;
	String instanceSuperclassName;
	Map callerContext;
	List calleeContextKeyList;
	List calleeContextValueList;
	boolean suppressContextPropagation;

	int hashCode = 0;		// For quick HashMap probe

	/**
	 * Entry-point variant. The pathCtx instance names are set only while the inner init runs; it
	 * copies them because no callee object is passed, and they are then reset to "n/a". The
	 * supplied callContext replaces whatever the inner init took from pathCtx, and because
	 * prevEntry is null, prevPP stays null. The app context lists become the callee context lists,
	 * with method index -1 and no caller context.
	 */
	void init( PathContext pathCtx, String className, String methodName,
		String instanceClassName, String instanceSuperclassName,
		Map callContext, ImmutableList appContextKeyList,
		ImmutableList appContextValueList )
	{
		pathCtx.instanceClassName = instanceClassName;
		pathCtx.instanceSuperclassName = instanceSuperclassName;

		init( pathCtx, null, className, methodName, -1, null, null, 
			appContextKeyList, appContextValueList );

		pathCtx.instanceSuperclassName = "n/a";
		pathCtx.instanceClassName = "n/a";

		this.callContext = callContext;
	}

	/**
	 * Key and value lists must both be null, or both be present with equal sizes; otherwise this
	 * logs and throws IllegalStateException.
	 */
	void init( PathContext pathCtx, StackEntry prevEntry,
		String className, String methodName, 
		int methodIndex, Object calleeObj, 
		Map callerContext, ImmutableList calleeContextKeyList,
		ImmutableList calleeContextValueList )
	{
		if( ( calleeContextKeyList == null ) 
			!= ( calleeContextValueList == null ) )
		{
			Debug.err.msg( LOG_TAG,
				new StringBuffer()
					.append( "init: calleeContext mismatch, keys " )
					.append( calleeContextKeyList )
					.append( " values " )
					.append( calleeContextValueList )
					.toString() );
			throw new IllegalStateException( "calleeContext mismatch" );
		}
		if( ( calleeContextKeyList != null )
			&& ( calleeContextKeyList.size()
		 	!= calleeContextValueList.size() ) )
		{
			Debug.err.msg( LOG_TAG, "init: calleeContext size mismatch, keys ", 
				calleeContextKeyList.size(), " values ", 
				calleeContextValueList.size() );
			throw new IllegalStateException( "calleeContext size mismatch" );
		}

		this.callContext = pathCtx.getPropagatedCallContext();

		// prevPP is taken from the previous stack entry only when there is no propagated call
		// context, so at most one of the two is set.
		this.prevPP = 
			( prevEntry != null ) && ( this.callContext == null ) 
			? prevEntry.baseIndirectProbePoint : null;

		this.className = className;
		this.methodName = methodName;
		this.methodIndex = methodIndex;

		// Without a callee object, the instance names come from pathCtx. With one, they are its
		// runtime class and that class's direct superclass.
		if( calleeObj == null )
		{
			this.instanceClassName = pathCtx.instanceClassName;
			this.instanceSuperclassName = pathCtx.instanceSuperclassName;
		}
		else
		{
			Class calleeClass = calleeObj.getClass();
			this.instanceClassName = calleeClass.getName();
			this.instanceSuperclassName = 
				calleeClass.getSuperclass().getName();
		}

		this.callerContext = callerContext;
		this.calleeContextKeyList = calleeContextKeyList;
		this.calleeContextValueList = calleeContextValueList;

		// Clears the cached hash so a reused object recomputes it from the new fields.
		this.hashCode = 0;
	}

	String getCallerClassName()
	{
		return( prevPP != null ? prevPP.getClassName() : "n/a" );
	}

	String getCallerMethodName()
	{
		return( prevPP != null ? prevPP.getMethodName() : "n/a" );
	}

	/**
	 * Replaces a plain caller map with one built by the factory, and plain lists with
	 * ImmutableList copies, so that each can be marked immutable. The value list is handled only
	 * under the key-list check, relying on init's rule that the two lists are present together.
	 */
	void markImmutable( PropertyMapFactory mapFactory )
	{
		if( this.callerContext != null )
		{
			if( !( this.callerContext instanceof PropertyMap ) )
			{
				this.callerContext = mapFactory.newMap( this.callerContext );
			}
			((PropertyMap)this.callerContext).markImmutable();
		}
		if( this.calleeContextKeyList != null )
		{
			if( !( this.calleeContextKeyList instanceof ImmutableList ) )
			{
				this.calleeContextKeyList = 
					new ImmutableList( this.calleeContextKeyList );
			}
			((ImmutableList)this.calleeContextKeyList).markImmutable();

			if( !( this.calleeContextValueList instanceof ImmutableList ) )
			{
				this.calleeContextValueList =
					new ImmutableList( this.calleeContextValueList );
			}
			((ImmutableList)this.calleeContextValueList).markImmutable();
		}
	}

    /**
     * Computed on the first call and cached; a stored 0 means "not computed". Starts from the
     * prevPP ID or the call context's hash, then XORs in the instance class, method name, method
     * index and any context data. The suppress flag flips every bit, e.g. 5 becomes -6.
     */
    public int hashCode()
    {
        if( hashCode == 0 )
        {
            int newHashCode = 0;

            if( prevPP != null )
            {
                newHashCode = prevPP.getProbePointID();
            }
            else if( callContext != null )
            {
                newHashCode = callContext.hashCode();
            }

            newHashCode ^= instanceClassName.hashCode();
            newHashCode ^= methodName.hashCode();
            newHashCode ^= methodIndex;

			if( callerContext != null )
            {
                newHashCode ^= callerContext.hashCode();
			}
			if( calleeContextKeyList != null )
			{
	            newHashCode ^= calleeContextKeyList.hashCode()
					^ calleeContextValueList.hashCode();
			}

			if( suppressContextPropagation )
			{
				newHashCode ^= 0xFFFFFFFF;
			}

            hashCode = newHashCode;
        }    

        return hashCode;
    }

    /**
     * Compares exactly the fields that feed hashCode, with prevPP matched by probe point ID only;
     * className and instanceSuperclassName take no part.
     */
    public boolean equals( Object obj )
    {
        if( obj == this )  return( true );

        if( !( obj instanceof CallPath ) )  return( false );

        CallPath other = (CallPath) obj;

        if( ( prevPP == null ) != ( other.prevPP == null ) )
        {
            return( false );
        }

        if( ( prevPP != null )
            && ( prevPP.getProbePointID() != other.prevPP.getProbePointID() ) )
        {
            return( false );
        }

        if( ( callContext == null ) != ( other.callContext == null ) )
        {
            return( false );
        }

        if( ( callContext != null ) && !callContext.equals( other.callContext ) )
        {
            return( false );
        }

        if( !instanceClassName.equals( other.instanceClassName ) )
        {
            return( false );
        }
        if( !methodName.equals( other.methodName ) )  return( false );
        if( methodIndex != other.methodIndex )  return( false );

		if( suppressContextPropagation != other.suppressContextPropagation )
		{
			return( false );
		}

        if( ( callerContext == null ) != ( other.callerContext == null ) )
        {
            return( false );
        }

        if( ( callerContext != null ) && !callerContext.equals( other.callerContext ) )
        {
            return( false );
        }

        if( ( calleeContextKeyList == null ) != ( other.calleeContextKeyList == null ) )
        {
            return( false );
        }


        if( calleeContextKeyList != null )
		{
			if( !calleeContextKeyList.equals( other.calleeContextKeyList ) )
			{
				return( false );
			}

			if( !calleeContextValueList.equals( other.calleeContextValueList ) )
			{
				return( false );
			}
		}

        return( true );
    }



}
