/*
 * Parses a SnapDrive config listing into entries of system name, management path and data paths,
 * then answers which management path serves a given data path. Rows begin only after a line
 * starting "system name" is followed later by a line starting "------". The package-private
 * no-argument constructor yields an empty result on which every lookup returns null.
 */
package com.soltevo.snapfile.snapdrive.legacy.unix;

import com.soltevo.common.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigListManagementPathResult {

    private final List<ConfigListManagementPathEntry> entries = new ArrayList<ConfigListManagementPathEntry>();

    ConfigListManagementPathResult(SnapDriveResult snapDriveResult) {
        boolean headerFound = false;
        boolean inTable = false;
        // getAllOut is read here, not stdout only, so stderr lines can also reach the table
        // parser.
        for (String line : snapDriveResult.getRawShellResult().getAllOut()) {
            // Once the dashed separator is seen the header checks stop, and every later line with
            // at least three tokens becomes an entry.
            if (inTable) {
                ConfigListManagementPathEntry parsed = ConfigListManagementPathEntry.parseLine(line);
                if (parsed != null) {
                    entries.add(parsed);
                }
            } else if (line.startsWith("system name")) {
                headerFound = true;
            } else if (headerFound && line.startsWith("------")) {
                inTable = true;
            }
        }
    }

    ConfigListManagementPathResult() {
    }

    /**
     * Entries are scanned in output order and the first one whose data paths match wins; null when
     * none match.
     */
    public String getManagementPath(String dataPath) {
        for (ConfigListManagementPathEntry entry : entries) {
            if (entry.containsDataPath(dataPath)) {
                return entry.managementPath;
            }
        }
        return null;
    }

    protected List<ConfigListManagementPathEntry> getEntries() {
        return entries;
    }

    private static class ConfigListManagementPathEntry {

        private final String systemName;
        private final String managementPath;
        private final Set<String> dataPaths;

        private ConfigListManagementPathEntry(String systemName, String managementPath, Set<String> dataPaths) {
            this.systemName = systemName;
            this.managementPath = managementPath;
            this.dataPaths = Collections.unmodifiableSet(dataPaths);
        }

        private static ConfigListManagementPathEntry parseLine(String line) {
            // "filer1 mgmt1 data1|data2" gives system filer1, management path mgmt1 and data paths
            // {data1, data2}; tokens past the third are ignored, and a line with leading
            // whitespace gets an empty first token.
            String[] entry = line.split("\\s+");
            if (entry.length < 3) {
                return null;
            }
            String[] dataPaths = entry[2].split("\\|");
            return new ConfigListManagementPathEntry(entry[0], entry[1], new HashSet<String>(Arrays.asList(dataPaths)));
        }

        public boolean containsDataPath(String dataPath) {
            for (String myDataPath : dataPaths) {
                // Comparison goes through Utils.hostEquals rather than String.equals.
                if (Utils.hostEquals(myDataPath, dataPath)) {
                    return true;
                }
            }
            return false;
        }
    }
}
