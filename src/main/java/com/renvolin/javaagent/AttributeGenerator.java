/*
 * Produces extra attributes for the call being set up, from an object the instrumented code
 * supplies (an HTTP request, raw SQL). PathContext holds one generator and its source per thread
 * while pre runs.
 */
package com.renvolin.javaagent;

import com.renvolin.common.MetricControl;

import java.util.List;

abstract class AttributeGenerator
{
	/**
	 * Appends attribute names to the key list and their values to the value list, copying the key
	 * list first when it is immutable; the caller must go on with the returned key list.
	 */
	abstract ImmutableList addAttributes( Object source, MetricControl mc,
		ImmutableList attributeKeyList, List attributeValueList );
}
