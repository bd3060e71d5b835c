package com.amazon.device.crashmanager;

import java.io.IOException;
import java.io.InputStream;

/**
 * One crash record read from the device: its tag, the time it was made and its content.
 */
public interface Artifact {
    String getTag();

    long getCreationTimeUTCMillis();

    InputStream getInputStream() throws IOException;
}
