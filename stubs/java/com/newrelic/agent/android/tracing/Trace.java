/*
 * Stand-in for New Relic's Trace (the agent is not served here): a trace the agent would hand in.
 */
package com.newrelic.agent.android.tracing;

public class Trace {
}
