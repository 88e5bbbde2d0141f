package com.soltevo.snapfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.common.flow.OperationState;
import com.soltevo.common.flow.soap.OperationStartResult;
import com.soltevo.common.util.Utils;
import com.soltevo.snapfile.api.SnapFile;
import com.soltevo.snapfile.api.SnapPointArtifact;
import com.soltevo.snapfile.api.SnapPointGroupArtifact;
import com.soltevo.snapfile.api.SnapPointGroupResult;
import com.soltevo.snapfile.cli.ArtifactRepository;
import com.soltevo.snapfile.cli.SnapFileCli;
import com.soltevo.snapfile.model.HostSideFileSystem;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.serialization.ObjectSerializer;

import java.io.File;
import java.util.Collections;

import org.junit.Test;

/**
 * SnapFile's long operations as the workflow engine runs them, on snapshot groups made by hand (no host needed).
 */
public class SnapFileWorkflowTest {

    private final SnapFile snapFile = SnapFileCli.bean(SnapFile.class);
    private final ObjectSerializer serializer = SnapFileCli.bean(ObjectSerializer.class);

    /**
     * A snap point built by hand with one host-side file system and serialized into an opaque
     * artifact, so no host or storage is needed.
     */
    private SnapPointArtifact snapPoint(final String mountpoint) {
        return new SnapPointArtifact(serializer.write(
                new SnapPoint("host", Collections.singleton(new HostSideFileSystem(new File(mountpoint), null)), null)));
    }

    @Test
    public void appendSnapPointAddsTheSnapPointToTheGroup() {
        final SnapPointGroupArtifact group = snapFile.groupSnapPoints("nightly", Collections.singleton(snapPoint("/mnt/a")));
        final OperationStartResult start = snapFile.appendSnapPoint(group, snapPoint("/mnt/b"));
        SnapPointGroupResult result;
        // Polls every 100 ms for as long as the operation reports RUNNING.
        do {
            Utils.sleep(100);
            result = snapFile.getAppendSnapPointResult(start.getId());
        } while (result.getState() == OperationState.RUNNING);

        assertEquals(OperationState.COMPLETE, result.getState());
        final SnapPointGroup appended = (SnapPointGroup) serializer.read(result.getSnapPointGroupArtifact().getOpaque());
        // The group keeps its description across the append.
        assertEquals("nightly", appended.getDescription());
        assertEquals(2, appended.getSnapPoints().size());
    }

    @Test
    public void aFailingTaskEndsTheRunFailedWithItsReasonOnTheConsole() {
        final SnapPointGroupArtifact group = snapFile.groupSnapPoints("nightly", Collections.singleton(snapPoint("/mnt/a")));
        // Saved in the CLI's repository so the command can find the group by its key.
        final String key = SnapFileCli.bean(ArtifactRepository.class).save(group);

        // Run without an expected exit code, so a wrong exit shows its full output in the
        // assertions below.
        final SnapFileCli.Run run = SnapFileCli.run("snap", "restore-primary", "-artifact", key, "-file", "/no/such/file");

        assertEquals(run.toString(), 1, run.exitCode);
        assertTrue(run.toString(), run.err.contains("are not contained in the snapshots"));
        assertTrue(run.toString(), run.err.contains("/no/such/file"));
    }
}
