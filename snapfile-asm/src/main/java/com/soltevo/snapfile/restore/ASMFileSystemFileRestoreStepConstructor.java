/*
 * Builds the restore steps for ASM files. Chaining steps wrap the steps of the ASM file system
 * beneath them, and the terminal step does the real work. Its doOneTimePrepareAction fills
 * connectionSteps with one connection step per file that has a snap point. Its doExecute then
 * connects those files and sends each connected copy whose extent map equals that of the live
 * file, at its original location, through one restore step graph per ASM file system. It copies
 * every other connected file from its copy and finally disconnects all connected copies. Because
 * doExecute and getConnectionSteps only read connectionSteps, the prepare action must run first.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.common.logging.NALogger;
import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.ConfigBundle;
import com.soltevo.common.util.ConfigProperty;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileCopyRequest;
import com.soltevo.oracle.asm.ASMFileExtentMap;
import com.soltevo.oracle.asm.ASMFileInfo;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.api.SpaceReservation;
import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.connect.ConnectionStep;
import com.soltevo.snapfile.connect.ConnectionStepGraph;
import com.soltevo.snapfile.connect.ConnectionStepGraphFactory;
import com.soltevo.snapfile.connect.ConnectionStepParameters;
import com.soltevo.snapfile.connect.DisconnectionStepGraph;
import com.soltevo.snapfile.connect.DisconnectionStepGraphFactory;
import com.soltevo.snapfile.graph.GraphLogger;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.scope.RestoreScope;
import com.soltevo.snapfile.restore.scope.RestoreScopeCalculation;
import com.soltevo.snapfile.steps.Priority;
import com.soltevo.snapfile.steps.Step;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new instance for each injection or lookup. The class
 * serves both as the chaining constructor (file onto ASM file system) and as the terminal
 * constructor for ASM files.
 */
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
@Component
public class ASMFileSystemFileRestoreStepConstructor implements
		ChainingRestoreStepConstructor<ASMFileSystemFile, ASMFileSystem>,
		TerminalRestoreStepConstructor<ASMFileSystemFile> {

	/* *************************************************************************
	 * Fields
	 */

	private static final NALogger logger = NALogger.getLogger();

	/**
	 * Passed into every terminal step, which uses it to query file system state and extent maps
	 * and to copy files.
	 */
	@Autowired
	private LocalASMInstance localASMInstance;

	@Autowired
	private ConnectionStepGraphFactory connectionStepFactory;
	@Autowired
	private DisconnectionStepGraphFactory disconnectionStepFactory;

	@Autowired
	@Qualifier("applicationConfigBundle")
	private ConfigBundle configBundle;

	/**
	 * Handed to each terminal step, which builds one restore step graph per ASM file system from
	 * it.
	 */
	@LazilyAutowired
	private RestoreStepGraphFactory restoreStepGraphFactory;
	@Autowired
	private GraphLogger graphLogger;


	/* *************************************************************************
	 * Public/protected API
	 */

	/**
	 * A full chaining step for an ASM file is only built when the ASM file
	 * system holding it is restored in full as well.
	 */
	@Override
	public boolean canConstructChainingStep(
	        ChainingRestoreStepConstructorKey<?> chainingRestoreStepConstructorKey)
	{
		// Rejects any other component type before the unchecked cast below.
		if (!(chainingRestoreStepConstructorKey.getStorageComponent() instanceof ASMFileSystemFile))
			return false;
		if (chainingRestoreStepConstructorKey.getRestoreScope() != RestoreScope.FULL)
			return false;

		@SuppressWarnings("unchecked")
        ASMFileSystemFile asmFileSystemFile = ((ChainingRestoreStepConstructorKey<ASMFileSystemFile>) chainingRestoreStepConstructorKey).getStorageComponent();
		Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations = chainingRestoreStepConstructorKey.getRestoreScopeCalculations();
		ASMFileSystem asmFileSystem = asmFileSystemFile.getFileSystem();
		// The map is dereferenced directly, so it must hold an entry for the file's own file
		// system, or this throws NullPointerException.
		RestoreScope
			 asmFileSystemRestoreScope = restoreScopeCalculations.get(asmFileSystem).getScope();

		// For example, a FULL file on a PARTIAL file system returns false here.
		if (asmFileSystemRestoreScope != RestoreScope.FULL)
		    return false;

		return true;
	}

	@Override
	public boolean canConstructTerminalStep(
	        TerminalRestoreStepConstructorKey<?> terminalRestoreStepConstructorKey)
	{
		// Unlike the chaining check, only the file's own scope matters here; the scope of its file
		// system is not looked at.
		if (terminalRestoreStepConstructorKey.getStorageComponent() instanceof ASMFileSystemFile
			&&	terminalRestoreStepConstructorKey.getRestoreScope() == RestoreScope.FULL)
		    return true;

		return false;
	}

	@Override
	public Priority getStepConstructorKeyPriority() {
		return Priority.LOW;
	}

	@Override
	public RestoreStep<ASMFileSystemFile, ?> constructChainingStep(
	        ChainingRestoreStepConstructorKey<ASMFileSystemFile> chainingRestoreStepConstructorKey,
	        Set<RestoreStep<ASMFileSystem, ?>> diskwardSteps)
	{
		// canConstructChainingStep accepts only FULL, but this switch also builds a step for
		// PARTIAL. Any other scope throws IllegalArgumentException.
		RestoreScope restoreScope = chainingRestoreStepConstructorKey.getRestoreScope();

		// Barf if we encounter some horrible day when these constructs do not hold.
		switch (restoreScope) {
		case FULL:
			return (RestoreStep) new NoOpChainingFullRestoreStep(chainingRestoreStepConstructorKey, diskwardSteps);

		case PARTIAL:
			// assumes a single diskward step
			return (RestoreStep) new NoOpChainingPartialRestoreStep(chainingRestoreStepConstructorKey,
					(RestoreStep) CollectionUtils.getSingleMember(diskwardSteps));

		default:
			throw new IllegalArgumentException();
		}
	}

	@Override
	public RestoreStep<ASMFileSystemFile, ?> constructTerminalStep(
	        TerminalRestoreStepConstructorKey<ASMFileSystemFile> terminalRestoreStepConstructorKey)
	{
		// Each call returns a new step that shares this constructor's injected collaborators.
		return new DynamicASMFileSystemFileRestoreStep<>(terminalRestoreStepConstructorKey, localASMInstance,
                                        			              connectionStepFactory,
                                    			                  disconnectionStepFactory,
                                    			                  restoreStepGraphFactory,
                                    			                  configBundle,
                                    			                  graphLogger);
	}

	/**
	 * Terminal full restore step that connects snapshot copies of ASM files, restores them by
	 * extent-map graph or by file copy, and disconnects them.
	 */
	public static class DynamicASMFileSystemFileRestoreStep<T extends DynamicASMFileSystemFileRestoreStep<?>>
	extends AbstractTerminalFullRestoreStep<ASMFileSystemFile, T>
	implements ConnectingRestoreStep<ASMFileSystemFile> {

		/**
		 * Keyed by live file. Files without a snap point get no entry and are therefore neither
		 * connected nor restored by doExecute.
		 */
		private final Map<ASMFileSystemFile, ConnectionStep<ASMFileSystemFile, ?>> connectionSteps;

		private final LocalASMInstance localASMInstance;
    	private final ConnectionStepGraphFactory connectionStepFactory;
    	private final DisconnectionStepGraphFactory disconnectionStepFactory;
		private final RestoreStepGraphFactory restoreStepGraphFactory;
		private final ConfigBundle configBundle;

    	private GraphLogger graphLogger;

    	/**
    	 * Defaults to false, so the partial file snap restore path runs only when the property is
    	 * set to true.
    	 */
    	private static final ConfigProperty<Boolean> USE_PARTIAL_FILE_SNAP_RESTORE =
    		ConfigProperty.booleanProperty("asm.usePartialFileSnapRestore", false);

        /* *********************************************************************
         * Constructor and initialization
         */

        /**
         * The snapshot copies are connected for the restore and disconnected
         * again once it is done.
         */
        protected DynamicASMFileSystemFileRestoreStep(
                TerminalRestoreStepConstructorKey<ASMFileSystemFile> terminalRestoreStepConstructorKey,
                LocalASMInstance                localASMInstance,
                ConnectionStepGraphFactory      connectionStepFactory,
                DisconnectionStepGraphFactory   disconnectionStepFactory,
                RestoreStepGraphFactory         restoreStepGraphFactory,
                ConfigBundle                    configBundle,
                GraphLogger                     graphLogger)
        {
        	super(terminalRestoreStepConstructorKey);

        	this.localASMInstance          = localASMInstance;
        	this.connectionStepFactory     = connectionStepFactory;
        	this.disconnectionStepFactory  = disconnectionStepFactory;
        	this.restoreStepGraphFactory   = restoreStepGraphFactory;
        	this.configBundle              = configBundle;

        	this.graphLogger = graphLogger;

        	this.connectionSteps = new HashMap<>();
        }

        /* *********************************************************************
         * RestoreStep API stuff
         */

        @Override
        void doOneTimePrepareAction() {
    		// One parameter set is shared by every connection step: empty mappings, no space
    		// reservation, the dataset protection parameters of this restore, and false.
    		ConnectionStepParameters connectionParameters =
    			new ConnectionStepParameters(new ConnectMappings(),
    			                             SpaceReservation.NO, getRestoreStepParameters()
    			                                                      .getDatasetProtectionParameters(),
    			                             false);

    		for (ASMFileSystemFile asmFileSystemFile : getStorageComponents()) {
    			// A null snap point skips the file entirely.
    			if (getSnapPoint(asmFileSystemFile) != null) {
    				ConnectionStep<ASMFileSystemFile, ?> connectionStep;

					connectionStep = connectionStepFactory.buildConnectionStep(
					        asmFileSystemFile,
					        getSnapPoint(asmFileSystemFile),
					        connectionParameters);

					connectionSteps.put(asmFileSystemFile, connectionStep);
    			}
    		}
        }

    	@Override
    	protected void doExecute() {
        	// The connection graph is only built when graph logging is on.
        	if (graphLogger.isEnabled()) {
    	    	ConnectionStepGraph connectionStepGraph = new ConnectionStepGraph(new HashSet<>(connectionSteps.values()));
    			graphLogger.log(connectionStepGraph.createGraph());
        	}

    	    // connect the ASM files
    	    Map<ASMFileSystemFile, ASMFileSystemFile> connectedASMFileSystemFilesMap = new HashMap<>();
    	    for (Entry<ASMFileSystemFile, ConnectionStep<ASMFileSystemFile, ?>> entry : connectionSteps.entrySet()) {
    	    	ASMFileSystemFile asmFileSystemFile = entry.getKey();
    	    	ConnectionStep<ASMFileSystemFile, ?> connectionStep = entry.getValue();

	    	    // Pairs each live file with the file view returned for its connected snapshot
	    	    // copy. This map feeds both buckets and the final disconnect.
	    	    ASMFileSystemFile connectedASMFileSystemFile = connectionStep.execute(asmFileSystemFile);
	    	    connectedASMFileSystemFilesMap.put(asmFileSystemFile, connectedASMFileSystemFile);
	    	}

    		// Queried once, after all connections, so the connected copies can be looked up in it.
    		// The same state is reused for extent lookups and for copyFiles.
    		ASMFileSystemState asmFileSystemState = localASMInstance.queryFileSystemState();

    		// The ASMFileSystemFiles that can be partially snap-restored --
    		//     many will not be because
    		//		a) they don't exist in ASM
    		// 		b) their extent lists differ between the active FS and the snapId

    		Map<ASMFileSystemFile, ASMFileExtentMap> pfsrCapableBucket = new HashMap<>();

    		// Three gates apply in order: the config property, restoring from primary, and then
    		// per-file checks. If either of the first two fails, no file enters the extent-map
    		// path.
    		if (!USE_PARTIAL_FILE_SNAP_RESTORE.lookup(configBundle))
    			logger.internal("PFSR disabled via configuration property: %s.", USE_PARTIAL_FILE_SNAP_RESTORE.getProperty());
    		else if (!getRestoreStepParameters().isFromPrimary())
    			logger.internal("PFSR disabled when restoring from secondary");
    		else
    			for (Entry<ASMFileSystemFile, ASMFileSystemFile> entry : connectedASMFileSystemFilesMap.entrySet()) {
        	    	ASMFileSystemFile activeASMFileSystemFile = entry.getKey();
        	    	// By default this is the live file's own ASM file. An override that returns
        	    	// another file makes isRestoringToOriginalLocation false, so that file goes to
        	    	// copy.
        	    	ASMFile destinationASMFile = getDestination(activeASMFileSystemFile);
    	    		ASMFileInfo activeASMFileInfo = asmFileSystemState.getASMFileInfo(destinationASMFile);
    	    		ASMDiskGroupInfo activeASMDiskGroupInfo = asmFileSystemState.getASMDiskGroupInfo(destinationASMFile);

        	    	ASMFileSystemFile connectedASMFileSystemFile = entry.getValue();
        	    	ASMFile connectedASMFile = connectedASMFileSystemFile.getASMFile();
    	    		ASMFileInfo connectedASMFileInfo = asmFileSystemState.getASMFileInfo(connectedASMFile);
    	    		ASMDiskGroupInfo connectedASMDiskGroupInfo = asmFileSystemState.getASMDiskGroupInfo(connectedASMFile);

    	    		// Only applicable for instances where we restore to the previous location
            	    boolean isRestoringToOriginalLocation = activeASMFileSystemFile.getASMFile().equals(destinationASMFile);
            	    if (isRestoringToOriginalLocation) {
	    	    		// Without the destination there is no extent map to compare, so the file
	    	    		// stays in the copy path.
	    	    		if (activeASMFileInfo == null) {
	    	    			logger.internal("PFSR disabled because %s does not exist", destinationASMFile);
	    	    		} else {
		        	    	ASMFileExtentMap activeASMFileExtentMap = localASMInstance.queryExtentMap(activeASMDiskGroupInfo, activeASMFileInfo);
		        	    	ASMFileExtentMap connectedASMFileExtentMap = localASMInstance.queryExtentMap(connectedASMDiskGroupInfo, connectedASMFileInfo);
		        	    	// Only files whose live and snapshot extent maps are equal enter
		        	    	// pfsrCapableBucket; unequal ones are copied.
		        	    	if (activeASMFileExtentMap.equals(connectedASMFileExtentMap)) {
		        	    		logger.info(MsgKey.RESTORE_ASM_EXTENT_MAPS_EQUAL, destinationASMFile, connectedASMFile);
		        	    		pfsrCapableBucket.put(activeASMFileSystemFile, activeASMFileExtentMap);
		        	    	} else
		        	    		logger.info(MsgKey.RESTORE_ASM_EXTENT_MAPS_UNEQUAL, destinationASMFile, connectedASMFile);
	    	    		}
            	    }
    	    	}

    		// The ASMFileSystemFiles to fallback to copy-based restore
        	Map<ASMFileSystemFile, ASMFileSystemFile> fallbackBucket = new HashMap<>();
        	// Starts with every connected file. Extent-map-restored files are removed only after
        	// all graphs have run.
        	fallbackBucket.putAll(connectedASMFileSystemFilesMap);

        	// --- Now let's dump our collected ASM files to the restore-pfsr-engine ---
        	try {
		    	// Groups extent maps by file system so that each file system gets one graph run
		    	// covering all of its files.
		    	Map<ASMFileSystem, ASMFileSystemExtentMapAdapter<ASMFileSystem>> extentMapsByASMFileSystem = new HashMap<>();
		    	for (Entry<ASMFileSystemFile, ASMFileExtentMap> entry : pfsrCapableBucket.entrySet()) {
		    		ASMFileSystemFile activeASMFileSystemFile = entry.getKey();
		    		ASMFileExtentMap activeASMFileExtentMap = entry.getValue();
		    		ASMFileSystem activeASMFileSystem = activeASMFileSystemFile.getFileSystem();

		    		ASMFileSystemExtentMapAdapter<ASMFileSystem> asmFileExtentMapAdapter = extentMapsByASMFileSystem.get(activeASMFileSystem);
		    		if (asmFileExtentMapAdapter == null) {
			    		asmFileExtentMapAdapter = new ASMFileSystemExtentMapAdapter<>(activeASMFileSystem);
		    			extentMapsByASMFileSystem.put(activeASMFileSystem, asmFileExtentMapAdapter);
		    		}
		    		asmFileExtentMapAdapter.add(activeASMFileExtentMap);
		    	}

		    	// 1. construct the restore step graph for each ASMFileSystem
		    	// 2. restore the ASMFiles through that restore step graph
		        for (Entry<ASMFileSystem, ASMFileSystemExtentMapAdapter<ASMFileSystem>> entry : extentMapsByASMFileSystem.entrySet()) {
		    		ASMFileSystem activeASMFileSystem = entry.getKey();
		    		ASMFileSystemExtentMapAdapter<ASMFileSystem> compositeExtentList = entry.getValue();

		    		// The graph uses the step's first snap point, not a per-file snap point.
		    		RestoreStepGraph restoreStepGraph = restoreStepGraphFactory.createRestoreStepGraph(
		    			    activeASMFileSystem,
		    			    getFirstSnapPoint(),
		    			    getRestoreStepParameters()
		    			);
		    		// For example, files A and B on FS1 and C on FS2 lead to two graph executions:
		    		// FS1 with the maps of A and B, and FS2 with the map of C.
		    		restoreStepGraph.execute(compositeExtentList);
		        }

		    	// Reached only if every graph ran without throwing. On any Throwable, all files
		    	// stay in fallbackBucket and are copied, including those of graphs that already
		    	// ran.
		    	for (ASMFileSystemFile pfsrRestoredFile : pfsrCapableBucket.keySet())
		    		fallbackBucket.remove(pfsrRestoredFile);
        	} catch (Throwable t) {
        		// The error is logged and swallowed, so the restore carries on with the copy path.
        		logger.error(MsgKey.RESTORE_ASM_PFSR_FAILED, t, t.getLocalizedMessage());
        	}

        	if (!fallbackBucket.isEmpty()) {
		    	Set<ASMFileCopyRequest> asmFileCopyRequests = new HashSet<>();

		    	for (Entry<ASMFileSystemFile, ASMFileSystemFile> entry : fallbackBucket.entrySet()) {
	    	    	ASMFileSystemFile activeASMFileSystemFile = entry.getKey();
	    	    	ASMFile destinationASMFile = getDestination(activeASMFileSystemFile);

					ASMFileSystemFile connectedASMFileSystemFile = entry.getValue();
					ASMFile connectedASMFile = connectedASMFileSystemFile.getASMFile();

					// Copies from the connected snapshot copy to the destination, using the live
					// file's Oracle file type.
					asmFileCopyRequests.add(new ASMFileCopyRequest(
					            connectedASMFile,
					            destinationASMFile,
					            activeASMFileSystemFile.getOracleFileType()));
		    	}

		    	// All fallback copies go in one call, using the state queried before the
		    	// extent-map path.
		    	localASMInstance.copyFiles(asmFileCopyRequests, asmFileSystemState);
        	}

	    	// Disconnects every connected copy, whichever path restored it. This is not in a
	    	// finally block, so it runs only if the steps above return normally.
	    	DisconnectionStepGraph disconnectionStepGraph =
	    		disconnectionStepFactory.createDisconnectionStepGraph(new HashSet<>(connectedASMFileSystemFilesMap.values()), false)
	    	;
	    	disconnectionStepGraph.execute();
    	}

    	/**
    	 * Hook for the restore target; the base version restores each file onto itself.
    	 */
    	protected ASMFile getDestination(ASMFileSystemFile activeASMFileSystemFile) {
    		return activeASMFileSystemFile.getASMFile();
    	}

        /* *********************************************************************
         * Step API stub
         */

        @Override
        public void mergeWith(T other) {
            // Merging is left entirely to the base class.
            super.mergeWith(other);
        }

        /* *********************************************************************
         * ConnectingRestoreStep API stub
         */

        @Override
        public Set<ConnectionStep<ASMFileSystemFile, ?>> getConnectionSteps() {
                // Returns a new set on each call, so callers cannot change connectionSteps through
                // it.
                return new HashSet<ConnectionStep<ASMFileSystemFile, ?>>(connectionSteps.values());
        }

    	/* *****************************************************************
    	 * Step API specialized
    	 */
    	@Override
        public boolean canMergeWith(Step<ASMFileSystemFile, ?> restoreStep) {
			// Only steps of this class or its subclasses can merge.
			if (!(restoreStep instanceof DynamicASMFileSystemFileRestoreStep))
				return false;

			DynamicASMFileSystemFileRestoreStep<?> other =
					(DynamicASMFileSystemFileRestoreStep<?>) restoreStep;

	        // Steps are mergeable only when their first snap points are equal; EqualsBuilder also
	        // counts two nulls as equal.
	        return new EqualsBuilder().append(getFirstSnapPoint(), other.getFirstSnapPoint()).isEquals();
        }

        @Override
        public Set<RestoreMechanism> getRestoreMechanisms() {
	        // Reports the file-copy mechanism even when files are restored through the extent-map
	        // graph.
	        return Collections.singleton(RestoreMechanism.HostOrStorageSideFileCopyRestore);
        }
	}
}
