/*
 * Layout of a metrics table row, which is also the layout of the rows in MetricData: 0 flags;
 * 1 and 2 creation time until reporting starts (then 1 is zeroed and 2 holds the element ID);
 * 3 managed entity ID; 4 concrete ID; 5 hit count; 6 accumulated value.
 */
package com.renvolin.common;

public interface MetricTableDefs
{
	int CONCRETE_ID = 4;
}
