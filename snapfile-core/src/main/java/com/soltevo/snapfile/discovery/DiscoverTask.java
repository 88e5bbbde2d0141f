/*
 * Turns a set of path strings into discovered storage components. Each string becomes an
 * identifier that may match a file-system file, raw device, base device or partition. One fresh
 * discovery session then resolves them all, and the results are exposed as task outputs. The
 * inputs files and ignoreUndiscoveredIdentifiers must be set before execute runs. The outputs mean
 * something only after execute, because it replaces rootStorageComponents on every run. When graph
 * logging is enabled, the graph of the found components is logged as well.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.FileSystemFile;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.model.Partition;
import com.soltevo.snapfile.model.RawDevice;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.model.StorageComponentGraphCreator;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Scope("prototype")
@Component
public class DiscoverTask implements Task {
    
    /**
     * The set is unmodifiable, has a fixed order and is shared by every identifier, so the session
     * places all identifiers into one group keyed by this type set.
     */
    private static final Set<Class<? extends StorageComponent>> ROOT_DISCOVERABLE_TYPES = 
            Collections.unmodifiableSet(new LinkedHashSet<Class<? extends StorageComponent>>(Arrays.asList(FileSystemFile.class, RawDevice.class, BaseDevice.class, Partition.class)));

    private Set<String> files;
    /**
     * When true, identifiers no step could resolve are dropped instead of failing the task,
     * provided at least one fitting step exists.
     */
    private boolean ignoreUndiscoveredIdentifiers;
    
    private Set<StorageComponent> rootStorageComponents;
    
    @Autowired
    private DiscoverySessionFactory discoverySessionFactory;
    
    @Autowired
    private GraphLogger graphLogger;

    @Override
    public void execute() throws Exception {
        // A new set is made on each run, so a repeated execute does not keep components from an
        // earlier run.
        rootStorageComponents = new HashSet<StorageComponent>();
        
        Set<IndefiniteIdentifier<StorageComponent>> identifiers = CollectionUtils.transform(files, 
                new HashSet<IndefiniteIdentifier<StorageComponent>>(), 
                new Transformer<String, IndefiniteIdentifier<StorageComponent>>() {
                    @Override
                    public IndefiniteIdentifier<StorageComponent> transform(String value) {
                        return new IndefiniteIdentifier<StorageComponent>(value, ROOT_DISCOVERABLE_TYPES);
                    }
        });
        
        // Each run gets its own session, so cached components and cached failures never carry over
        // between runs.
        DiscoverySession discoverySession = discoverySessionFactory.createDiscoverySession();
        DiscoveryResult<StorageComponent> discoveryResult = 
                discoverySession.discover(identifiers, ignoreUndiscoveredIdentifiers);
        
        // getAllDiscovered may return the same component under several definite identifiers, for
        // example one device reached through two paths, so the values pass through dedupe before
        // being collected.
        rootStorageComponents.addAll(CollectionUtils.dedupe(discoveryResult.getAllDiscovered()));
        
        // The graph is built only when logging is enabled, which avoids its cost otherwise.
        if (graphLogger.isEnabled()) {
            graphLogger.log(new StorageComponentGraphCreator().createGraph(rootStorageComponents));
        }
    }

    @TaskInput
    public void setFiles(Set<String> files) {
        this.files = files;
    }
    
    @TaskInput
    public void setIgnoreUndiscoveredIdentifiers(boolean ignoreUndiscoveredIdentifiers) {
        this.ignoreUndiscoveredIdentifiers = ignoreUndiscoveredIdentifiers;
    }
    
    @TaskOutput
    public Set<StorageComponent> getRootStorageComponents() {
        return rootStorageComponents;
    }
    
    /**
     * Suits a run with a single path; with zero or several components the outcome is whatever
     * getSingleMember does.
     */
    @TaskOutput
    public StorageComponent getRootStorageComponent() {
        return CollectionUtils.getSingleMember(rootStorageComponents);
    }
}
