/*
 * Keeps a fixed, lazily allocated table of integer counters, one seven-column row per probe point
 * ID, addressed by splitting the ID into a segment index (high bits) and a row index (low bits).
 * ProbePointMap obtains IDs through allocateProbePointID, which allocates the segment.
 * setReporting chooses which IDs are reported and writes their metadata, while updateMetrics and
 * updatePostMetrics add hits and values into columns 5 and 6. snapshot copies and resets the
 * reporting rows, and clearReporting drops the reporting set. setReporting, clearReporting and
 * snapshot hold the lock on the metrics array while they change the reporting set or reset rows.
 */
package com.renvolin.javaagent;

import com.renvolin.common.MetricControl;
import com.renvolin.common.MetricTableDefs;
import com.renvolin.common.ProbePoint;
import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.StringToTime;

import java.util.Arrays;

public class Metrics
	implements MetricTableDefs
{
	private static final String LOG_TAG = "Metrics";
	
	/**
	 * When set, setReporting, updateMetrics and updatePostMetrics log every row they touch.
	 */
	public static boolean _trace = PropertyFile.getBoolean("Metrics.Trace", false );
	
	/* retain the metrics of a probe point created less than RETAIN_RECENT_MILLIS ago when setReporting() activates it */
	public static final long RETAIN_RECENT_MILLIS = 1000L * PropertyFile.getInt("Metrics.RetainRecentSeconds", 0 );
	/**
	 * Enables logging of the probe points that setReporting activates, or on a full update drops,
	 * and of the retain or discard decision for each new row.
	 */
	public static boolean REPORT_ACTIVATION = PropertyFile.getBoolean("Metrics.ReportActivation.Trace", false );

	/**
	 * Row width; snapshot copies columns 1 to COLUMNS-1 of each selected row, but resets only
	 * columns 5 and up.
	 */
	private static final int COLUMNS 		= 7;
	
	private static final int DEFAULT_SEGMENTS 	= 2048;
	private static final int DEFAULT_ROWS 	= 32768;
	
	private static final int NSEGMENTS;
	private static final int ROWS_PER_SEGMENT;
	/**
	 * The low byte of column 0 marks a row in active use; snapshot uses the other 24 bits as a
	 * temporary selection mark.
	 */
	static final int FLAG_MASK		= 0xFF;

	static final int SEGMENT_SHIFT;
	static final int ROW_MASK;
	
	/**
	 * Column layout: 0 flags; 1 and 2 creation time until setReporting reuses them (1 zeroed, 2
	 * element ID); 3 ME ID; 4 concrete ID; 5 hit count; 6 accumulated value.
	 */
	public static final int[][][] metrics;
	
	/**
	 * Shared zero-length result that snapshot returns when no reporting set exists, so callers get
	 * an empty array rather than null.
	 */
	private static final int[][] DUMMY_REPORT_ROWS 	= new int[0][0];
	
	// Need an indexable sorted array which list exactly the set of ppIDs which are currently reporting
	private static int[] _ppIDs = null;
	
	/**
	 * When true, snapshot reports every row in the set, including those with no hits;
	 * clearReporting resets it.
	 */
	private static boolean _reportAllRows = false;
	
	/**
	 * Highest ID accepted so far; because only larger IDs are accepted, IDs must arrive in
	 * strictly increasing order, and 0 or negative IDs are always refused.
	 */
	private static int _maxID = 0;
	
	static {
		int segmentSize = PropertyFile.getInt("Metrics.SegmentSize", DEFAULT_ROWS);
		// The size must be a positive power of two so the row index can be taken with a mask;
		// 1000, for example, fails the (n & (n-1)) test and falls back to 32768.
		if (segmentSize <= 0) {
			Log.warn.msg( LOG_TAG, "SegmentSize ", segmentSize, " invalid, defaulting to ", DEFAULT_ROWS );
			segmentSize = DEFAULT_ROWS;
		} else if ((segmentSize & (segmentSize - 1)) != 0) {
			Log.warn.msg( LOG_TAG, "SegmentSize = ", segmentSize, " not a power of 2, defaulting to ", DEFAULT_ROWS );
			segmentSize = DEFAULT_ROWS;
		}
		ROWS_PER_SEGMENT = segmentSize;
		ROW_MASK		= ROWS_PER_SEGMENT - 1;
		
		// Counts the bits of the row index: for 32768 (2^15) the loop runs 16 times from -1,
		// giving 15, and ROW_MASK becomes 0x7FFF, so ppID 40000 maps to segment 1, row 7232.
		int segmentShift = -1;
		while (segmentSize != 0) {
			segmentShift++;
			segmentSize >>= 1;
		}
		SEGMENT_SHIFT = segmentShift;
		
	    int nSegment = PropertyFile.getInt("Metrics.Segments", DEFAULT_SEGMENTS);
	    if (nSegment <= 0) {
			Log.warn.msg( LOG_TAG, "Segments ", nSegment, " invalid, defaulting to ", DEFAULT_SEGMENTS );
			nSegment = DEFAULT_SEGMENTS;
		}
	    NSEGMENTS = nSegment;
	    
	    // Only the outer array is created here; each segment is created on first use in
	    // allocateProbePointID.
	    metrics = new int[NSEGMENTS][][];
	    
	    Log.info.msg( LOG_TAG, "Segments: ", NSEGMENTS);
        Log.info.msg( LOG_TAG, "SegmentSize: ", ROWS_PER_SEGMENT);
	    Log.info.msg( LOG_TAG, "SEGMENT_SHIFT ", SEGMENT_SHIFT);
	    Log.info.msg( LOG_TAG, "ROW_MASK 0x", Integer.toHexString(ROW_MASK) );
	}
	
	/**
	 * Returns false when the ID is not above the last accepted one or falls beyond the last
	 * segment, leaving _maxID unchanged. When RETAIN_RECENT_MILLIS is positive, the creation time
	 * is stored as high and low 32-bit halves in columns 1 and 2 for setReporting to read back.
	 */
	static boolean allocateProbePointID( int ppID )
	{
		if (ppID <= _maxID) {
			Log.err.msg( LOG_TAG, "allocateProbePointID: requested ", ppID, " last ", _maxID );
			return false;
		}
		
		int segmentID	= ppID >> SEGMENT_SHIFT;
		if (segmentID >= metrics.length)
			return false;
		_maxID = ppID;
			
		if (metrics[ segmentID ] == null) {
			Log.info.msg( LOG_TAG, "allocating segment ", segmentID );
			metrics[ segmentID ] = new int[ ROWS_PER_SEGMENT ] [ COLUMNS ];
		}
		
		if (RETAIN_RECENT_MILLIS > 0L) {
			int[][] segment = metrics[ segmentID ];
			int[] ppRow	= segment[ ppID & ROW_MASK ];
			// record the time of creation
			long now = ClockThread.currentTimeMillis;
			ppRow[ 1 ] = (int) (now >> 32L);
			ppRow[ 2 ] = (int) (now & ~0L);
		}
		
		return true;
	}
	
	/**
	 * Marks the row as in use without touching its metadata or counters; logs and returns if the
	 * segment was never allocated.
	 */
	static void enableProbePoint( int ppID )
	{
		int[][] segment	= metrics[ ppID >> SEGMENT_SHIFT ];
		if (segment == null) {
			Log.err.msg( LOG_TAG, "updateMetrics: segment ", ppID >> SEGMENT_SHIFT, " null for ppID ", ppID );
			return;
		}	
		int[] tblRow	= segment[ ppID & ROW_MASK ];
		
		tblRow[ 0 ] |= FLAG_MASK;
	}
	
	
	
	/* Clear the list of stats to be reported.
	 */
	static void clearReporting()
	{
	    // Resets the metadata in columns 1-4 of each reporting row but leaves column 0 and the
	    // counters; with _ppIDs null, the next setReporting treats every ID as new.
	    synchronized ( metrics )
		{
	        if( _ppIDs == null )
	        {
	            Debug.info.msg( LOG_TAG, "clearReporting: no work");
	            return;
	        }
            for( int k = 0; k < _ppIDs.length; k++ )
            {
                int localID			= _ppIDs[ k ];
                
                int[][] segment		= metrics[ localID >> SEGMENT_SHIFT ];
                int[] tblRow		= segment[ localID & ROW_MASK ];
                tblRow[ 1 ]	= 0;
                tblRow[ 2 ]	= 0;
                tblRow[ 3 ]	= 0;
                tblRow[ 4 ]	= 0;
            }
            _ppIDs = null;
            _reportAllRows = false;
		}
	}

	/* setReporting
	 * given a list of probe point IDs and corresponding definitional metadata
	 * store the element, ME and concrete IDs in each row
	 * and make these probes points eligible for reporting
	 * returns the size of the resulting reporting set
	 */
	public static int setReporting( int[] newIDs, int[] elementIDs, int[] meIDs, int[] concreteIDs, boolean reportAllRows, boolean isDelta )
	{
		// On a full update, counts currently reporting IDs that are absent from the new list; this
		// runs before newIDs is sorted below, so the binary search is exact only if the caller
		// already passes ascending IDs.
		if (REPORT_ACTIVATION && !isDelta && _ppIDs != null) {
			int count = 0;
			for (int k = 0; k < _ppIDs.length; k++) {
				if (Arrays.binarySearch( newIDs, _ppIDs[ k ] ) < 0)
					count++;
			}
			if (count > 0) {
				Debug.warn.msg( LOG_TAG, "setReporting: ", count, " probe points deactivated" );
			}
		}

	    JavaAgent agent = JavaAgent.getInstance();
	    // The set as this call left it; clearReporting may set the field to null once the lock is
	    // released.
	    int[] reportingIDs;
	    
	    synchronized ( metrics )
		{
            Log.info.msg( LOG_TAG, "setReporting: ", newIDs.length, " newIDs", (isDelta ? " delta " : " full " ) );
	        // A full update with no IDs empties the set and returns 0; an empty delta falls
	        // through and keeps the current set.
	        if (newIDs.length == 0 && !isDelta)
	        {
	            _ppIDs = null;
	            return 0;
	        } else {
                int activationCount = 0;
                for( int k = 0; k < newIDs.length; k++ )
                {
                    int localID			= newIDs[ k ];
                    
                    int elementID		= elementIDs[ k ];
                    int meID			= meIDs[ k ];
                    int concreteID		= concreteIDs[ k ];

                    if (_trace)
                    	Debug.info.msg( LOG_TAG, "setReporting: ", localID," ", elementID, " ", meID, " ", concreteID );
                    // Every ID needs an already allocated segment, since there is no null check
                    // here.
                    int[][] segment		= metrics[ localID >> SEGMENT_SHIFT ];
                    int[] tblRow		= segment[ localID & ROW_MASK ];
                    
                    // IDs already in the set keep their counters; only newly added IDs are reset
                    // or retained.
                    boolean isExistingPP 	= (_ppIDs != null 
                            && Arrays.binarySearch( _ppIDs, localID ) >= 0);
                    
                    if (isExistingPP)
                    {
	                    if (_trace)
	                    	Debug.info.msg( LOG_TAG, "setReporting: existing ppID ", localID );
                        
                    } else {
	                    if (_trace)
	                    	Debug.info.msg( LOG_TAG, "setReporting: clearing metrics for new ppID ", localID );
	                    
	                    if (REPORT_ACTIVATION) {
	                    	// report newly activated probe point, prior to erasing 
	                    	ProbePoint pp = agent.getProbePoint( localID );
	                    	Debug.info.msg( LOG_TAG, "reportActivation: ppID ", localID, " conc ", tblRow[ CONCRETE_ID ], " ", pp.toString() );
	                    	activationCount++;
	                    }
	                    boolean retain = false;
	                    // The creation time is rebuilt from columns 1 and 2, masking the low half
	                    // so its sign does not spread. With RetainRecentSeconds=5, a probe point
	                    // created 3000 ms ago keeps hits counted before activation, while one
	                    // created 8000 ms ago is zeroed. After clearReporting both columns are
	                    // zero, so howRecent is the full clock value and the row is discarded.
	                    if (RETAIN_RECENT_MILLIS > 0L) {
	                    	// retain if recently created
	                    	long createTime = ((long) tblRow[ 1 ] << 32L) | (tblRow[ 2 ] & 0xFFFFffffL);
	                    	long now = ClockThread.currentTimeMillis;
	                    	long howRecent = now - createTime;
	                    	if (howRecent <= RETAIN_RECENT_MILLIS) {
	                    		retain = true;
	                    	}
	                    	if (REPORT_ACTIVATION) {
	                        	String status = tblRow[ 5 ] ==     0 ? "no data" 
		                        				: retain ? "retaining" : "discarding";
	                    		Debug.info.msg( LOG_TAG, "reportActivation: ppID ", localID, " created ", StringToTime.timeToString( howRecent), " ago, ", status ); 
	                    	}
	                    }
	                    if( !retain ) {
		                    // erase what ever might be in this row
		                    Arrays.fill( tblRow, 0 );
	                    }
	                    
	                }
                    
                    // mark the row as in active use
                    tblRow[ 0 ] |= FLAG_MASK;
                    // Column 1 is zeroed and column 2 receives the element ID after the creation
                    // time has been read, so that time is used only once, at first activation.
                    tblRow[ 1 ] = 0;
                    
                    // record the definitional metadata
                    tblRow[ 2 ] = elementID;
                    tblRow[ 3 ] = meID;
                    tblRow[ CONCRETE_ID ] = concreteID;
                }
                if (REPORT_ACTIVATION) {
	                Debug.info.msg( LOG_TAG, "setReporting: ", activationCount, " probe points activated" );
	            }
                // The caller's array is sorted in place; on a full update it becomes _ppIDs
                // itself, so the reporting set shares that array.
                if (!isSorted( newIDs ) )
                {
                    Debug.err.msg( LOG_TAG, "setReporting: sorting newIDs" );
                    Arrays.sort( newIDs );
                }
                
                if( isDelta )
                    _ppIDs = mergeIntArrays( _ppIDs, newIDs );
                else
                    _ppIDs = newIDs;
                
                _reportAllRows = reportAllRows;
                reportingIDs = _ppIDs;
	        }
		}

        Log.info.msg( LOG_TAG, "setReporting: ", reportingIDs.length, " ppIDs");
        if (_trace) {
            StringBuffer sb = new StringBuffer();
            sb.append("metrics[ ").append( "ppID").append(" ] = { ").append("elementID").append( ", ").append( "meID" )
                .append(", ").append("concreteID").append(" }");
            Debug.info.msg( LOG_TAG, sb.toString() );
            for( int k = 0; k < newIDs.length; k++ )
            {
                sb.setLength(0);
                sb.append("metrics[ ").append( newIDs[ k ] ).append(" ] = { ").append(elementIDs[ k ]).append( ", ").append( meIDs[ k ])
                    .append(", ").append(concreteIDs[ k ]).append(" }");
                Debug.info.msg( LOG_TAG, sb.toString() );
            }
        }
		
		return reportingIDs.length;
	}
	
	/**
	 * Checks for non-decreasing order, so equal neighbours pass; empty and single-element arrays
	 * count as sorted.
	 */
	private static boolean isSorted( int[] ints )
    {
        for( int k = 1; k < ints.length; k++ )
        {
            if( ints[ k - 1 ] > ints[ k ] )
                return false;
        }
        return true;
    }

    /* orig is a sorted array with no duplicates.
	 * delta is a set of values.
	 * return array will be sorted and without duplicates.
	 */
	private static int[] mergeIntArrays( int[] orig, int[] delta ) 
	{
		// With no existing set, the delta array itself is returned, not a copy.
		if( orig == null || orig.length == 0 )
			return delta;

		// how many duplicates. remove them.
		int dups = 0;
		// Duplicates are overwritten with -1 in the caller's array; since allocated IDs are
		// positive, sorting moves every -1 to the front and delta[dups] is the smallest new ID.
		// When dups is 0, delta is not sorted here and relies on setReporting having sorted it.
		for( int k = 0; k < delta.length; k++ )
		{
			if( Arrays.binarySearch( orig, delta[ k ] ) >= 0 )
			{
				dups++;
				Debug.info.msg( LOG_TAG, "mergeIntArrays: duplicate ", delta[ k ] );
				delta[ k ] = -1;
			}
		}

		if( dups == delta.length )
			return orig;

		int[] newInts = new int[ orig.length + delta.length - dups ];

		// sort the integers, skipping the duplicates
		if( dups > 0 )
		{
			Arrays.sort( delta );
		}


		// append if all new values follow the existing ones, otherwise sort the result
		if( delta[ dups ] > orig[ orig.length - 1 ] )
		{
			System.arraycopy( orig, 0, newInts, 0, orig.length );
			System.arraycopy( delta, dups,  newInts, orig.length, delta.length - dups );
		} else {
			System.arraycopy( orig, 0, newInts, 0, orig.length );
			System.arraycopy( delta, dups,  newInts, orig.length, delta.length - dups );
			Arrays.sort( newInts );
		}			

		return newInts;
	}


	/* return a copy of the reporting rows that have data (all of them if _reportAllRows),
	 * resetting their count and value columns.
	 */
	public static int[][] snapshot()
	{

	    synchronized (metrics)
	    {
	        if( _ppIDs == null )
	            return DUMMY_REPORT_ROWS;
	        
	        // count the number of rows for reporting
	        int count = 0;
	        for( int k = 0; k < _ppIDs.length; k++ )
	        {
	            int ppID = _ppIDs[ k ];

	            int row[] = metrics[ ppID  >> SEGMENT_SHIFT ]
	                    [ ppID & ROW_MASK ];
	            // Setting the upper 24 bits makes column 0 negative, which the second pass uses as
	            // its selection mark; the low flag byte is kept.
	            if( _reportAllRows || row[ 5 ] > 0 )
	            {
	                row[ 0 ] |= 0xFFFFFF00;
	                count += 1;
	            }
	        }


	        int[][] rows = new int[ count ][ COLUMNS ];

	        // copy the report rows backwards, filling the report from its end
	        for( int k = _ppIDs.length - 1; k >= 0; k-- )
	        {
	            int ppID = _ppIDs[ k ];

	            int row[] = metrics[ ppID  >> SEGMENT_SHIFT ]
	                    [ ppID & ROW_MASK ];

	            // Walking backwards while counting down keeps the report in the ascending ppID
	            // order of _ppIDs; column 0 of each report row stays 0.
	            if( row[ 0 ] < 0 )
	            {
	                // copy the row into a report row.
	                count--;
	                int[] toRow = rows[ count  ];

	                for( int j = 1; j < COLUMNS; j++ )
	                {
	                    toRow[ j ] = row[ j ];
	                    // Only the hit count and value are reset; the metadata in columns 2-4
	                    // remains for later snapshots.
	                    if (j >= 5)
	                    	row[ j ] = 0;
	                }

	                // Removes the selection mark, leaving the flag byte.
	                row[ 0 ] &= FLAG_MASK;
	            }
	        }
	        return rows;
	    }

	}
	
	/**
	 * The binary search relies on _ppIDs being ascending, as setReporting keeps it.
	 */
	static boolean isReporting( int ppID ) {

		// Read once: clearReporting may set the field to null meanwhile.
		int[] ppIDs = _ppIDs;
		if (ppIDs == null || ppIDs.length == 0)
			return false;
		
		return Arrays.binarySearch( ppIDs, ppID ) >= 0;
	}
	
	/**
	 * Returns null after logging when the segment lies past the table or is unallocated; otherwise
	 * returns the live row, so the caller's writes change the table.
	 */
	static int[] getMetricRow( int ppID ) {
		int segment	= ppID >> SEGMENT_SHIFT;
		if (segment >= NSEGMENTS) {
			Log.err.msg( LOG_TAG, "updateMetrics: segment ", (segment), " out of range for ppID ", ppID );
			return null;
		}
		int[][] seg = metrics[ segment ];
		if (seg == null) {
			Log.err.msg( LOG_TAG, "updateMetrics: segment ", (segment), " null for ppID ", ppID );
			return null;
		}
		
		return seg[ ppID & ROW_MASK ];
	}

	/**
	 * Adds one hit and delta whether or not the ID is in the reporting set; snapshot later reads
	 * and resets these columns.
	 */
	public static void updateMetrics( int probePointID, int delta )
	{
		
		int[][] segment	= metrics[ probePointID >> SEGMENT_SHIFT ];
		if (segment == null) {
			Log.err.msg( LOG_TAG, "updateMetrics: segment ", probePointID >> SEGMENT_SHIFT, " null for ppID ", probePointID );
			return;
		}	
		int[] ppRow	= segment[ probePointID & ROW_MASK ];

		ppRow[ 5 ]++;
		ppRow[ 6 ] += delta;

	    if (_trace)
	    	Debug.info.msg( LOG_TAG, "updateMetrics: ppID ", (probePointID), " meID ", (ppRow[ 3 ]), " concID ", (ppRow[ CONCRETE_ID ]), " delta ", (delta ));
	}

	/* Called by the agent to store the metrics for each probe point
	 */
	public static void updatePostMetrics( MetricControl mc, int[] ppIDs, int value ) {
		// Bit k selects metric type k, whose row ID is ppIDs[k]; masking with 0xBE leaves bits 1-5
		// and 7, so types 0 and 6 are never updated. Each handled bit is cleared so the loop stops
		// once none remain, and bit 7 is reached only when ppIDs has at least eight entries.
		int metricSet = mc.getMetricSet();
		metricSet &= 0xBE;
		for (int k = 1; k < ppIDs.length && metricSet != 0; k++) {
			int bits = 1 << k;
			if ((metricSet & bits) != 0) {
				// got one
				int ppID = ppIDs[ k ];
				int[][] segment	= metrics[ ppID >> SEGMENT_SHIFT ];
				if (segment == null) {
					Log.err.msg( LOG_TAG, "updateMetrics: segment ", ppID >> SEGMENT_SHIFT, " null for ppID ", ppID );
					continue;
				}
				int[] ppRow	= segment[ ppID & ROW_MASK ];
				switch (k) {
					case 1:	// count
					{ 
						ppRow[ 5 ]++;
						ppRow[ 6 ] += value;
						break;
					}
					case 2:
					{
						break;
					}
					case 3:	// min
					{
						// The first hit stores the value outright, so the zero left by a reset is
						// not taken as the minimum.
						int old;
						ppRow[ 5 ]++;
						if (ppRow[ 5 ] == 1)
							ppRow[ 6 ] = value;
						else	
						{
							old = ppRow[ 6 ];
							if (value < old)
								ppRow[ 6 ] = value;
						}
						break;
					}
					case 4:	
					{ // max
						// As for min, the first hit stores the value outright.
						ppRow[ 5 ]++;
						int old = ppRow[ 6 ];
						if (ppRow[ 5 ] == 1 || value > old)
							ppRow[ 6 ] = value;
						break;
					}
					case 5:	// sum of squares
					{
						// The sum spans two rows: this ID keeps the low 31 bits of the running
						// sum, and ID+1 accumulates the part from bit 31 upward; both hit counts
						// advance, but only positive values add. For value 50000 on an empty row,
						// the square 2,500,000,000 leaves 352,516,352 here and adds 1 to the next
						// row.
						int highPP = ppID + 1;
						int[][] segment2	= metrics[ highPP >> SEGMENT_SHIFT ];
						if (segment2 == null) {
							Log.err.msg( LOG_TAG, "updateMetrics: segment ", highPP >> SEGMENT_SHIFT, 
									" null for SSQ ppID ", highPP );
							break;
						}
						int[] ppRow2	= segment2[ highPP & ROW_MASK ];

						ppRow[ 5 ]++;	// hit count
						ppRow2[ 5 ]++;	// divide by hit count for avg x^2	

						if (value > 0) {
							long square = (long) value * value;
							square += (long) ppRow[ 6 ];
				
							// Warns when either of the top two bits of the 64-bit sum is set.
							if ((square & 0xC000000000000000L) != 0)
								Log.warn.msg( LOG_TAG, "postMetrics: SSQ overflow ppID " , ppID );
				
							ppRow[ 6 ] = (int) (square & 0x7FFFFFFF);

							int highPart = (int)(square >> 31);
							highPart &= 0x3FFFFFFF;
							if (highPart > 0)
								ppRow2[ 6 ] += highPart;
						}

						break;
					}
					case 7:	// period acc n,k
					{ 
						// The index picks a bucket: 0 counts in this row, a positive index in row
						// ppID+index, and a negative one records nothing. The hit count and the
						// value each rise by one.
						int index = mc.getThresholdIndex( value );
						if (index >= 0) {
							if (index > 0) {
								ppID += index;
								segment	= metrics[ ppID >> SEGMENT_SHIFT ];
								if (segment == null) {
									Log.err.msg( LOG_TAG, "updateMetrics: segment ", ppID >> SEGMENT_SHIFT, " null for threshold ppID ", ppID );
									break;
								}
								ppRow	= segment[ ppID & ROW_MASK ];
							}
							ppRow[ 5 ]++;
							ppRow[ 6 ] ++;
						}
						break;
					}
					default:
					{
						String[] suffixes = mc.getMetricSuffixes( k );
						Debug.warn.msg( LOG_TAG, "updateMetrics: metricType not supported: ", suffixes[ 0 ] );
						break;
					}
				}
				metricSet &= ~bits;
				// Logs one line per suffix with consecutive IDs from ppID; after a threshold hit,
				// ppID already holds the bucket's ID.
				if (_trace) {
					String[] suffixes = mc.getMetricSuffixes( k );
					for (int j = 0; j < suffixes.length; j++)
						Debug.info.msg(LOG_TAG, new StringBuffer().append("updateMetrics: ppID ").append((ppID + j)).append(" meID ").append( (ppRow[ 3 ])).append(" concID ").append(ppRow[ CONCRETE_ID ]).append(" value ").append(value).append(" ").append(suffixes[j]).toString());
				}
			}
			
		}
	}
	

	private Metrics() { }

}
