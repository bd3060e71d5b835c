package com.amazon.client.metrics;

/**
 * Stand-in for the device metrics client's event: a named set of counters.
 */
public interface MetricEvent {
    void incrementCounter(String name, double value);
}
