package com.soltevo.snapfile.connect;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.snapfile.model.SnapPointGroup;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This task builds the connection steps needed to connect a data set.
 */
@Scope("prototype")
@Component
public class BuildConnectionStepsTask implements Task {
    /** The snap point group. */
    private SnapPointGroup snapPointGroup;

    /** The dataset components. */
    private Set<StorageComponent> rootStorageComponents;

    /** The connection step graph. */
    private ConnectionStepGraph connectionStepGraph;

    /** The step factory. */
    @Autowired
    private ConnectionStepGraphFactory stepFactory;

    /** The connection parameters. */
    private ConnectionStepParameters connectionParameters;

    /**
     * {@inheritDoc}
     */
    public void execute() throws Exception {
        // The inputs are whatever the @TaskInput setters stored, so they must be set before
        // execute(). Until execute() runs, getConnectionStepGraph() returns null.
        this.connectionStepGraph =
            stepFactory.createConnectionStepGraph(rootStorageComponents, snapPointGroup,
                                                  connectionParameters);
    }

    /**
     * Sets the SnapPoint Group to use for building the graph.
     *
     * @param snapPointGroup the SnapPoint Group to use for building the graph
     */
    @TaskInput
    public void setSnapPointGroup(SnapPointGroup snapPointGroup) {
        // Prototype scope gives each task run its own instance, so these input fields are not
        // shared between runs.
        this.snapPointGroup = snapPointGroup;
    }

    /**
     * Sets the root StorageComponent of the component graph to connect.
     *
     * @param rootStorageComponents the new root StorageComponent
     */
    @TaskInput
    public void setRootStorageComponents(Set<StorageComponent> rootStorageComponents) {
        this.rootStorageComponents = rootStorageComponents;
    }

    /**
     * Sets the connection parameters for the connect.
     *
     * @param connectionParameters the new connection parameters
     */
    @TaskInput
    public void setConnectionParameters(ConnectionStepParameters connectionParameters) {
        this.connectionParameters = connectionParameters;
    }

    /**
     * Gets the connection step graph.
     *
     * @return the connection step graph
     */
    @TaskOutput
    public ConnectionStepGraph getConnectionStepGraph() {
        return connectionStepGraph;
    }
}
