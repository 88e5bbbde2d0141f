/*
 * Restore step that copies ASM files from their alternate locations into their destination files
 * through the local ASM instance. copy turns each map entry into one copy request. The request's
 * source is the entry's absolute alternate location, and its target is the destination's ASM file.
 * All requests go to the ASM instance in a single call, together with the file system state given
 * at construction.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileCopyRequest;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This RestoreStep just copies ASM files to an alternate location.
 */
class ASMAltLocationCopyRestoreStep extends AltLocationCopyRestoreStep<ASMFile, ASMFileSystemFile> {

    private final LocalASMInstance localASMInstance;
    /**
     * Passed unchanged to every copyFiles call, so it reflects whatever state the caller queried
     * before building the step.
     */
    private final ASMFileSystemState asmFileSystemState;


    public ASMAltLocationCopyRestoreStep(TerminalRestoreStepConstructorKey<ASMFileSystemFile> terminalRestoreStepConstructorKey, AltLocation alternateLocation, ASMFileSystemFile dest, LocalASMInstance localASMInstance, ASMFileSystemState asmFileSystemState) {
        super(terminalRestoreStepConstructorKey, alternateLocation, dest);
        this.localASMInstance = localASMInstance;
        this.asmFileSystemState = asmFileSystemState;
    }

    protected void copy(Map<AltLocation, ASMFileSystemFile> copiesToMake) {
        Set<ASMFileCopyRequest> asmFileCopyRequests = new HashSet<ASMFileCopyRequest>();
        for(Map.Entry<AltLocation, ASMFileSystemFile> entry : copiesToMake.entrySet()) {
            AltLocation src = entry.getKey();
            ASMFileSystemFile dest = entry.getValue();
            ASMFile srcASMFile = new ASMFile(src.getAbsoluteAlternateLocation());
            ASMFile destASMFile = dest.getASMFile();
            // The Oracle file type is taken from the destination file, not from the
            // alternate-location source.
            asmFileCopyRequests.add(new ASMFileCopyRequest(srcASMFile, destASMFile, dest.getOracleFileType()));
        }
        // One batched call after the loop; an empty map still results in a call with an empty set.
        localASMInstance.copyFiles(asmFileCopyRequests, asmFileSystemState);
    }
}
