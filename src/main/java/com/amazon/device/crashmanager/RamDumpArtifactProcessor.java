package com.amazon.device.crashmanager;

import com.amazon.device.utils.DetUtil;

/**
 * Report of a RAM dump's kmsg.log (tag RAMDUMP_KMSG_LOG), read like a diagnostic log.
 */
public class RamDumpArtifactProcessor extends DiagnosticArtifactProcessor {
    public RamDumpArtifactProcessor(DetUtil detUtil, String deviceType, String dsn) {
        super(detUtil, deviceType, dsn);
    }
}
