/*
 * What an outside component asks the agent for to see where the given threads are in their
 * reported call paths.
 */
package com.renvolin.javaagent;

import java.util.List;

public interface StackSnapshotProvider
{
	StackSnapshot getStackSnapshot( List threadList, boolean includeExitPoints );
}
