package com.soltevo.snapfile.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The command line as users type it: the facade's own rules and the framework's option checks.
 */
public class SnapFileFacadeTest {

    @Test
    public void unprotectTakesEitherCopyIdOrScope() {
        // Both options together and neither option get the same message and exit 1.
        final SnapFileCli.Run both = SnapFileCli.run("snap", "unprotect", "-artifact", "x", "-copy-id", "1", "-scope", "all");
        assertEquals(both.toString(), 1, both.exitCode);
        assertTrue(both.toString(), both.err.contains("You must specify either -copy-id or -scope (not both)"));

        final SnapFileCli.Run neither = SnapFileCli.run("snap", "unprotect", "-artifact", "x");
        assertEquals(neither.toString(), 1, neither.exitCode);
        assertTrue(neither.toString(), neither.err.contains("You must specify either -copy-id or -scope (not both)"));
    }

    @Test
    public void aMissingRequiredOptionIsRefused() {
        final SnapFileCli.Run run = SnapFileCli.run("discover");
        // The exit code of the framework's option check is not pinned, only that it is non-zero.
        assertNotEquals(run.toString(), 0, run.exitCode);
        assertTrue(run.toString(), run.err.contains("-file is required"));
    }
}
