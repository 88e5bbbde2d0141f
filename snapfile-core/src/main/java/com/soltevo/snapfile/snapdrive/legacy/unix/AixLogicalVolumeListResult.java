/*
 * Parses shell output listing logical volumes into a map from volume name to type, built once in
 * the constructor. Only lines after the first line starting with "LV NAME" are read as rows,
 * taking their first two whitespace-separated columns. Any stderr text or a non-zero exit code
 * rejects the whole result with LsvgExecutionException, and lookups then go through
 * getTypeForDevice.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AixLogicalVolumeListResult {
    private static final NALogger logger = NALogger.getLogger(AixLogicalVolumeListResult.class);

    /**
     * Needs whitespace after the second column, so a row with exactly two columns and no trailing
     * space is skipped; "lv01 jfs2 4 4 1 open/syncd /data" maps lv01 to jfs2.
     */
    private static final Pattern LOGICAL_VOLUME_LINE_PATTERN = Pattern.compile("^(\\S+)\\s+(\\S+)\\s+.*$");
    private static final String TABLE_HEADER_START = "LV NAME";
    private static final String DEVICE_PREFIX = "/dev/";

    private final ShellResult shellResult;
    private final Map<String,String> logicalVolumeTypes;

    public AixLogicalVolumeListResult(ShellResult shellResult) {
        this.shellResult = shellResult;
        // Even harmless stderr text counts as failure here.
        if (shellResult.getStdErr().isEmpty() && !shellResult.isNonZeroExitCode()) {
            Map<String,String> logicalVolumeToTypeMap = new HashMap<String, String>();
            boolean inTable = false;
            for (String line : shellResult.getStdOut()) {
                // The row check comes before the header check, so the header line itself is never
                // parsed as a row; a repeated volume name overwrites the earlier type in the
                // HashMap.
                if (inTable) {
                    Matcher matcher = LOGICAL_VOLUME_LINE_PATTERN.matcher(line);
                    if (matcher.matches()) {
                        logicalVolumeToTypeMap.put(matcher.group(1),matcher.group(2));
                    }
                }
                if (line.startsWith(TABLE_HEADER_START)) {
                    inTable = true;
                }
            }
            logicalVolumeTypes = Collections.unmodifiableMap(logicalVolumeToTypeMap);
        } else {
            String error =
                logger.debug(MsgKey.DISCOVERY_UNABLE_TO_PARSE_LSVG_COMMAND, shellResult.allOutAsString());
            throw new LsvgExecutionException(error);
        }
    }

    public String getTypeForDevice(String device) {
        String logicalVolumeName;
        // "/dev/lv01" is looked up as "lv01"; a name absent from the listing yields null.
        if (device.startsWith(DEVICE_PREFIX)) {
            logicalVolumeName = device.substring(DEVICE_PREFIX.length());
        } else {
            logicalVolumeName = device;
        }
        return logicalVolumeTypes.get(logicalVolumeName);
    }

    ShellResult getRawShellResult() {
        return shellResult;
    }
}
