/*
 * Builds the connection step for a file inside an ASM file system. It chains onto the single file
 * system step taken from the diskward set. The identifier phase joins the connected file system's
 * identifier with the file's path inside that file system, and uses the result's absolute path.
 * Execution first runs the file system step, then rebuilds the file under the connected file
 * system. It keeps the source's path, file number and Oracle file type. Each phase returns a
 * one-entry map keyed by the source file.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class ASMFileSystemFileConnectionStepConstructor
        implements ChainingConnectionStepConstructor<ASMFileSystemFile, ASMFileSystem> {
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        return storageComponent instanceof ASMFileSystemFile;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.MEDIUM;
    }

    public ConnectionStep<ASMFileSystemFile, ?> constructChainingStep(ASMFileSystemFile sourceStorageComponent,
            Set<ConnectionStep<ASMFileSystem, ?>> diskwardSteps, ConnectionStepParameters stepParameters) {
        return new ASMFileSystemFileConnectionStep(sourceStorageComponent,
                CollectionUtils.getSingleMember(diskwardSteps));
    }

    private class ASMFileSystemFileConnectionStep extends
            AbstractChainingConnectionStep<ASMFileSystemFile, ASMFileSystem, ASMFileSystemFileConnectionStep> {
        public ASMFileSystemFileConnectionStep(ASMFileSystemFile sourceASMFileSystemFile,
                ConnectionStep<ASMFileSystem, ?> diskwardStep) {
            super(sourceASMFileSystemFile, diskwardStep);
        }

        @Override
        Map<ASMFileSystemFile, DefiniteIdentifier<ASMFileSystemFile>> generateSourceComponentToConnectedIdentifiersMap() {
            // The lookup key is the file system that the source file belongs to. A missing entry
            // yields null, and the getString call below then throws.
            DefiniteIdentifier<ASMFileSystem> connectedASMFileSystemIdentifier = getDiskwardStep()
                    .getSourceComponentToConnectedIdentifiersMap()
                    .get(getSourceStorageComponent().getFileSystem());
            // The file system identifier string becomes the parent ASMFile, and the relative path
            // is resolved against it. The identifier is therefore the file's absolute path inside
            // the connected file system, not the source path.
            ASMFile connectedASMFile = new ASMFile(
                    new ASMFile(connectedASMFileSystemIdentifier.getString()),
                    getSourceStorageComponent().getPathWithinFileSystem());
            return Collections.singletonMap(getSourceStorageComponent(),
                    new DefiniteIdentifier<ASMFileSystemFile>(connectedASMFile.getAbsolutePath(),
                            ASMFileSystemFile.class));
        }

        @Override
        protected Map<ASMFileSystemFile, ASMFileSystemFile> doExecute() {
            // The file system step must succeed first, because both the new path's parent and the
            // owning file system come from its result.
            ASMFileSystem connectedASMFileSystem = getDiskwardStep()
                    .execute(getSourceStorageComponent().getFileSystem());
            // Only the parent file system changes. The relative path, file number and Oracle file
            // type are copied from the source file, so the connected file mirrors the original
            // inside the new file system.
            ASMFileSystemFile connectedASMFileSystemFile = new ASMFileSystemFile(
                    new ASMFile(connectedASMFileSystem.getASMFile(),
                            getSourceStorageComponent().getPathWithinFileSystem()),
                    getSourceStorageComponent().getFileNumber(), getSourceStorageComponent().getOracleFileType(),
                    connectedASMFileSystem);
            return Collections.singletonMap(getSourceStorageComponent(), connectedASMFileSystemFile);
        }
    }
}
