/*
 * Gives several storage component types the default pass-through scope calculation, which merges
 * the scopes of their contained components. Each nested Spring component accepts one type by
 * instanceof: HostVolume, RawDevice, Partition, NFSExport or WAFLFile. Each one returns a new
 * PassThroughRestoreScopeCalculation with LOW priority.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.HostVolume;
import com.soltevo.snapfile.model.NFSExport;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.WAFLFile;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import org.springframework.stereotype.Component;

/**
 * <code>PassThroughRestoreScopeCalculationConstructor</code> represents a set of
 * <code>RestoreScopeCalculationConstructors</code>s that construct
 * <code>PassThroughRestoreScopeCalculation</code>, the default calculation for this kind
 * of component.
 */
abstract class PassThroughRestoreScopeCalculationConstructor<T extends StorageComponent> implements RestoreScopeCalculationConstructor<T> {

    /**
     * The component and parameters are ignored; each call returns a new, empty calculation, so
     * per-component state lasts only as long as the caller keeps the instance.
     */
    public RestoreScopeCalculation constructRestoreScopeCalculation(T storageComponent, RestoreStepParameters restoreStepParameters) {
        return new PassThroughRestoreScopeCalculation();
    }

    /**
     * Each subclass decides by type alone. Because instanceof is used, subtypes of the named type
     * match too.
     */
    public abstract boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters);

    /**
     * All five subclasses inherit this same LOW priority.
     */
    public Priority getPriority() {
        return Priority.LOW;
    }

    /**
     * HostVolume gets the plain merge here, while host volume groups use their own calculation
     * with discovery and override rules.
     */
    @Component
    static class HostVolumeRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<HostVolume> {
        public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
            return storageComponent instanceof HostVolume;
        }
    }

    @Component
    static class RawDeviceRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<RawDevice> {
        public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
            return storageComponent instanceof RawDevice;
        }
    }
    
    @Component
    static class PartitionRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<Partition> {
        public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
            return storageComponent instanceof Partition;
        }
    }
    
    @Component
    static class NFSExportRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<NFSExport> {
        public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
            return storageComponent instanceof NFSExport;
        }
    }
    
    @Component
    static class WAFLFileRestoreScopeCalculationConstructor extends PassThroughRestoreScopeCalculationConstructor<WAFLFile> {
        public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
            return storageComponent instanceof WAFLFile;
        }
    }
}
