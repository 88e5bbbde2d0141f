package com.soltevo.snapfile.restore.scope;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.logging.NALogger;
import com.soltevo.snapfile.api.restore.ForeignFileRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.model.FileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostMountedFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.stereotype.Component;

/**
 * A constructor for {@link RestoreScopeCalculation}s that handle 
 * {@link FileSystem}s.
 * 
 */
@Component
class HostMountedFileSystemRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<HostMountedFileSystem> {

	private final static NALogger logger = NALogger.getLogger();
		
	/**
	 * Names of directories that will contain files with lots of duplication across multiple 
	 * file systems. As a result, these directories should be ignored when searching for 
	 * foreign files on a file system during file system restore scope calculation. 
	 */
	private final static Collection<String> IGNORED_DIRECTORY_NAMES = Collections.unmodifiableCollection(Arrays.asList(new String[] {
		".snapshot", 
		"lost+found",
		"RECYCLER",
		"$RECYCLE.BIN",
		"System Volume Information"
	}));
	
	/**
	 * Any HostMountedFileSystem qualifies; the parameters are not consulted.
	 */
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
		return storageComponent instanceof HostMountedFileSystem;
	}

	public Priority getPriority() {
		return Priority.LOW;
	}

	public RestoreScopeCalculation constructRestoreScopeCalculation(HostMountedFileSystem fileSystem, RestoreStepParameters restoreStepParameters) {
		return new HostMountedFileSystemRestoreScopeCalculation(fileSystem, restoreStepParameters);
	}

	/**
	 * Rolls up the restore scope of a file system from the scopes of its contained files.
	 * <p>
	 * Files found under the mount point that are not otherwise known are treated as foreign files 
	 * with {@link RestoreScope#EMPTY} scope. Files from more than one snap point make the scope partial.
	 *  
	 */
	private static class HostMountedFileSystemRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

		private final HostMountedFileSystem fileSystem;
		private final Map<File,RestoreScope> containedFileScopes;
		private final RestoreStepParameters restoreStepParameters;
		/**
		 * Breadth-first queue seeded with the mount point. It persists across calls, so a crawl
		 * that stopped early resumes where it left off, and each directory is listed at most once
		 * per calculation.
		 */
		private final Queue<File> directoriesToExplore;
		/**
		 * Snap points seen across all calls for this file system.
		 */
		private final Set<SnapPoint> snapPoints;
		
		public HostMountedFileSystemRestoreScopeCalculation(HostMountedFileSystem fileSystem, RestoreStepParameters restoreStepParameters) {
			this.fileSystem = fileSystem;
			this.restoreStepParameters = restoreStepParameters;
			// Keyed by canonical file, so two paths to the same file share one entry.
			containedFileScopes = new HashMap<File, RestoreScope>();
			directoriesToExplore = new LinkedList<File>();
			directoriesToExplore.add(fileSystem.getMountpoint());
			snapPoints = new HashSet<SnapPoint>();
		}

		/**
		 * Called once per contained component. Scopes and crawl state accumulate across calls, so
		 * the result reflects every component seen so far plus the files crawled so far.
		 */
		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent,
				RestoreScope containedComponentScope, SnapPoint snapPoint,
				List<StorageComponent> storageComponentTrail,
				Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations,
				RestoreStepParameters restoreStepParameters) {
			try {
				// if trail contains NON_REVERTIBLE element, then force contained scope to be NON_REVERTIBLE
				if (trailContainsNonRevertibleScope(storageComponentTrail, restoreScopeCalculations)) {
					containedComponentScope = RestoreScope.NON_REVERTIBLE;
				}
				// remember scope of each contained file
				HostMountedFileSystemFile hostMountedFileSystemFile = (HostMountedFileSystemFile)containedComponent;
				File containedFile = hostMountedFileSystemFile.getFile();
				putContainedFileScope(containedFile, containedComponentScope);

				// calculate scope of file system based on scope of its files
				RestoreScope scope = RestoreScope.merge(containedFileScopes.values());

				// if contains a non-revertible component, we're done
				if (containedFileScopes.containsValue(RestoreScope.NON_REVERTIBLE)) {
					return scope;
				}
				
				// if contained component is associated with a snap point, remember that snap point
				if (snapPoint != null) {
					snapPoints.add(snapPoint);
					
					// more than one snap point within the file system makes it partially revertible
					if (snapPoints.size() != 1) {
						return RestoreScope.PARTIAL;
					}
				}
				
				// if foreign files are overridden, the file system can be fully restored
				if (this.restoreStepParameters.getRestoreOverrides().getOverride("ForeignFile").overridesLunRestore()) {
					return RestoreScope.FULL;
				}
				
				// crawl directories within file system looking for unknown (i.e., foreign) files,
				// skipping ignored directories and symlinks, until scope is no longer FULL
				while (scope == RestoreScope.FULL && !directoriesToExplore.isEmpty()) {
					File directory = directoriesToExplore.remove();
					if (IGNORED_DIRECTORY_NAMES.contains(directory.getName())) {
						logger.internal("FileSystemRestoreScopeCalculation - ignoring directory %s", directory.getAbsolutePath());
						continue;
					}
					
					if (isSymlink(directory)) {
						logger.internal("FileSystemRestoreScopeCalculation - ignoring symbolic link directory %s", directory.getAbsolutePath());
						continue;
					}
					logger.internal("FileSystemRestoreScopeCalculation - recursing to directory %s", directory.getAbsolutePath());
					
					File[] directoryListing = directory.listFiles();
					// listFiles returns null both for a missing directory and for one that cannot
					// be read; only the second is an error.
					if (directory.exists() && directoryListing == null) {
						throw new IllegalStateException(MessageBundle.localizeMessage(MsgKey.RESTORE_UNABLE_TO_LIST_DIRECTORY_CONTENTS, directory.getAbsolutePath()));
					}
					// a directory that does not exist has nothing to explore
					if (directoryListing == null) {
						continue;
					}
					
					for (File child : directoryListing) {
						if (child.isFile()) {
							// Only unknown files are marked EMPTY. A known scope is never
							// overwritten here, but a later call for that file replaces the EMPTY
							// entry with its real scope.
							if (getContainedFileScope(child) == null) {
								putContainedFileScope(child, RestoreScope.EMPTY);
							}
						}
						else if (child.isDirectory()) {
							directoriesToExplore.add(child);
						}
						else {
							logger.internal("FileSystemRestoreScopeCalculation - skipping non-file and non-directory: %s", child.getAbsolutePath());
						}
					}
					scope = RestoreScope.merge(containedFileScopes.values());
				}
				return scope;
			} catch (IOException e) {
				// Canonicalising paths can throw IOException, which is rethrown unchecked.
				throw new RuntimeException(e);
			}
		}
		
		
		
		/**
		 * The file system's own entry in the trail is skipped, so its own scope cannot force its
		 * files to NON_REVERTIBLE.
		 */
		private boolean trailContainsNonRevertibleScope(List<StorageComponent> storageComponentTrail, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
			for (StorageComponent storageComponent : storageComponentTrail) {
				if (!storageComponent.equals(fileSystem)) {
					if (RestoreScope.NON_REVERTIBLE.equals(restoreScopeCalculations.get(storageComponent).getScope())) {
						return true;
					}
				}
			}
			return false;
		}

		private void putContainedFileScope(File containedFile, RestoreScope containedComponentScope) throws IOException {
			containedFileScopes.put(containedFile.getCanonicalFile(), containedComponentScope);
		}
		
		private RestoreScope getContainedFileScope(File containedFile) throws IOException {
			return containedFileScopes.get(containedFile.getCanonicalFile());
		}
		
		/**
		 * Also true when an ancestor of the path is a link or the path contains . or .. segments,
		 * because canonicalisation resolves those as well.
		 */
		private boolean isSymlink(File file) throws IOException {
			return !file.getAbsoluteFile().equals(file.getCanonicalFile());
		}
		
		@Override
		public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements() {
			// if file system is revertible per se, then no unsatisfied requirements
			if (RestoreScope.FULL.equals(getScope())) {
				return super.getUnsatisfiedRestoreMechanismRequirements();
			}
			
			Set<RestoreMechanismRequirement> unsatisfiedRequirements = new HashSet<RestoreMechanismRequirement>();
			if (snapPoints.size() != 1) {
			}
			
			StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder();
			
			// if there are foreign files that would raise flags, request an override
			Set<String> overridableForeignFiles = getOverridableForeignFiles();
			// EMPTY and PARTIAL files can be overridden; NON_REVERTIBLE files are reported
			// separately as not overridable.
			if (!overridableForeignFiles.isEmpty()) {
				unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(true, RestoreMechanism.FileSystemRestore, storageComponentInfoBuilder.buildStorageComponentInfo(fileSystem), overridableForeignFiles));
			}
			
			// same goes for files that can't even be overridden
			Set<String> nonOverridableForeignFiles = getNonOverridableForeignFiles();
			if (!nonOverridableForeignFiles.isEmpty()) {
				unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(false, RestoreMechanism.FileSystemRestore, storageComponentInfoBuilder.buildStorageComponentInfo(fileSystem), nonOverridableForeignFiles));
			}
			
			return unsatisfiedRequirements;
		}

		/**
		 * Returns the files that would raise flags due to being foreign files, but can be overridden.
		 * @return the absolute paths of the files with empty or partial scope
		 */
		private Set<String> getOverridableForeignFiles() {
			return getContainedFilesWithScope(RestoreScope.EMPTY, RestoreScope.PARTIAL);
		}

		/**
		 * Returns the files that would raise flags and cannot be overridden.
		 * @return the absolute paths of the files with non-revertible scope
		 */
		private Set<String> getNonOverridableForeignFiles() {
			return getContainedFilesWithScope(RestoreScope.NON_REVERTIBLE);
		}

		/**
		 * Returns contained files that have one of the given scopes.
		 * @param restoreScopes the scopes to match
		 * @return the absolute paths of the matching files
		 */
		private Set<String> getContainedFilesWithScope(RestoreScope... restoreScopes) {
			Set<String> foreignFiles = new HashSet<String>();
			for (Map.Entry<File, RestoreScope> containedFileScope : containedFileScopes.entrySet()) {
				if (ArrayUtils.contains(restoreScopes, containedFileScope.getValue())) {
					foreignFiles.add(containedFileScope.getKey().getAbsolutePath());
				}
			}
			return foreignFiles;
		}
	}
}
