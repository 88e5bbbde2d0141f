package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Prioritizable;

/**
 * <code>RestoreScopeCalculationConstructor</code> represents a type that supports
 * creating a <code>RestoreScopeCalculation</code> for the specified <code>StorageComponent</code>
 * type.
 */
interface RestoreScopeCalculationConstructor<T extends StorageComponent> extends Prioritizable {
    /**
     * @return Returns true only if this constructor can actually construct a
     * <code>RestoreScopeCalculation</code> for the target <code>StorageComponent</code>.
     */
    public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters);

    /**
     * Returns the <code>RestoreScopeCalculation</code> for the specified <code>storageComponent</code>.
     */
    public RestoreScopeCalculation constructRestoreScopeCalculation(T storageComponent, RestoreStepParameters restoreStepParameters);
}
