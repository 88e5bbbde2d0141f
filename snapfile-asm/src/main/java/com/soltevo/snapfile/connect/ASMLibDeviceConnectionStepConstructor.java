/*
 * Builds the connection step for an ASMLib-labelled device that sits on one file-backed storage
 * component. The identifier phase takes the first snapshot found for the source device. It passes
 * that snapshot and the connect mappings to ConnectionNameMapper to get the connected device's
 * absolute name. It also keeps the bare disk name in a field. Execution connects the underlying
 * component, renames the ASMLib disk on its file to that bare name, and returns a new
 * ASMLibDevice. doExecute reads the name that the identifier phase stores, so the identifier phase
 * must run first.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.oracle.platform.asmlib.ASMLib;
import com.soltevo.snapfile.connect.mapping.ConnectionNameMapper;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ASMLibDeviceConnectionStepConstructor
        implements ChainingConnectionStepConstructor<ASMLibDevice, FileStorageComponent> {
    public boolean canConstruct(StorageComponent storageComponent, ConnectionStepParameters stepParameters) {
        return storageComponent instanceof ASMLibDevice;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.MEDIUM;
    }

    /**
     * Injected by Spring and shared by every step this constructor creates; doExecute uses it to
     * relabel the connected disk.
     */
    @Autowired
    private ASMLib asmLib;

    @Autowired
    private ConnectionNameMapper connectionNameMapper;

    @Override
    public ConnectionStep<ASMLibDevice, ?> constructChainingStep(ASMLibDevice sourceStorageComponent,
            Set<ConnectionStep<FileStorageComponent, ?>> diskwardSteps, ConnectionStepParameters stepParameters) {
        return new ASMLibDeviceConnectionStep(sourceStorageComponent, CollectionUtils.getSingleMember(diskwardSteps),
                stepParameters);
    }

    private class ASMLibDeviceConnectionStep
            extends AbstractChainingConnectionStep<ASMLibDevice, FileStorageComponent, ASMLibDeviceConnectionStep> {
        /**
         * Holds the connect mappings that ConnectionNameMapper consults when naming the connected
         * device.
         */
        private ConnectionStepParameters connectionStepParameters;
        /**
         * Written only by generateSourceComponentToConnectedIdentifiersMap and read by doExecute.
         * It is null until the identifier phase has run, and doExecute would then pass null to
         * renameDisk.
         */
        private String connectedASMLibDeviceName;

        ASMLibDeviceConnectionStep(ASMLibDevice sourceASMLibDevice,
                ConnectionStep<FileStorageComponent, ?> diskwardStep,
                ConnectionStepParameters connectionStepParameters) {
            super(sourceASMLibDevice, diskwardStep);
            this.connectionStepParameters = connectionStepParameters;
        }

        @Override
        Map<ASMLibDevice, DefiniteIdentifier<ASMLibDevice>> generateSourceComponentToConnectedIdentifiersMap() {
            // Takes the first snapshot the bucket returns for this device. If none are found,
            // next() throws NoSuchElementException.
            Snapshot snapshot = getSnapshotBucket().findSnapshotsFor(getSourceStorageComponent()).iterator()
                    .next();
            String asmLibDeviceAbsolutePath = connectionNameMapper.mapConnectionName(
                    connectionStepParameters.getConnectMappings(), getSourceStorageComponent(), snapshot);
            // Drops as many leading characters as "ORCL:" has, without checking them, so the
            // mapped name must start with that prefix. For example, "ORCL:DATA1" gives "DATA1".
            connectedASMLibDeviceName = asmLibDeviceAbsolutePath.substring("ORCL:".length());
            return Collections.singletonMap(getSourceStorageComponent(),
                    new DefiniteIdentifier<ASMLibDevice>(asmLibDeviceAbsolutePath, ASMLibDevice.class));
        }

        @Override
        protected Map<ASMLibDevice, ASMLibDevice> doExecute() {
            FileStorageComponent connectedUnderlyingStorageComponent = getDiskwardStep()
                    .execute(getSourceStorageComponent().getUnderlyingStorageComponent());
            // The underlying file must be connected before renaming, since the rename targets the
            // connected file rather than the source one.
            asmLib.renameDisk(connectedUnderlyingStorageComponent.getFile(), connectedASMLibDeviceName);
            ASMLibDevice connectedASMLibDevice = new ASMLibDevice(connectedASMLibDeviceName,
                    connectedUnderlyingStorageComponent);
            return Collections.singletonMap(getSourceStorageComponent(), connectedASMLibDevice);
        }
    }
}
