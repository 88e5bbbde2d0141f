/*
 * Prototype-scoped flow task that disconnects a connection. It asks the injected factory for a
 * disconnection step graph over the connection's connected root storage components, then runs that
 * graph. The connection must be supplied through the @TaskInput setter before execute runs. Spring
 * builds a fresh instance for each request, so one run's connection is not shared with another.
 */
package com.soltevo.snapfile.clonesplit;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.snapfile.connect.DisconnectionStepGraph;
import com.soltevo.snapfile.connect.DisconnectionStepGraphFactory;
import com.soltevo.snapfile.model.Connection;
import com.soltevo.snapfile.model.StorageComponent;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class CloneSplitDestroyTask implements Task {

    private Connection connection;

    @Autowired
    private DisconnectionStepGraphFactory stepFactory;

    @Override
    public void execute() throws Exception {
        Set<StorageComponent> connectedRootStorageComponents = connection.getConnectedRootStorageComponents();
        DisconnectionStepGraph disconnectionStepGraph = stepFactory.createDisconnectionStepGraph(connectedRootStorageComponents, true);
        disconnectionStepGraph.execute();
    }

    @TaskInput
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
