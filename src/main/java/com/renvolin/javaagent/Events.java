/*
 * Buffers agent events in fixed-size rings and hands them out in batches. Single events from
 * reportEvent, createPreEvents, createPostEvents and createErrorEvent pass through createEvent and
 * processEvent. They land in eventBuffer, or in deferBuffer while their probe point is unmapped. A
 * transaction trace is started by openTrace, grown by addTraceEvent and addTraceError, finished
 * node by node by updateTraceEvent, and ended by closeTrace, which forwards it only when something
 * committed it; processTrace then inserts it as one contiguous run or parks it in tracesBuffer.
 * removeEvents drains eventBuffer, then retries deferred items once updatePendingEvents has
 * flagged new mappings, and reports stalled transactions. Ring pointers, counters and the
 * active-trace map are shared static state, changed mainly inside static synchronized methods.
 */
package com.renvolin.javaagent;

import com.renvolin.common.AgentEvent;
import com.renvolin.common.MetricControl;
import com.renvolin.common.ProbePoint;
import com.renvolin.common.TraceForwarding;
import com.renvolin.util.Debug;
import com.renvolin.util.Log;
import com.renvolin.util.PropertyFile;
import com.renvolin.util.PropertyMapPredicate;
import com.renvolin.util.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Events {

    private static final String LOG_TAG = "Events";

    /**
     * Turns on verbose Debug logging throughout the class; read once when the class loads.
     */
    public static final boolean _trace = PropertyFile.getBoolean("Events.Trace");
    /**
     * When set, closeTrace commits traces that nothing else committed, as the last fallback after
     * stalls and trace forwarding.
     */
    private static final boolean FORCE_COMMIT = PropertyFile.getBoolean("Events.ForceCommit");

    private static final AgentEvent[] EMPTY_EVENT_ARRAY = new AgentEvent[0];

    /**
     * Capacity of each of the three rings, the cap on event IDs per clock tick in generateEventID,
     * and the cap on deferred events; a configured value below zero is taken as 0, which disables
     * the class.
     */
    private static final int BUFFER_LIMIT;

    /**
     * Maximum events per trace: slots below it take regular events, the slot equal to it takes one
     * Overflow event, and addTraceEvent rejects anything later.
     */
    private static final int TRANSACTION_LIMIT = PropertyFile.getInt("Events.TransactionLimit");
    /**
     * A trace needs at least the transaction event plus one node, so a smaller limit turns tracing
     * off in openTrace.
     */
    private static final int MIN_TRANSACTION_LIMIT = 2;

    private static final int STALL_THRESHOLD_SECONDS = PropertyFile.getInt("Events.StallThresholdSeconds", -1);
    /**
     * Fallback used by openTrace when the MetricControl reports 0; with the default of -1 seconds
     * this is -1000.
     */
    private static final int STALL_THRESHOLD_MILLIS = STALL_THRESHOLD_SECONDS * 1000;

    /**
     * Fallback used by openTrace when the MetricControl's stalled-trace limit is negative.
     */
    private static final int STALLED_TRACE_LIMIT = PropertyFile.getInt("Events.StalledTraceLimit", -1);

    // to test stalled transactions
    // Events.StallSlot.Debug slot at which to stall
    // Events.StallDelaySeconds.Debug delay duration
    private static final int STALL_SLOT = PropertyFile.getInt("Events.StallSlot.Debug", -1);
    private static final int STALL_DELAY_SECONDS = PropertyFile.getInt("Events.StallDelaySeconds.Debug", 120);

    /**
     * Main ring of events ready for removeEvents; inPtr writes, outPtr reads, and a null slot
     * means free.
     */
    private static final AgentEvent[] eventBuffer;

    /**
     * Ring of single events whose probe point was not yet mapped, written at defInPtr and read at
     * defOutPtr.
     */
    private static final AgentEvent[] deferBuffer;
    /**
     * Ring of whole traces waiting for mapping, written at traceInPtr and read at traceOutPtr; its
     * occupancy is bounded by counting events, not traces.
     */
    private static final TraceBuffer[] tracesBuffer;

    private static final boolean enabled;

    /**
     * Last clock tick used for an ID and the sequence number within that tick; together they keep
     * IDs unique.
     */
    private static long eventTimeMillis = 0;
    private static long eventSeqNum = 0;

    private static int inPtr = 0;
    private static int outPtr = 0;

    /**
     * Counts of parked items; deferEvent and deferTrace refuse more once deferredEvents plus
     * deferredTraceEvents reaches BUFFER_LIMIT.
     */
    private static int deferredEvents;
    private static int deferredTraces;
    private static int deferredTraceEvents;
    private static int defInPtr = 0;
    private static int defOutPtr = 0;

    private static int traceInPtr = 0;
    private static int traceOutPtr = 0;

    /**
     * Set by updatePendingEvents and cleared by checkPendingEvents, so deferred items are
     * rescanned only after new mappings are announced.
     */
    private static boolean updatePending;

    /**
     * Loss counters, logged and reset to zero on every removeEvents call that finds any loss.
     */
    private static int droppedEvents;
    private static int droppedTraces;
    private static int droppedTraceEvents;

    /**
     * traceOverflows counts traces that reached their Overflow slot; traceOverflowEvents counts
     * the events refused after that slot.
     */
    private static int traceOverflows;
    private static int traceOverflowEvents;

    // context keys that are not copied into the event attributes
    private static Set metaKeys;

    /**
     * Number of low bits reserved for the per-tick sequence number in generated IDs.
     */
    private static final int ID_SHIFT;

    /**
     * Open traces keyed by their root event ID; openTrace fills it, closeTrace empties it, and
     * checkStalledTransactions scans it.
     */
    private static Map activeTraceMap = new HashMap();

    static {

        int buffer_limit = PropertyFile.getInt("Events.BufferLimit");
        if (buffer_limit < 0) {
            buffer_limit = 0;
        }
        BUFFER_LIMIT = buffer_limit;

        // idx ends as the bit length of the limit, e.g. 1000 gives 10.
        int idx = 0;
        while (buffer_limit > 0) {
            buffer_limit >>= 1;
            idx++;
        }
        // Adding 3 and clearing the low two bits rounds idx up to a multiple of 4, so the sequence
        // number fills whole hex digits: 1000 gives 10, then 13, then 12. eventSeqNum stays below
        // BUFFER_LIMIT, which is below 2^idx, so it always fits under the shift.
        ID_SHIFT = (idx + 3) & ~3;

        // All three rings share one capacity, so they can only be sized once BUFFER_LIMIT is
        // fixed.
        eventBuffer = new AgentEvent[BUFFER_LIMIT];
        deferBuffer = new AgentEvent[BUFFER_LIMIT];
        tracesBuffer = new TraceBuffer[BUFFER_LIMIT];

        enabled = (BUFFER_LIMIT > 0);
        if (!enabled) {
            Log.info.msg(LOG_TAG, "disabled.");
        } else {
            // metaKeys is only built when enabled; createEvent returns before using it otherwise.
            metaKeys = new HashSet();
            metaKeys.add("eventEntityInstanceID");
            metaKeys.add("parentEventID");
            metaKeys.add("parentEventTypeID");
            metaKeys.add("eventID");
            metaKeys.add("eventTypeID");
        }
        
        PropertyFile.getInt("Events.TransactionLimit");
        // Below the minimum, openTrace returns null on every call, so no traces are ever built.
        if (TRANSACTION_LIMIT < MIN_TRANSACTION_LIMIT) {
            Log.warn.msg(LOG_TAG, "Transaction limit ", TRANSACTION_LIMIT, " tracing disabled.");
        }
    }

    /**
     * Records a single instant event whose start and end are both now. Returns false when no ID
     * could be generated because too many were made in one tick, or when the event could neither
     * be inserted nor deferred.
     */
    static boolean reportEvent(ProbePoint pp, String eventType,
            String eventID, Map eventContext, Map eventAttributes) {

        if (_trace) {
            Debug.info.msg(LOG_TAG, "reportEvent: creating event: ", eventType, " ", pp.toString());
        }
        long eventStartTime = ClockThread.currentTimeMillis;
        long eventEndTime = eventStartTime;
        AgentEvent event = createEvent(pp, eventType, eventID, eventContext, eventAttributes, eventStartTime, eventEndTime);
        if (event == null) {
            if (_trace) {
                Debug.err.msg(LOG_TAG, "reportEvent: event creation failed: ", eventType, " ", pp.toString());
            }
            return false;
        }

        if (_trace) {
            Debug.info.msg(LOG_TAG, "reportEvent: reporting event: ", eventType, " ", pp.toString());
        }
        boolean rc = processEvent(event);
        if (!rc && _trace) {
            Debug.err.msg(LOG_TAG, "reportEvent: event processing failed: ", eventType, " ", pp.toString());
        }
        return rc;
    }

    /**
     * Emits one ".Arrivals" event stamped now for the probe point; mc and metricSet are not
     * consulted.
     */
    static synchronized void createPreEvents(ProbePoint bipp,
            MetricControl mc, int metricSet, Map context) {
        if (!enabled) {
            return;
        }
        String eventType = ".Arrivals";
        long currentTimeMillis = ClockThread.currentTimeMillis;
        AgentEvent newEvent = createEvent(bipp, eventType, null, context, null, currentTimeMillis, currentTimeMillis);
        processEvent(newEvent);
    }

    /**
     * Emits post-call events for each metric slot selected in metricSet, where bit k selects slot
     * k of the probe point's derived IDs. For example, metricSet 0x84 sets bits 2 and 7: slot 2
     * emits an event spanning startTimeMillis to now, then slot 7 tests the response time against
     * thresholds. Each handled bit is cleared, so the loop stops once no bits remain. Bit 0 is
     * never examined.
     */
    static synchronized void createPostEvents(ProbePoint bipp,
            MetricControl mc, int metricSet, Map context,
            long startTimeMillis, PathContext pathCtx) {
        if (!enabled) {
            return;
        }
        String eventType = null;
        long currentTimeMillis = ClockThread.currentTimeMillis;

        // loop through possible metrics that need to be updated
        int[] ppIDs = bipp.getDerivedIDs();

        for (int k = 1; k < ppIDs.length && metricSet != 0; k++) {
            int bits = 1 << k;
            if ((metricSet & bits) != 0) {
                switch (k) {
                    case MetricControl.COUNT:
                        break;
                    case MetricControl.RESPONSE_TIME: {
                        String[] suffixes = mc.getMetricSuffixes(MetricControl.EVENTS, k);
                        eventType = suffixes[0];
                        AgentEvent newEvent = createEvent(bipp, eventType, null, context, null,
                                startTimeMillis, currentTimeMillis);
                        processEvent(newEvent);
                        break;
                    }
                    case MetricControl.THRESHOLDS: {
                        // E.g. start 1000 and now 1250 give 250 ms; a negative threshold index
                        // means no threshold was crossed, so no event is made.
                        int responseTimeMillis = (int) (currentTimeMillis - startTimeMillis);
                        int index = mc.getThresholdIndex(MetricControl.EVENTS, responseTimeMillis);
                        if (index >= 0) {
                            String[] suffixes = mc.getMetricSuffixes(MetricControl.EVENTS, k);
                            eventType = suffixes[0];
                            Map eventAttributes = null;
                            Map mcAttributes = mc.getThresholdAttributeMap(MetricControl.EVENTS, index);
                            if (mcAttributes != null) {
                                eventAttributes = new HashMap(mcAttributes);
                            } else {
                                eventAttributes = new HashMap();
                            }
                            int threshold = mc.getThresholdValue(MetricControl.EVENTS, index);
                            eventAttributes.put("thresholdLevel", Integer.toString(threshold));
                            eventAttributes.put("responseTimeMillis", Integer.toString(responseTimeMillis));
                            // Inside a trace, the threshold event points back at the root
                            // transaction ID of the trace's first event.
                            TraceBuffer tb = pathCtx.traceContext.traceBuffer;
                            if (tb != null) {
                                AgentEvent parentEvent = (AgentEvent) tb.get(0);
                                eventAttributes.put("traceEventID", parentEvent.getRootTransId());
                            }
                            AgentEvent newEvent = createEvent(bipp, eventType, null, context, eventAttributes,
                                    startTimeMillis, currentTimeMillis);
                            processEvent(newEvent);
                        }
                        break;
                    }
                    default: {
                        // other metric types are not supported
                        String[] suffixes = mc.getMetricSuffixes(MetricControl.EVENTS, k);
                        // Unsupported slots only log a warning; their bit is still cleared below.
                        Debug.warn.msg(LOG_TAG, "createPostEvents: metricType not supported: ", suffixes[0]);
                        break;
                    }
                }
                // remove support for this slot (whether handled or not)
                metricSet &= ~bits;
            }
        }
    }

    /**
     * Builds an error event from the Throwable and sends it down the same insert-or-defer path as
     * other single events.
     */
    static void createErrorEvent(ProbePoint bipp, String eventType, Map context, Map attributes, Throwable th) {
        if (!enabled) {
            return;
        }
        AgentEvent newEvent = internalErrorEvent(bipp, eventType, null, context, attributes, th);
        processEvent(newEvent);
    }

    /**
     * Turns a Throwable into an event stamped now. Its class name becomes the entity instance, and
     * its message, or "n/a", plus the flattened stack trace become attributes. The context map
     * passed in is modified, but the attribute map is copied first, so the caller's attributes
     * keep their contents.
     */
    private static AgentEvent internalErrorEvent(ProbePoint pp, String eventType, String eventID, Map context, Map eventAttributes, Throwable th) {
        if (context == null) {
            context = new HashMap();
        }
        context.put("eventEntityInstanceID", th.getClass().getName());

        String msg = th.getMessage();
        if (msg == null) {
            msg = "n/a";
        }

        List stackList = Util.getStackTrace(th);
        String stackTrace = stackListToString(stackList);

        if (eventAttributes == null) {
            eventAttributes = new HashMap();
        } else {
            eventAttributes = new HashMap(eventAttributes);
        }
        eventAttributes.put("errMsg", msg);
        eventAttributes.put("stackTrace", stackTrace);

        long currentTimeMillis = ClockThread.currentTimeMillis;

        return createEvent(pp, eventType, eventID, context, eventAttributes, currentTimeMillis, currentTimeMillis);
    }

    /**
     * Joins stack entries with ';', e.g. ["a.b(C.java:1)", "d.e(F.java:2)"] becomes
     * "a.b(C.java:1);d.e(F.java:2)"; null gives "n/a" and an empty list gives "<empty>".
     */
    private static String stackListToString(List stackList) {
        if (stackList == null) {
            return "n/a";
        }
        if (stackList.isEmpty()) {
            return "<empty>";
        }
        StringBuffer sb = new StringBuffer();
        int size = stackList.size();
        for (int k = 0; k < size; k++) {
            if (k > 0) {
                sb.append(';');
            }
            sb.append(stackList.get(k));
        }
        return sb.toString();
    }

    /**
     * Starts a trace by building the root transaction event at slot 0 with end time 0, meaning
     * still open. The TraceBuffer is registered in activeTraceMap under that event's ID. Returns
     * null when disabled, when tracing is off by limit, on bad arguments, when no ID can be made,
     * or when the traceStartAttributes predicate rejects the event's attributes; a rejected buffer
     * is never registered.
     */
    static synchronized TraceBuffer openTrace(ProbePoint bipp, MetricControl mc, Map context, Map attributes, int initialDepth, String eventID) {
        if (!enabled) {
            return null;
        }
        if (TRANSACTION_LIMIT < MIN_TRANSACTION_LIMIT) {
            return null;
        }

        if (bipp == null) {
            Debug.err.msg(LOG_TAG, "openTrace: null bipp ", Util.mapToString(context));
            return null;
        }
        if (initialDepth <= 0) {
            Debug.err.msg(LOG_TAG, "openTrace: illegal initial depth ", initialDepth);
            return null;
        }

        int depthLimit = mc.getDepthLimit(MetricControl.TRACE_START);
        int stallThresholdMillis = mc.getStallThresholdMillis();

        // 0 from the MetricControl means the property default is used instead.
        if (stallThresholdMillis == 0) {
            stallThresholdMillis = STALL_THRESHOLD_MILLIS;
        }

        long currentTimeMillis = ClockThread.currentTimeMillis;

        int stalledTraceLimit = mc.getStalledTraceLimit();
        if (stalledTraceLimit < 0) {
            stalledTraceLimit = STALLED_TRACE_LIMIT;
        }

        TraceBuffer tb = new TraceBuffer(initialDepth, depthLimit, stallThresholdMillis, stalledTraceLimit);

        // Virtual time from the context is applied before any event exists, so the buffer carries
        // it from the start.
        setVirtualTime(tb, context);

        String eventType = "Event.Execution.Transaction";
        if (context != null) {
            String ctxType = (String) context.get("eventTypeID");
            if (ctxType != null) {
                eventType = ctxType;
            }
            // A non-null context always replaces the eventID argument, even with null, in which
            // case createEvent generates a fresh ID.
            eventID = (String) context.get("eventID");
        }

        AgentEvent newEvent = createEvent(bipp, eventType, eventID, context, attributes, currentTimeMillis, 0);
        if (newEvent == null) {
            return null;
        }

        // The ID actually used, possibly generated, becomes the trace ID and the activeTraceMap
        // key.
        eventID = newEvent.getEventID();
        if (_trace) {
            Debug.info.msg(LOG_TAG, "openTrace: ID ", eventID);
        }
        // The predicate sees the final attributes, including the context keys and threadID merged
        // in by createEvent.
        PropertyMapPredicate attrPredicate = mc.getPredicate("traceStartAttributes");
        if (attrPredicate != null) {
            Map attributeMap = newEvent.getEventAttributes();
            if (!attrPredicate.matches(attributeMap)) {
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "openTrace: no predicate match: ", attrPredicate.toString(), " ", Util.mapToString(attributeMap));
                }
                return null;
            }
        }
        tb.add(newEvent);
        activeTraceMap.put(eventID, tb);

        return tb;
    }

    /**
     * Reads "virtualTimeMillis" from the context as a decimal long and stores it on the buffer
     * when positive. Missing, zero or negative values leave the buffer unchanged, and unparsable
     * text is only logged.
     */
    private static void setVirtualTime(TraceBuffer tb, Map context) {
        if (context == null) {
            return;
        }
        String s = (String) context.get("virtualTimeMillis");
        if (s == null) {
            return;
        }
        try {
            long virtualTimeMillis = Long.parseLong(s);
            if (virtualTimeMillis > 0) {
                if (_trace) {
                    long now = ClockThread.currentTimeMillis;
                    Debug.info.msg(LOG_TAG, "setVirtualTime: now ", now, " virtual ", virtualTimeMillis,
                           " delta ", (virtualTimeMillis - now));
                }
                tb.setVirtualTimeMillis(virtualTimeMillis);
            }
        } catch (NumberFormatException e) {
           Log.err.msg(LOG_TAG, "setVirtualTime: illegal value \"", s, "\"");
        }
    }

    /**
     * Appends a node event to an open trace and returns its slot, which the caller later passes to
     * updateTraceEvent, or -1 when nothing was added. The node takes its parent IDs and root ID
     * from slot 0, and the caller's context map receives those keys. With a limit of 100, slots 1
     * to 99 are regular nodes and slot 100 becomes one Overflow event; from slot 101 on, calls
     * only count traceOverflowEvents.
     */
    static int addTraceEvent(TraceBuffer tb, ProbePoint bipp, MetricControl mc, String traceID, Map context, Map attributes) {
        if (!enabled) {
            return -1;
        }

        int slot = tb.size();
        if (slot > TRANSACTION_LIMIT) {
            // already assigned the overflow count; counted under the lock removeEvents resets under
            synchronized (Events.class) {
                traceOverflowEvents++;
            }
            return -1;
        }

        if (bipp == null) {
            Debug.err.msg(LOG_TAG, "addTraceEvent: null bipp at slot ", slot);
            return -1;
        }

        // The context's eventTypeID and eventID override these defaults; the ID defaults to the
        // traceID argument.
        String eventType = "Event.Execution.Node";
        String eventID = traceID;

        if (context == null) {
            context = new HashMap();
        } else {
            String ctxType = (String) context.get("eventTypeID");
            if (ctxType != null) {
                eventType = ctxType;
            }
            String ctxID = (String) context.get("eventID");
            if (ctxID != null) {
                eventID = ctxID;
            }
        }

        // Overflow is decided after the context override, so it wins over a context-supplied type.
        if (slot >= TRANSACTION_LIMIT) {
            eventType = "Event.Execution.Overflow";
            synchronized (Events.class) {
                traceOverflows++;
            }
        }

        AgentEvent parentEvent = (AgentEvent) tb.get(0);

        String parentEventType = parentEvent.getEventType();
        String parentEventID = parentEvent.getEventID();
        // Debug-only check that a transaction's direct children are plain nodes.
        if (_trace && parentEventType.equals("Event.Execution.Transaction")
                && !eventType.equals("Event.Execution.Node")) {
            Debug.err.msg(LOG_TAG, "addTraceEvent: eventID ", eventID,
                    " eventType ", eventType, " parentID ", parentEventID,
                    " parentType ", parentEventType);
            Debug.recordException(new StackTrace("trace ID mismatch"), "Events:addTraceEvent");
        }
        String rootEventID = parentEvent.getRootTransId();
        if (rootEventID.indexOf(".") > 0) {
            Debug.warn.msg(LOG_TAG, "addTraceEvent: root trans id: ", parentEvent.toString());
        }

        // rootEventID is not a meta key, so besides becoming the event's root it is also copied
        // into the node's attributes; the two parent keys are excluded.
        context.put("parentEventID", parentEventID);
        context.put("parentEventTypeID", parentEventType);
        context.put("rootEventID", rootEventID);

        long startTimeMillis = ClockThread.currentTimeMillis;
        AgentEvent newEvent = createEvent(bipp, eventType, eventID, context, attributes, startTimeMillis, 0);
        if (newEvent == null) {
            return -1;
        }
        tb.add(newEvent);
        if (_trace) {
            Debug.info.msg(LOG_TAG, "addTraceEvent: traceID ", parentEventID, " slot ", slot, " nodeID ", traceID,
                    " ppID ", bipp.getProbePointID());
        }
        if (startTimeMillis < 0) {
            Debug.err.msg(LOG_TAG, "addTraceEvent: start ", startTimeMillis, newEvent.toString());
        }

        // STALL_SLOT defaults to -1 and slots returned here are at least 1, so this delay happens
        // only when the debug property is set.
        if (slot == STALL_SLOT) {
            Debug.warn.msg(LOG_TAG, "addTraceEvent: stalling at slot ", slot, " on ", newEvent.toString());    // DEBUG
            Util.protectedSleep(STALL_DELAY_SECONDS * 1000);
        }
        return slot;
    }

    /**
     * Closes the node at the given slot by stamping its end time and counting it complete. Slot 0
     * belongs to closeTrace, and a node whose end time is already positive is left alone. While
     * the trace is uncommitted, the node's own response time is tested against the thresholds. The
     * first node to cross one commits the whole trace, records threshold and time as the reason,
     * and merges the threshold's attributes into the root event. Returns the buffer, or null when
     * disabled.
     */
    static TraceBuffer updateTraceEvent(TraceBuffer tb, int slot, MetricControl mc) {
        if (!enabled) {
            return null;
        }

        if (slot <= 0) {
            Debug.err.msg(LOG_TAG, "updateTraceEvent: illegal slot ", slot);
            return tb;
        }

        AgentEvent event = (AgentEvent) tb.get(slot);
        if (event == null) {
            Debug.err.msg(LOG_TAG, "updateTraceEvent: empty slot ", slot);
            return tb;
        }
        long endTimeMillis = event.getEventEndTimeMillis();
        if (endTimeMillis > 0) {
            Debug.err.msg(LOG_TAG, "updateTraceEvent: slot ", slot, " already updated: ", event.toString());
            return tb;
        }
        endTimeMillis = ClockThread.currentTimeMillis;
        event.setEventEndTimeMillis(endTimeMillis);
        tb.addCompleted();
        if (!tb.isCommitable()) {
            // test if response time is above threshold
            AgentEvent parentEvent = (AgentEvent) tb.get(0);
            String parentEventID = parentEvent.getEventID();
            long startTimeMillis = event.getEventStartTimeMillis();
            // E.g. a node started at 5000 and ending at 5320 gives 320 ms, which is then compared
            // with the thresholds.
            int responseTimeMillis = (int) (endTimeMillis - startTimeMillis);
            int thresholdIndex = mc.getThresholdIndex(MetricControl.TRACE_COMMIT, responseTimeMillis);
            if (thresholdIndex >= 0) {
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "updateTraceEvent: traceID ", parentEventID, " committed, responseTime ", responseTimeMillis);
                }
                // save MetricControl attributes for later event creation
                Map mcAttributes = mc.getThresholdAttributeMap(MetricControl.TRACE_COMMIT, thresholdIndex);
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "updateTraceEvent: traceID ", parentEventID, " MetricControl attributes: ", Util.mapToString(mcAttributes));
                }
                parentEvent.addEventAttributes(mcAttributes);
                int thresholdValue = mc.getThresholdValue(MetricControl.TRACE_COMMIT, thresholdIndex);
                tb.setCommit("responseTimeThreshold", Integer.toString(thresholdValue), Integer.toString(responseTimeMillis));
            } else if (_trace) {
                Debug.info.msg(LOG_TAG, "updateTraceEvent: traceID ", parentEventID, " not yet committed, responseTime ", responseTimeMillis);
            }
        }
        return tb;
    }

    /**
     * Fills parentContext with what a downstream trace needs to link back: the root event's ID and
     * type, the ID of the node at slot, and the virtual time when it differs from now. An
     * out-of-range slot only skips the node ID. The same map is returned; rootEventID is not added
     * here.
     */
    static Map addTraceParentContext(Map parentContext, TraceBuffer tb, int slot) {
        AgentEvent parent = (AgentEvent) tb.get(0);
        String parentEventID = parent.getEventID();
        String parentEventType = parent.getEventType();
        parentContext.put("parentEventID", parentEventID);
        parentContext.put("parentEventTypeID", parentEventType);
        if (slot >= 0 && slot < tb.size()) {
            AgentEvent event = (AgentEvent) tb.get(slot);
            parentContext.put("parentNodeEventID", event.getEventID());
        } else {
            Debug.err.msg(LOG_TAG, "addTraceParentContext: illegal slot ", slot, " for traceID ", parentEventID,
                " can't determine parent event node ID");
        }
        
        long now = ClockThread.currentTimeMillis;
        long virtualTimeMillis = tb.getVirtualTimeMillis(now);
        // A value equal to now is taken to mean no virtual time is set, so nothing is added.
        if (virtualTimeMillis != now) {
            parentContext.put("virtualTimeMillis", Long.toString(virtualTimeMillis));
        }
        return parentContext;
    }

    /**
     * Links this trace under a parent described by a context map. All three of parentEventID,
     * parentEventTypeID and rootEventID must be present, otherwise nothing changes. The root event
     * takes the parent IDs and the root ID, and every other key becomes an attribute of the root
     * event. Every node from slot 1 on gets the new root ID.
     */
    static void setTraceParentContext(TraceBuffer tb, Map parentContext) {
        if (parentContext == null) {
            Debug.warn.msg(LOG_TAG, "setTraceParentContext: null context");
            return;
        }
        AgentEvent parent = (AgentEvent) tb.get(0);
        if (_trace) {
            String traceID = parent.getEventID();
            Debug.info.msg(LOG_TAG, "setTraceParentContext: ", traceID, " ", Util.mapToString(parentContext));
        }
        String parentEventID = (String) parentContext.get("parentEventID");
        String parentEventType = (String) parentContext.get("parentEventTypeID");
        String rootEventID = (String) parentContext.get("rootEventID");
        if (rootEventID != null && rootEventID.indexOf(".") > 0) {
            Debug.warn.msg(LOG_TAG, "setTraceParentContext: root trans id: ", Util.mapToString(parentContext));
        }

        if (parentEventID == null || parentEventType == null || rootEventID == null) {
            Debug.err.msg(LOG_TAG,
                    new StringBuffer().append("setTraceParentContext: can't set: parentEventID ").append(parentEventID)
                    .append(" ").append("parentEventTypeID").append(" ").append(parentEventType).append(" ")
                    .append("rootEventID").append(" ").append(rootEventID).toString());
            return;
        }

        setVirtualTime(tb, parentContext);
        
        parent.setParentEventId(parentEventID);
        parent.setParentEventTypeId(parentEventType);
        parent.setRootTransId(rootEventID);

        // Keys such as parentNodeEventID, rootEventID and virtualTimeMillis end up as attributes
        // of the root event, with values cast to String.
        Iterator it = parentContext.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            Object keyObj = entry.getKey();
            if (keyObj.equals("parentEventID") || keyObj.equals("parentEventTypeID")) {
                continue;
            }
            String key = (String) keyObj;
            String value = (String) entry.getValue();
            parent.addEventAttribute(key, value);
        }

        // Slot 0 already received the root ID above, so the loop starts at 1.
        for (int k = 1; k < tb.size(); k++) {
            AgentEvent event = (AgentEvent) tb.get(k);
            event.setRootTransId(rootEventID);
        }
    }

    /**
     * Returns the ID of the event at slot, where slot 0 gives the trace ID itself; an out-of-range
     * slot is logged and gives null.
     */
    static String getTraceID(TraceBuffer tb, int slot) {
        if (slot >= 0 && slot < tb.size()) {
            AgentEvent event = (AgentEvent) tb.get(slot);
            return event.getEventID();
        }
        AgentEvent parent = (AgentEvent) tb.get(0);
        Debug.err.msg(LOG_TAG, "getTraceID: illegal slot ", slot, " for traceID ", parent.getEventID());
        return null;
    }

    /**
     * Appends an error event built from the Throwable under the root event. It is counted complete
     * at once, since its end time already equals its start. If nothing has committed the trace
     * yet, the error does, with configClass and the exception class name as the reason, and the
     * error attributes for configClass are merged into the root event. Returns null, adding
     * nothing, when disabled or when no ID can be made for the event.
     */
    static TraceBuffer addTraceError(TraceBuffer tb, MetricControl mc, ProbePoint errPP, String eventType, String eventID, Map context, Throwable th, String configClass) {
        if (!enabled) {
            return null;
        }

        AgentEvent parentEvent = (AgentEvent) tb.get(0);

        String parentEventType = parentEvent.getEventType();
        String parentEventID = parentEvent.getEventID();

        if (context == null) {
            context = new HashMap();
        }
        context.put("parentEventID", parentEventID);
        context.put("parentEventTypeID", parentEventType);
        // As for a node, the error's root is the trace's root.
        context.put("rootEventID", parentEvent.getRootTransId());

        AgentEvent newEvent = internalErrorEvent(errPP, eventType, eventID, context, null, th);
        // No event is made when no ID can be generated; nothing is added then.
        if (newEvent == null) {
            return null;
        }
        int slot = tb.size();
        if (_trace) {
            Debug.info.msg(LOG_TAG, "addTraceError: traceID ", parentEventID, " assigned slot ", slot);
        }
        tb.add(newEvent);

        tb.addCompleted();
        if (!tb.isCommitable()) {
            // save MetricControl attributes for later event creation
            Map attributes = mc.getErrorAttributeMap(MetricControl.TRACE_COMMIT, configClass);
            parentEvent.addEventAttributes(attributes);
            tb.setCommit("Error", configClass, newEvent.getEntityInstanceId());
        }
        if (_trace) {
            Debug.info.msg(LOG_TAG, "addTraceError: traceID ", parentEventID, " committed, error ", th.getClass().getName());
        }
        return tb;
    }

    /**
     * Ends a trace: removes it from activeTraceMap, stamps the root's end time and counts it
     * complete. If any event still lacks an end time, the trace is logged and discarded. Otherwise
     * a trace not yet committed by a threshold or an error gets one more chance, in this order:
     * stalled nodes, trace forwarding state 1, then FORCE_COMMIT. A trace still uncommitted is
     * discarded; a committed one goes to processTrace.
     */
    static synchronized void closeTrace(TraceBuffer tb, TraceForwarding tf) {
        if (!enabled) {
            return;
        }
        AgentEvent parentEvent = (AgentEvent) tb.get(0);
        String traceID = parentEvent.getEventID();

        Object obj = activeTraceMap.remove(traceID);
        if (obj == null) {
            Debug.err.msg(LOG_TAG, "closeTrace: traceID ", traceID, " not active");
        }

        parentEvent.setEventEndTimeMillis(ClockThread.currentTimeMillis);

        // The stall count is recorded on the root event before the commit decision, so it is
        // present whenever a committed trace is forwarded.
        int stallCount = tb.getStallCount();
        if (stallCount > 0) {
            parentEvent.addEventAttribute("incompleteCount", Integer.toString(stallCount));
        }

        tb.addCompleted();
        if (!tb.isComplete()) {
            Debug.err.msg(LOG_TAG, "closeTrace: ", traceID, " events not updated, aborted");
            for (int k = 0; k < tb.size(); k++) {
                AgentEvent event = (AgentEvent) tb.get(k);
                long endTimeMillis = event.getEventEndTimeMillis();
                if (endTimeMillis <= 0) {
                    Debug.err.msg(LOG_TAG, "closeTrace: ", traceID, "[", k, "] incomplete: ", event.toString());
                }
            }
            return;
        }
        if (!tb.isCommitable()) {
            if (stallCount > 0) {
                tb.setCommit("stalled", "stallCount", Integer.toString(stallCount));
            } else if (tf != null && tf.getTraceForwardingState() == 1) {
                tb.setCommit("forceCommit", "TraceForwardingState", "FORCE");
            } else if (FORCE_COMMIT) {
                Debug.info.msg(LOG_TAG, "updateTraceEvent: traceID ", traceID, " forcing commit");
                tb.setCommit("forceCommit", "Events.ForceCommit", "true");
            }
        }
        if (!tb.isCommitable()) {
            if (_trace) {
                Debug.info.msg(LOG_TAG, "closeTrace: ", traceID, " not committed, aborted");
            }
            return;
        }

        if (_trace) {
            Debug.info.msg(LOG_TAG, "closeTrace: ID ", traceID);
        }
        processTrace(tb, traceID);
    }

    /**
     * Builds an AgentEvent, generating an ID when none is given. Parent IDs default to "n/a" and
     * the root ID to the event's own ID. Given a context, the entity instance comes from
     * eventEntityInstanceID, else the probe point's instanceClassID, else "n/a". Every non-meta
     * context key is copied into the attributes, replacing a same-named attribute with a warning.
     * A caller-supplied attribute map is filled in place, threadID included. Returns null when
     * disabled or when no ID can be made.
     */
    private static synchronized AgentEvent createEvent(
            ProbePoint pp,
            String eventType, String eventID,
            Map context,
            Map eventAttributes,
            long startTimeMillis,
            long endTimeMillis) {

        if (!enabled) {
            return null;
        }

        if (eventID == null) {
            eventID = generateEventID(eventType);
            if (eventID == null) {
                return null;
            }
        }

        int ppID = pp.getProbePointID();

        // get additional context from ProbePoint
        String entityInstanceID = "n/a";
        String parentEventID = "n/a";
        String parentEventType = "n/a";
        String rootEventID = eventID;

        if (eventAttributes == null) {
            eventAttributes = new HashMap();
        }

        String threadID = Thread.currentThread().getName();
        eventAttributes.put("threadID", threadID);	   // add the current thread ID

        if (context != null) {
            // entityInstanceID is required
            entityInstanceID = (String) context.get("eventEntityInstanceID");
            if (entityInstanceID == null) {
                Map callContext = pp.getCallContext();
                entityInstanceID = (String) callContext.get("instanceClassID");
                if (entityInstanceID == null) {
                    // this is an error, but gracefully continue
                    Debug.warn.msg(LOG_TAG, "createEvent: missing event instance: ppID ", ppID, " ", pp.toString());
                    entityInstanceID = "n/a";
                }
            }
            parentEventID = (String) context.get("parentEventID");
            if (parentEventID == null) {
                parentEventID = "n/a";
            }
            parentEventType = (String) context.get("parentEventTypeID");
            if (parentEventType == null) {
                parentEventType = "n/a";
            }
            rootEventID = (String) context.get("rootEventID");
            if (rootEventID == null) {
                // A context without a root ID makes this event its own root.
                rootEventID = eventID;	// for top level transaction
                Debug.warn.msg(LOG_TAG, "createEvent: root trans id not set", Util.mapToString(context));
            }
            Iterator it = context.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                Object objKey = entry.getKey();
                // preserve all but the meta keys
                if (metaKeys.contains(objKey)) {
                    continue;
                }
                if (eventAttributes.containsKey(objKey)) {
                    String oldValue = (String) eventAttributes.get(objKey);
                    Debug.warn.msg(LOG_TAG, "createEvent: overwriting key: ", objKey,
                        " old ", oldValue, " new ", entry.getValue());
                }
                Object objVal = entry.getValue();
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "createEvent: eventAttribute ", objKey.toString(), "=\"", objVal.toString(), "\"");
                }
                eventAttributes.put(objKey, objVal);
            }
        }

        // The event reports through isMapped whether its probe point is mapped yet; processEvent
        // uses that to choose between inserting and deferring.
        int[] row = Metrics.getMetricRow(ppID);

        AgentEvent newEvent = new AgentEvent(
                eventID, eventType, entityInstanceID,
                parentEventID, parentEventType, rootEventID,
                eventAttributes,
                startTimeMillis, endTimeMillis,
                ppID,
                row);

        if (!newEvent.isMapped()) {
            Debug.warn.msg(LOG_TAG, "createEvent: ProbePoint ", ppID, " not yet mapped: ", eventType);
        }

        return newEvent;
    }

    /**
     * Makes an ID from the clock tick shifted left by ID_SHIFT plus a per-tick sequence number,
     * written in hex. With ID_SHIFT 12, tick 0x100 and sequence 2 give 0x100002, written "100002".
     * The sequence restarts at 0 on a new tick. Reaching BUFFER_LIMIT within one tick returns null
     * and counts a dropped event. A clock that does not advance keeps the old tick and bumps the
     * sequence instead.
     */
    private static String generateEventID(String eventType) {

        long currentTimeMillis = ClockThread.currentTimeMillis;
        if (currentTimeMillis > eventTimeMillis) {
            eventTimeMillis = currentTimeMillis;
            eventSeqNum = 0;
        } else {
            // insure uniqueness
            eventSeqNum++;
            if (eventSeqNum >= BUFFER_LIMIT) {
                droppedEvents++;
                if (_trace) {
                    Debug.warn.msg(LOG_TAG, "generateEventID: too many IDs per interval, dropping ", eventType);
                }
                return null;
            }
        }
        return Long.toHexString((eventTimeMillis << ID_SHIFT) + eventSeqNum);
    }

    /**
     * A null event means creation failed, which counts as failure here.
     */
    private static boolean processEvent(AgentEvent event) {
        if (event == null) {
            return false;
        }
        if (event.isMapped()) {
            return insertEvent(event);
        } else {
            return deferEvent(event);
        }
    }

    /**
     * Keeps a trace together: if any event is still unmapped, the whole trace is parked with
     * deferTrace; otherwise all events are inserted as one contiguous run. Neither result is
     * passed back.
     */
    private static void processTrace(TraceBuffer tb, String traceID) {
        int mapPending = 0;
        int size = tb.size();
        for (int k = 0; k < size; k++) {
            AgentEvent event = (AgentEvent) tb.get(k);
            if (!event.isMapped()) {
                if (_trace) {
                    Debug.warn.msg(LOG_TAG, "processTrace: ", traceID, " event not mapped at slot ", k, "/", size, " ppID ", event.ppID);
                }
                mapPending++;
            }
        }
        if (mapPending > 0) {
            if (_trace) {
                Debug.warn.msg(LOG_TAG, "processTrace: ", traceID, " trace deferred, events not mapped: ", mapPending, "/", size);
            }
            deferTrace(tb);
        } else {
            if (_trace) {
                Debug.info.msg(LOG_TAG, "processTrace: ", traceID, " commit, events ", size);
            }
            insertTrace(tb);
        }
    }

    /**
     * Appends to deferBuffer, but refuses when the combined deferred count has reached
     * BUFFER_LIMIT or when the next slot is still occupied.
     */
    private static synchronized boolean deferEvent(AgentEvent event) {
        if (deferredEvents + deferredTraceEvents >= BUFFER_LIMIT) {
            return false;
        }
        if (deferBuffer[defInPtr] != null) {
            Debug.err.msg(LOG_TAG, "deferEvent: internal consistency error, non-null slot ", defInPtr);
            return false;
        }
        deferredEvents++;
        deferBuffer[defInPtr++] = event;
        if (defInPtr == deferBuffer.length) {
            defInPtr = 0;
        }
        if (_trace) {
            Debug.info.msg(LOG_TAG, "deferEvent: deferring ppID ", event.ppID);
        }
        return true;
    }

    /**
     * Parks a whole trace. E.g. with BUFFER_LIMIT 100 and 90 events already deferred, a 10-event
     * trace is refused, since 90 + 10 reaches the limit. Every parked trace holds at least one
     * event, so this event-based bound also bounds tracesBuffer.
     */
    private static synchronized boolean deferTrace(TraceBuffer tb) {
        if (deferredEvents + deferredTraceEvents + tb.size() >= BUFFER_LIMIT) {
            return false;
        }
        deferredTraces++;
        deferredTraceEvents += tb.size();
        tracesBuffer[traceInPtr++] = tb;
        if (traceInPtr == tracesBuffer.length) {
            traceInPtr = 0;
        }
        return true;
    }

    /**
     * Only raises the flag; the retry itself happens in the next removeEvents call.
     */
    static synchronized void updatePendingEvents() {
        updatePending = true;
    }

    /**
     * Retries every parked single event and trace once. Each loop takes entries at the out
     * pointer, inserts the ones now mapped, and appends the rest back at the in pointer. It stops
     * at the in pointer recorded on entry or at an empty slot, so re-appended entries wait for a
     * later pass. Inserted entries reach eventBuffer and leave with the next removeEvents call.
     * The flag is cleared up front, so another updatePendingEvents call is needed before the next
     * pass.
     */
    private static synchronized void checkPendingEvents() {	// must be called from removeEvents()
        if (!enabled || !updatePending || deferredEvents + deferredTraceEvents == 0) {
            return;
        }
        updatePending = false;

        int oldDeferredEvents = deferredEvents;
        int oldDeferredTraces = deferredTraces;
        int oldDeferredTraceEvents = deferredTraceEvents;

        int oldDefInPtr = defInPtr;

        while (deferBuffer[defOutPtr] != null) {
            AgentEvent event = deferBuffer[defOutPtr];
            deferBuffer[defOutPtr++] = null;
            if (defOutPtr == deferBuffer.length) {
                defOutPtr = 0;
            }
            if (event.isMapped()) {
                insertEvent(event);
                deferredEvents--;
            } else {
                if (_trace) {
                    Debug.info.msg(LOG_TAG, "checkPendingEvents: deferring ppID ", event.ppID);
                }
                deferBuffer[defInPtr++] = event;
                if (defInPtr == deferBuffer.length) {
                    defInPtr = 0;
                }
            }
            if (defOutPtr == oldDefInPtr) {
                break;
            }
        }

        int oldTraceInPtr = traceInPtr;

        while (tracesBuffer[traceOutPtr] != null) {
            TraceBuffer tb = tracesBuffer[traceOutPtr];
            tracesBuffer[traceOutPtr++] = null;
            if (traceOutPtr == tracesBuffer.length) {
                traceOutPtr = 0;
            }
            int notMapped = 0;
            for (int k = 0; k < tb.size(); k++) {
                AgentEvent event = (AgentEvent) tb.get(k);
                if (!event.isMapped()) {
                    notMapped++;
                    if (_trace) {
                        Debug.info.msg(LOG_TAG, "checkPendingEvents: deferring trace ppID ", event.ppID);
                    }
                }
            }
            if (notMapped == 0) {
                deferredTraces--;
                deferredTraceEvents -= tb.size();
                insertTrace(tb);
            } else {
                tracesBuffer[traceInPtr++] = tb;
                if (traceInPtr == tracesBuffer.length) {
                    traceInPtr = 0;
                }
            }
            if (traceOutPtr == oldTraceInPtr) {
                break;
            }
        }

        // debug to show effects of mappings
        int insertedEvents = oldDeferredEvents - deferredEvents;
        int insertedTraces = oldDeferredTraces - deferredTraces;
        int insertedTraceEvents = oldDeferredTraceEvents - deferredTraceEvents;
        if (oldDeferredEvents > 0) {
            Debug.info.msg(LOG_TAG, "checkPendingEvents: deferredEvents was ", oldDeferredEvents, " inserted ", insertedEvents, " now ", deferredEvents);
        }
        if (oldDeferredTraces > 0) {
            Debug.info.msg(LOG_TAG, "checkPendingEvents: deferredTraces was ", oldDeferredTraces, " inserted ", insertedTraces, " now ", deferredTraces);
            Debug.info.msg(LOG_TAG, "checkPendingEvents: deferredTraceEvents was ", oldDeferredTraceEvents, " inserted ", insertedTraceEvents, " now ", deferredTraceEvents);
        }
        if (deferredEvents + deferredTraceEvents == 0) {
            Debug.warn.msg(LOG_TAG, "checkPendingEvents: all events mapped");	// DEBUG
        }
    }

    /**
     * For every open trace that its TraceBuffer reports as stalled at now, a snapshot trace is
     * sent. It starts with a new Incomplete event copied from the root and parented to it,
     * carrying the stack trace and state of the trace's thread. Copies of every node follow,
     * reparented to the Incomplete event, all stamped with end time now. The snapshot goes through
     * processTrace like a closed trace, and the original stays in activeTraceMap. If no ID can be
     * generated, the scan stops for this call.
     */
    private static synchronized void checkStalledTransactions() {	// must be called from removeEvents()
        if (activeTraceMap.isEmpty()) {
            return;
        }

        long now = ClockThread.currentTimeMillis;

        Iterator it = activeTraceMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            TraceBuffer tb = (TraceBuffer) entry.getValue();

            if (tb.isStalled(now)) {
                TraceBuffer stalltb = new TraceBuffer();
                AgentEvent parentEvent = (AgentEvent) tb.get(0);
                String txEventID = generateEventID(parentEvent.getEventType());
                if (txEventID == null) {
                    Debug.warn.msg(LOG_TAG, "checkStalledTransactions: aborting");
                    return;
                }
                String txEventType = "Event.Execution.Incomplete";
                String parentEventID = parentEvent.getEventID();
                String parentEventType = parentEvent.getEventType();

                AgentEvent txEvent = new AgentEvent(parentEvent, txEventID, txEventType,
                        parentEventID, parentEventType);
                if (_trace) {
                    Debug.warn.msg(LOG_TAG, "checkStalledTransactions: stalled tx ", parentEventID,
                            " incomplete ", txEvent.toString());
                }
                Thread t = tb.getThread();

                List stackList = StackTrace.getStackTrace(t);
                txEvent.addEventAttribute("stackTrace", stackListToString(stackList));

                String threadState = StackTrace.getThreadState(t);
                txEvent.addEventAttribute("threadState", threadState);

                txEvent.setEventEndTimeMillis(now);
                stalltb.add(txEvent);

                // Node copies keep their own IDs and types but name the Incomplete event as their
                // parent.
                for (int k = 1; k < tb.size(); k++) {
                    AgentEvent nodeEvent = (AgentEvent) tb.get(k);
                    AgentEvent newEvent = new AgentEvent(nodeEvent, nodeEvent.getEventID(),
                            nodeEvent.getEventType(), txEventID, txEventType);
                    if (_trace) {
                        Debug.warn.msg(LOG_TAG, "checkStalledTransactions: stalled node ", parentEventID,
                                " incomplete ", txEvent.toString());
                    }
                    newEvent.setEventEndTimeMillis(now);
                    stalltb.add(newEvent);
                }
                processTrace(stalltb, txEventID);
            }
        }
    }

    /**
     * Single-slot insert into the main ring; an occupied slot at inPtr means the ring is full, so
     * the event is counted as dropped.
     */
    private static synchronized boolean insertEvent(AgentEvent event) {
        if (eventBuffer[inPtr] != null) {
            droppedEvents++;
            if (_trace) {
                Debug.warn.msg(LOG_TAG, "insertEvent: dropped ", event.toString());
            }
            return false;
        }
        if (_trace) {
            Debug.info.msg(LOG_TAG, "insertEvent: inserting ", event.toString());
        }
        eventBuffer[inPtr++] = event;
        if (inPtr == eventBuffer.length) {
            inPtr = 0;
        }
        return true;
    }

    /**
     * Inserts a trace only if all its events fit, so they land in consecutive slots; otherwise the
     * whole trace is counted as dropped.
     */
    private static synchronized boolean insertTrace(TraceBuffer tb) {
        int lsize = tb.size();
        if (lsize == 0) {
            Log.warn.msg(LOG_TAG, "insertTrace: empty list");
            return false;
        }
        // When the pointers are equal the ring is either empty or full. slotsUsed is then 0, and
        // the null check at inPtr below tells the two apart. Example: BUFFER_LIMIT 8, outPtr 6 and
        // inPtr 2 give -4 + 8 = 4 used and 4 left.
        int slotsUsed = inPtr - outPtr;
        if (slotsUsed < 0) {
            slotsUsed += BUFFER_LIMIT;
        }
        int slotsLeft = BUFFER_LIMIT - slotsUsed;

        // test if enough contiguous slots exist, and insert if so
        if (slotsLeft >= lsize && eventBuffer[inPtr] == null) {
            if (_trace) {
                AgentEvent event = (AgentEvent) tb.get(0);
                Debug.warn.msg(LOG_TAG, "insertTrace: inserting ", lsize, ": ", event.toString());
            }
            for (int k = 0; k < lsize; k++) {
                eventBuffer[inPtr++] = (AgentEvent) tb.get(k);
                if (inPtr == BUFFER_LIMIT) {
                    inPtr = 0;
                }
            }
            return true;
        }

        droppedTraces++;
        droppedTraceEvents += lsize;
        if (_trace) {
            AgentEvent event = (AgentEvent) tb.get(0);
            Debug.warn.msg(LOG_TAG, "insertTrace: dropped ", lsize, ": ", event.toString());
        }
        return false;
    }

    /**
     * Hands out everything in the main ring, oldest first, and frees those slots. Loss counters
     * are logged and reset first. Deferred items are retried and stalled traces reported only
     * afterwards, so whatever those steps add is returned by the next call. Returns the shared
     * empty array when disabled or when nothing is queued.
     */
    static synchronized AgentEvent[] removeEvents() {
        if (!enabled) {
            return EMPTY_EVENT_ARRAY;
        }

        if (droppedEvents > 0 || droppedTraceEvents > 0 || traceOverflows > 0) {
            Log.warn.msg(LOG_TAG, "removeEvents: dropped events: ", droppedEvents,
                    " dropped transactions: ", droppedTraces,
                    " dropped transaction events: ", droppedTraceEvents,
                    " overflows ", traceOverflows,
                    " overflow events ", traceOverflowEvents
            );
            traceOverflowEvents = traceOverflows = droppedTraceEvents = droppedTraces = droppedEvents = 0;
        }

        AgentEvent[] reportBuffer = EMPTY_EVENT_ARRAY;

        if (eventBuffer[outPtr] != null) {
            // Here equal pointers mean full, since the slot at outPtr is occupied: with limit 8
            // and both pointers at 3, this gives 0 + 8 = 8 events.
            int slotsUsed = inPtr - outPtr;
            if (slotsUsed <= 0) {
                slotsUsed += BUFFER_LIMIT;
            }
            reportBuffer = new AgentEvent[slotsUsed];
            for (int k = 0; k < slotsUsed; k++) {
                reportBuffer[k] = eventBuffer[outPtr];
                eventBuffer[outPtr++] = null;
                if (outPtr == BUFFER_LIMIT) {
                    outPtr = 0;
                }
            }
        }

        checkPendingEvents();
        checkStalledTransactions();
        return reportBuffer;
    }
}
