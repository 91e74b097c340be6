/*
 * A ProbePoint that InstrumenterHelper fills in again and again through init, as the key with
 * which it looks up or creates the agent's stored point. The agent stores a plain ProbePoint
 * copied from it, never the wrapper, so reusing it is safe.
 */
package com.renvolin.javaagent;

import com.renvolin.common.ProbePoint;

class ProbePointWrapper extends ProbePoint {
}
