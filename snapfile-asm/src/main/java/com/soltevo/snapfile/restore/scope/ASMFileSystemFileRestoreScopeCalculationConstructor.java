/*
 * Supplies the restore-scope calculation for ASM file-system files. canConstruct accepts any
 * ASMFileSystemFile whatever the parameters. Each construction wraps the file in a calculation
 * whose scope depends only on whether the file is in the parameters' revertible or non-revertible
 * set. The contained component, its scope, the snap point, the trail and the other calculations
 * are all ignored.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
class ASMFileSystemFileRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<ASMFileSystemFile> {

  @Override
  public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters
  		restoreStepParameters) {
    return storageComponent instanceof ASMFileSystemFile;
  }

  @Override
  public Priority getPriority() {
    return Priority.MEDIUM;
  }

  @Override
  public RestoreScopeCalculation constructRestoreScopeCalculation(ASMFileSystemFile asmFileSystemFile,
                                                                  RestoreStepParameters restoreStepParameters) {
    return new ASMFileSystemFileRestoreScopeCalculation(asmFileSystemFile);
  }

  private static class ASMFileSystemFileRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

    private ASMFileSystemFile asmFileSystemFile;

    ASMFileSystemFileRestoreScopeCalculation(ASMFileSystemFile asmFileSystemFile) {
      this.asmFileSystemFile = asmFileSystemFile;
    }

    @Override
    protected RestoreScope recalculateScope(StorageComponent containedComponent, RestoreScope
        containedComponentScope, SnapPoint snapPoint, List<StorageComponent> storageComponentTrail,
                                            Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations, RestoreStepParameters restoreStepParameters) {
      // Revertible membership is checked first, so a file listed in both sets gets REVERTIBLE.
      if (restoreStepParameters.getRevertibleStorageComponents().contains(asmFileSystemFile)) {
        return RestoreScope.REVERTIBLE;
      } else if (restoreStepParameters.getNonRevertibleStorageComponents().contains(asmFileSystemFile)) {
        return RestoreScope.NON_REVERTIBLE;
      } else {
        // Reached when the file is in neither set; FULL is the only scope for which the
        // alternate-location step constructor will build a step.
        return RestoreScope.FULL;
      }
    }
  }
}
