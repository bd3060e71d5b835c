package com.amazon.device.crashmanager;

import com.amazon.client.metrics.MetricEvent;

/**
 * Gives the crash records that are newer than its saved index, oldest first.
 */
public interface ArtifactSource {
    /**
     * Returns the next new artifact, or null when there is none.
     */
    Artifact getNextArtifact(MetricEvent metricEvent);

    /**
     * Saves the index of the last artifact read, so it is not read again.
     */
    void saveCurrentIndex();
}
