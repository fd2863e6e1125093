/*
 * Stand-in for New Relic's TraceFieldInterface (the agent is not served here): the agent hands
 * an instrumented class its trace through it.
 */
package com.newrelic.agent.android.api.v2;

import com.newrelic.agent.android.tracing.Trace;

public interface TraceFieldInterface {
    void _nr_setTrace(Trace trace);
}
