/*
 * Flow task that turns its four inputs into one ConnectionStepParameters. It publishes both the
 * parameters and the connect mappings they ended up holding.
 */
package com.soltevo.snapfile.connect;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.dataset.DatasetProtectionParameters;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CreateConnectionParametersTask implements Task {
	private SpaceReservation spaceReservation;
	private ConnectMappings connectMappings;
	private DatasetProtectionParameters datasetProtectionParameters;
	/**
	 * Stays false when the persist input is never set.
	 */
	private boolean persist;
	
	private ConnectionStepParameters connectionParameters;
	
	@Override
	public void execute() throws Exception {
		connectionParameters = new ConnectionStepParameters(connectMappings, spaceReservation, datasetProtectionParameters, persist);
		// Reads the mappings back so that the output is the default ConnectMappings when no input
		// mapping was given. This keeps this output and the parameters pointing at the same
		// object.
		connectMappings = connectionParameters.getConnectMappings();
	}

	@TaskInput
	public void setSpaceReservation(SpaceReservation spaceReservation) {
		this.spaceReservation = spaceReservation;
	}
	
	@TaskInput
	public void setConnectMappings(ConnectMappings connectMappings) {
		this.connectMappings = connectMappings;
	}
	
	@TaskInput
	public void setDatasetProtectionParameters(DatasetProtectionParameters datasetProtectionParameters) {
		this.datasetProtectionParameters = datasetProtectionParameters;
	}

	@TaskInput
	public void setPersist(boolean persist) {
		this.persist = persist;
	}

	@TaskOutput
	public ConnectMappings getConnectMappings() {
		return connectMappings;
	}

	/**
	 * Null until execute has run.
	 */
	@TaskOutput
	public ConnectionStepParameters getConnectionParameters() {
		return connectionParameters;
	}
}
