/*
 * Disconnects ASMLib devices. For each device that getExistingStorageComponents returns, it
 * deletes the ASMLib disk by name, then passes the whole set to the base class's doExecute. The
 * step chains onto a single file-backed storage step. Steps of this class merge with each other by
 * pooling their storage components, so one merged step can delete several devices in a single run.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.oracle.platform.asmlib.ASMLib;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.model.ASMLibDevice;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ASMLibDeviceDisconnectionStepConstructor
        implements ChainingDisconnectionStepConstructor<ASMLibDevice, FileStorageComponent> {
    public boolean canConstruct(StorageComponent storageComponent) {
        return storageComponent instanceof ASMLibDevice;
    }

    @Override
    public Priority getStepConstructorKeyPriority() {
        return Priority.MEDIUM;
    }

    /**
     * Injected by Spring; the inner step uses it to delete disk labels.
     */
    @Autowired
    private ASMLib asmLib;

    @Override
    public DisconnectionStep<ASMLibDevice, ?> constructChainingStep(ASMLibDevice connectedASMLibDevice,
            Set<DisconnectionStep<FileStorageComponent, ?>> diskwardSteps, DiscoverySession discoverySession) {
        return new ASMLibDeviceDisconnectionStep(connectedASMLibDevice,
                CollectionUtils.getSingleMember(diskwardSteps), discoverySession);
    }

    private class ASMLibDeviceDisconnectionStep
            extends AbstractChainingDisconnectionStep<ASMLibDevice, FileStorageComponent, ASMLibDeviceDisconnectionStep> {
        ASMLibDeviceDisconnectionStep(ASMLibDevice connectedASMLibDevice,
                DisconnectionStep<FileStorageComponent, ?> diskwardStep, DiscoverySession discoverySession) {
            super(connectedASMLibDevice, diskwardStep, discoverySession);
        }

        @Override
        protected void doExecute(Set<ASMLibDevice> connectedASMLibDevices) {
            // Only the devices returned by getExistingStorageComponents are deleted, so devices
            // that call leaves out are skipped here.
            Set<ASMLibDevice> asmLibDevicesToDelete = getExistingStorageComponents(connectedASMLibDevices);
            for (ASMLibDevice connectedASMLibDevice : asmLibDevicesToDelete) {
                asmLib.deleteDisk(connectedASMLibDevice.getName());
            }
            // The base class runs only after the ASMLib disks are deleted, and it still receives
            // the full set, not just the deleted ones.
            super.doExecute(connectedASMLibDevices);
        }

        @Override
        public boolean canMergeWith(Step<ASMLibDevice, ?> step) {
            // Any other step of this class can merge, whichever device it holds.
            return step instanceof ASMLibDeviceDisconnectionStep;
        }

        @Override
        public void mergeWith(ASMLibDeviceDisconnectionStep other) {
            super.mergeWith(other);
            // The base merge runs first, then the other step's devices are added. The merged
            // step's doExecute therefore deletes the devices of both steps.
            getStorageComponents().addAll(other.getStorageComponents());
        }

        @Override
        protected Class<ASMLibDevice> getStorageComponentClass() {
            return ASMLibDevice.class;
        }
    }
}
