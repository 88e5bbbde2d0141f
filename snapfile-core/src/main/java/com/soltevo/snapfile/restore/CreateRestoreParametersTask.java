/*
 * Collects the restore inputs delivered through the task-input setters into one
 * RestoreStepParameters object, after first logging the restore specification. All setters should
 * run before execute, because any input left unset reaches the constructor as null. The result is
 * read through getRestoreParameters, which returns null until execute has run. The task is
 * prototype-scoped, so each run holds its own inputs.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.restore.RestoreOverrides;
import com.soltevo.snapfile.api.restore.VolumeRestoreMode;
import com.soltevo.snapfile.api.restore.mapping.RestoreSpecification;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.serialization.RestoreSpecificationSerializer;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope(value="prototype")
@Component
public class CreateRestoreParametersTask implements Task {

    private static final NALogger logger = NALogger.getLogger(CreateRestoreParametersTask.class);

	private RestoreStepParameters restoreParameters;
	private RestoreSpecification restoreSpecification;
	private Set<StorageComponent> revertibleStorageComponents;
	private Set<StorageComponent> nonRevertibleStorageComponents;
	private VolumeRestoreMode volumeRestoreMode;
	private RestoreOverrides overrides;
	private DatasetProtectionParameters datasetProtectionParameters;

	/**
	 * Used only to render the specification as text for the log.
	 */
	@Autowired
	private RestoreSpecificationSerializer restoreSpecificationSerializer;

	@Override
	public void execute() throws Exception {
	    // Logging happens before construction, so the specification still appears in the log if
	    // the constructor throws.
	    logRestoreSpecification();
		restoreParameters = new RestoreStepParameters(restoreSpecification, revertibleStorageComponents,
				nonRevertibleStorageComponents, volumeRestoreMode, overrides, datasetProtectionParameters);
	}

	private void logRestoreSpecification() {
	    // A null specification is logged as the word null instead of being passed to the
	    // serializer.
	    if(restoreSpecification != null) {
	        logger.internal("Restore specification:\n" + restoreSpecificationSerializer.write(restoreSpecification));
	    } else {
	        logger.internal("Restore specification: null");
	    }
    }

    @TaskInput
	public void setRestoreSpecification(RestoreSpecification restoreSpecification) {
		this.restoreSpecification = restoreSpecification;
	}

	@TaskInput
	public void setRevertibleStorageComponents(Set<StorageComponent> revertibleStorageComponents) {
		this.revertibleStorageComponents = revertibleStorageComponents;
	}

	@TaskInput
	public void setNonRevertibleStorageComponents(Set<StorageComponent> nonRevertibleStorageComponents) {
		this.nonRevertibleStorageComponents = nonRevertibleStorageComponents;
	}

	@TaskInput
	public void setVolumeRestoreMode(VolumeRestoreMode volumeRestoreMode) {
		this.volumeRestoreMode = volumeRestoreMode;
	}

	@TaskInput
	public void setOverrides(RestoreOverrides overrides) {
		this.overrides = overrides;
	}

	@TaskInput
	public void setDatasetProtectionParameters(DatasetProtectionParameters datasetProtectionParameters) {
		this.datasetProtectionParameters = datasetProtectionParameters;
	}

	@TaskOutput
	public RestoreStepParameters getRestoreParameters() {
		return restoreParameters;
	}

}
