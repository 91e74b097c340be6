/*
 * Maps probe points to IDs in both directions, giving each new probe point the next value of a
 * counter that starts at 1. Its Metrics row is reserved before the pair is stored. Every access
 * synchronizes on the map, so counter and stored pair change together.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;
import com.renvolin.util.TwoWayMap;

class ProbePointMap
	extends TwoWayMap
{
	private static final String LOG_TAG = "ProbePointMap";

	private int _lastID = 0;
	private boolean _isOverFlow = false;
	
	
	ProbePointMap()
	{
		super();
	}

	ProbePointMap( int size )
	{
		super( size );
	}

	synchronized int getProbePointID( ProbePoint pp )
	{
		return super.getInt( pp );
	}
	
	synchronized ProbePoint getProbePoint( int probePointID ) 
	{
		return (ProbePoint) super.getObject( probePointID );
	}

	synchronized ProbePoint getProbePoint( ProbePoint pp )
	{		
		return (ProbePoint) super.getObject( pp );
	}
	
	synchronized int setProbePointID( ProbePoint pp )
	{
		int ppID = super.getInt( pp );
		if( ppID > 0 ) return -1;
		
		ppID = getNextUnusedId();
		// The counter has already advanced, so a refused ID is never reused; the overflow flag
		// stays set, and nothing is stored.
		if( !Metrics.allocateProbePointID( ppID ) ) 
		{
			_isOverFlow = true;
			
			throw new OverflowException( "Probe point table overflow " + "ID " + ppID + " " + pp.toString() );
		}
		
		super.put( pp, ppID );
		
		return ppID;
	}

	boolean isOverflow() { return _isOverFlow; }
	
	private int getNextUnusedId() { return ++_lastID; } 
}
