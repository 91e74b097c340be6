/*
 * One sampling period's metrics: a row per reporting probe point, laid out as in
 * MetricTableDefs.
 */
package com.renvolin.common;

public class MetricData extends AgentData
{
	private static final long serialVersionUID = 1L;

	private final int[][] _rows;

	public MetricData(int[][] rows)
	{
		_rows = rows;
	}

	public int[][] getRows()
	{
		return _rows;
	}

	public String toString()
	{
		return getName() + " rows " + _rows.length;
	}
}
