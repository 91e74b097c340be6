/*
 * A list that can be frozen once: context key and value lists, which become parts of CallPath hash
 * keys and so must not change after a key is stored. Insertion order is kept, since keys and values
 * pair by index, and equals and hashCode compare by value.
 */
package com.renvolin.javaagent;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ImmutableList
	extends AbstractList
{
	private final ArrayList list;

	private boolean isImmutable = false;

	public ImmutableList()
	{
		list = new ArrayList();
	}

	public ImmutableList( String[] items )
	{
		list = new ArrayList( Arrays.asList( items ) );
	}

	/**
	 * A copy of an immutable list starts out mutable, which is how writers get a list they may
	 * extend.
	 */
	public ImmutableList( Collection items )
	{
		list = new ArrayList( items );
	}

	/**
	 * Returns this list, so a constant can be built and frozen in one expression.
	 */
	public ImmutableList markImmutable()
	{
		isImmutable = true;
		return this;
	}

	public boolean isImmutable()
	{
		return isImmutable;
	}

	public Object get( int index )
	{
		return list.get( index );
	}

	public int size()
	{
		return list.size();
	}

	// AbstractList routes every other mutator (add, addAll, clear, iterator and sublist removal)
	// through these three, so checking here freezes them all.

	public Object set( int index, Object element )
	{
		checkMutable();
		return list.set( index, element );
	}

	public void add( int index, Object element )
	{
		checkMutable();
		list.add( index, element );
	}

	public Object remove( int index )
	{
		checkMutable();
		return list.remove( index );
	}

	private void checkMutable()
	{
		if( isImmutable )
		{
			throw new UnsupportedOperationException( "ImmutableList" );
		}
	}

	/**
	 * Pairs keys and values by index in the form {a="1",b="2"}. Callers log context that may be
	 * absent, so two null lists give "null", and a single null list or lists of unequal size are
	 * described instead.
	 */
	public static String listsToString( List keyList, List valueList )
	{
		if( keyList == null && valueList == null )
		{
			return "null";
		}
		if( keyList == null || valueList == null )
		{
			return new StringBuffer().append( "{ keys " ).append( keyList )
				.append( " values " ).append( valueList ).append( " }" ).toString();
		}
		int size = keyList.size();
		if( size != valueList.size() )
		{
			return new StringBuffer().append( "{ bad List mapping, key size = " ).append( size )
				.append( " value size " ).append( valueList.size() ).append( " }" ).toString();
		}
		StringBuffer sb = new StringBuffer( "{" );
		for( int k = 0; k < size; k++ )
		{
			if( k > 0 )
				sb.append( ',' );
			sb.append( keyList.get( k ) ).append( '=' ).append( '"' ).append( valueList.get( k ) ).append( '"' );
		}
		sb.append( '}' );
		return sb.toString();
	}
}
