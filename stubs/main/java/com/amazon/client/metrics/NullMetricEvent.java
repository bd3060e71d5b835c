package com.amazon.client.metrics;

/**
 * Stand-in for the device metrics client's event that records nothing, used where no metrics
 * service runs.
 */
public class NullMetricEvent implements MetricEvent {
    public NullMetricEvent(String program, String source) {
    }

    @Override
    public void incrementCounter(String name, double value) {
    }
}
