/*
 * Brings a dataset's membership in line with a set of root storage components; it has no output.
 * execute creates a discovery session, reduces the roots to their SnapDrive-operable items through
 * SnapDriveOperableCollectorVisitor, and passes both, with the dataset name, to the management
 * controller's syncDataset.
 */
package com.soltevo.snapfile.dataset;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.snapfile.common.visitors.SnapDriveOperableCollectorVisitor;
import com.soltevo.snapfile.discovery.DiscoverySession;
import com.soltevo.snapfile.discovery.DiscoverySessionFactory;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.snapdrive.dataset.management.SnapDriveDatasetManagementController;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DatasetMemberSyncTask implements Task {
	
	@Autowired
	private DiscoverySessionFactory discoverySessionFactory;

	@Autowired
	private SnapDriveDatasetManagementController snapDriveDatasetManagementController;

	private String datasetName;
	private Set<StorageComponent> rootStorageComponents;

	@Override
	public void execute() throws Exception {
		
		// The session is created on each execute call and handed only to syncDataset.
		DiscoverySession discoverySession = discoverySessionFactory.createDiscoverySession();

		// Both inputs must be set first; the result for a null or empty root set depends on
		// snapDriveOperablesFor.
		snapDriveDatasetManagementController.syncDataset(discoverySession, datasetName, SnapDriveOperableCollectorVisitor.snapDriveOperablesFor(rootStorageComponents));
	}

	@TaskInput
	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	@TaskInput
	public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents) {
		this.rootStorageComponents = rootStorageComponents;
	}

}
