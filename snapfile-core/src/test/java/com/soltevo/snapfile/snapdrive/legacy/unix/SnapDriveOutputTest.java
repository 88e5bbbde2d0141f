package com.soltevo.snapfile.snapdrive.legacy.unix;

import static org.junit.Assert.assertEquals;

import com.soltevo.common.execution.ShellCommand;
import com.soltevo.common.execution.ShellResult;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The snapdrive command's tables, read as snap create and discover read them: a blank line after the rows ends
 * the table, it does not void it.
 */
public class SnapDriveOutputTest {

    /**
     * Wraps the lines as the standard output of a "snapdrive" run that exited with 0 and wrote
     * nothing to standard error.
     */
    private static SnapDriveResult output(String... lines) {
        return new SnapDriveResult(new ShellResult(new ShellCommand("snapdrive"), 0, Arrays.asList(lines),
                Collections.<String>emptyList()));
    }

    @Test
    public void snapListKeepsItsSnapshotsBeforeABlankLine() {
        // The trailing empty string is the blank line after the rows. The one row before it must
        // still count as a snapshot.
        final SnapListResult result = new SnapListResult(output(
                "snap name                                 host                 date          snapped",
                "--------------------------------------------------------------------------------",
                "toaster:/vol/vol1:nightly_0               host1                Dec 12 10:00  /data",
                ""));
        assertEquals(1, result.getSnapshots().size());
        assertEquals("nightly_0", result.getSnapshots().get(0).getName());
    }

    @Test
    public void managementPathsKeepTheirEntriesBeforeABlankLine() {
        final ConfigListManagementPathResult result = new ConfigListManagementPathResult(output(
                "system name  management interface  datapath interface",
                "-----------  --------------------  ------------------",
                "toaster      toaster-mgmt          toaster-data1|toaster-data2",
                ""));
        // The test expects each "|"-separated datapath interface to map to its system's management
        // interface, so it looks up the second one.
        assertEquals("toaster-mgmt", result.getManagementPath("toaster-data2"));
    }
}
