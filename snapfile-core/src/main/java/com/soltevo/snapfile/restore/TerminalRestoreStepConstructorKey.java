/*
 * Key a terminal step constructor receives, holding the component, its restore scope, the snap
 * point, the parameters and the whole scope-calculation map. The package-private constructor
 * limits creation to this package, where the graph factory builds one key per component it visits.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;

import java.util.Map;

public class TerminalRestoreStepConstructorKey<T extends StorageComponent> extends RestoreStepConstructorKey<T>
{
	TerminalRestoreStepConstructorKey(T storageComponent, RestoreScope restoreScope, SnapPoint snapPoint, RestoreStepParameters restoreStepParameters, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations)
	{
		super(storageComponent, restoreScope, snapPoint, restoreStepParameters, restoreScopeCalculations);
	}
}
