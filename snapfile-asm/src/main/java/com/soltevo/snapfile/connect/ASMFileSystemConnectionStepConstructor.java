/*
 * Builds the connection step for an ASM file system. It chains onto the single disk group step
 * that CollectionUtils.getSingleMember takes from the diskward set. The inner step first derives
 * the connected file system's identifier from the disk group step's identifier map. When executed,
 * it runs that disk group step and wraps the returned disk group in a new ASMFileSystem. Both
 * phases return a one-entry map keyed by the source file system.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
class ASMFileSystemConnectionStepConstructor
        implements ChainingConnectionStepConstructor<ASMFileSystem, ASMDiskGroup> {
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        return storageComponent instanceof ASMFileSystem;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.MEDIUM;
    }

    /**
     * The stepParameters argument is not used here; only the source file system and its single
     * diskward step are needed.
     */
    public ConnectionStep<ASMFileSystem, ?> constructChainingStep(ASMFileSystem sourceStorageComponent,
            Set<ConnectionStep<ASMDiskGroup, ?>> diskwardSteps, ConnectionStepParameters stepParameters) {
        return new ASMFileSystemConnectionStep(sourceStorageComponent,
                CollectionUtils.getSingleMember(diskwardSteps));
    }

    private class ASMFileSystemConnectionStep
            extends AbstractChainingConnectionStep<ASMFileSystem, ASMDiskGroup, ASMFileSystemConnectionStep> {
        public ASMFileSystemConnectionStep(ASMFileSystem sourceASMFileSystem,
                ConnectionStep<ASMDiskGroup, ?> diskwardStep) {
            super(sourceASMFileSystem, diskwardStep);
        }

        @Override
        Map<ASMFileSystem, DefiniteIdentifier<ASMFileSystem>> generateSourceComponentToConnectedIdentifiersMap() {
            // The lookup key is this file system's disk group. If the disk group step's map lacks
            // that key, get returns null and the getString call below throws a
            // NullPointerException.
            DefiniteIdentifier<ASMDiskGroup> connectedASMDiskGroupIdentifier = getDiskwardStep()
                    .getSourceComponentToConnectedIdentifiersMap()
                    .get(getSourceStorageComponent().getASMDiskGroup());
            // The file system reuses the disk group's identifier string unchanged and only retypes
            // it. For example, a disk group identified as "+DATA" yields a file system identifier
            // of "+DATA".
            return Collections.singletonMap(getSourceStorageComponent(),
                    new DefiniteIdentifier<ASMFileSystem>(connectedASMDiskGroupIdentifier.getString(),
                            ASMFileSystem.class));
        }

        @Override
        protected Map<ASMFileSystem, ASMFileSystem> doExecute() {
            // The disk group must be connected before anything else, because the new file system
            // is built directly on the disk group this call returns.
            ASMDiskGroup connectedASMDiskGroup = getDiskwardStep()
                    .execute(getSourceStorageComponent().getFileSystemStore());
            ASMFileSystem connectedASMFileSystem = new ASMFileSystem(connectedASMDiskGroup);
            return Collections.singletonMap(getSourceStorageComponent(), connectedASMFileSystem);
        }
    }
}
