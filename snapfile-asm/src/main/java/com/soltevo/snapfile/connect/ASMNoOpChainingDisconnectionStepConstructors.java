/*
 * Groups disconnection step constructors for three ASM layers that need no action of their own:
 * file system files, file systems and disks. The shared base builds a
 * NoOpChainingDisconnectionStep that carries the source component, every diskward step and the
 * discovery session. Each Spring component differs only in the type its canConstruct accepts and
 * the class token it supplies, which fixes the step's component type.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.ASMDisk;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Set;

import org.springframework.stereotype.Component;

class ASMNoOpChainingDisconnectionStepConstructors {
    abstract static class ASMNoOpChainingDisconnectionStepConstructor<T extends StorageComponent, U extends StorageComponent>
            implements ChainingDisconnectionStepConstructor<T, U> {
        @Override
        public Priority getStepConstructorKeyPriority() {
            return Priority.MEDIUM;
        }

        @Override
        public DisconnectionStep<T, ?> constructChainingStep(T sourceStorageComponent,
                Set<DisconnectionStep<U, ?>> diskwardSteps, DiscoverySession discoverySession) {
            // The raw cast is needed because the step's type comes from the runtime class token
            // rather than T. Unlike the ASMLib constructors, it passes the whole diskward set
            // instead of a single member.
            return (DisconnectionStep) new NoOpChainingDisconnectionStep(
                    sourceStorageComponent,
                    diskwardSteps, discoverySession, getStorageComponentClass());
        }

        /**
         * Different for each instantiable subclass, since this informs the
         * generic type of NoOpChainingDisconnectionStep that will be constructed.
         */
        protected abstract Class<T> getStorageComponentClass();
    }

    /**
     * Accepts ASM file system files, which chain onto the file system they live in.
     */
    @Component
    static class ASMFileSystemFileDisconnectionStepConstructor
            extends ASMNoOpChainingDisconnectionStepConstructor<ASMFileSystemFile, ASMFileSystem> {
        public boolean canConstruct(StorageComponent storageComponent) {
            return storageComponent instanceof ASMFileSystemFile;
        }

        @Override
        protected Class<ASMFileSystemFile> getStorageComponentClass() {
            return ASMFileSystemFile.class;
        }
    }

    /**
     * Accepts ASM file systems, which chain onto their disk group.
     */
    @Component
    static class ASMFileSystemDisconnectionStepConstructor
            extends ASMNoOpChainingDisconnectionStepConstructor<ASMFileSystem, ASMDiskGroup> {
        public boolean canConstruct(StorageComponent storageComponent) {
            return storageComponent instanceof ASMFileSystem;
        }

        @Override
        protected Class<ASMFileSystem> getStorageComponentClass() {
            return ASMFileSystem.class;
        }
    }

    /**
     * Accepts ASM disks. Their diskward type is the general StorageComponent, so a disk can chain
     * onto any kind of component below it.
     */
    @Component
    static class ASMDiskDisconnectionStepConstructor
            extends ASMNoOpChainingDisconnectionStepConstructor<ASMDisk, StorageComponent> {
        public boolean canConstruct(StorageComponent storageComponent) {
            return storageComponent instanceof ASMDisk;
        }

        @Override
        protected Class<ASMDisk> getStorageComponentClass() {
            return ASMDisk.class;
        }
    }
}
