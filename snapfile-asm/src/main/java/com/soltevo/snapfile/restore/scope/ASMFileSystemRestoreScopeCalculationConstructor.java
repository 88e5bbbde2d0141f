/*
 * Builds the restore scope calculation for an ASM file system. Its inner calculation's constructor
 * asks the local ASM instance for three things about the file system's disk group: its files, its
 * ADVM volumes and its voting files. It seeds a scope for every real file from that answer.
 * recalculateScope records each contained file's scope and derives the file system's scope by
 * checks applied in a fixed order. getUnsatisfiedRestoreMechanismRequirements turns the non-FULL
 * case into foreign-file requirements, using the scopes and query results gathered earlier.
 */
package com.soltevo.snapfile.restore.scope;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.oracle.asm.ASMDiskGroupInfo;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileInfo;
import com.soltevo.oracle.asm.ASMVolumeInfo;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.snapfile.api.restore.ForeignFileRestoreMechanismRequirement;
import com.soltevo.snapfile.api.restore.RestoreMechanism;
import com.soltevo.snapfile.api.restore.RestoreMechanismRequirement;
import com.soltevo.snapfile.common.StorageComponentInfoBuilder;
import com.soltevo.snapfile.logging.asm.MsgKey;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.SnapPoint;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.restore.RestoreStepParameters;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ASMFileSystemRestoreScopeCalculationConstructor implements RestoreScopeCalculationConstructor<ASMFileSystem> {

	@Autowired
	private LocalASMInstance localASMInstance;

	@Override
	public boolean canConstruct(StorageComponent storageComponent, RestoreStepParameters restoreStepParameters) {
		return storageComponent instanceof ASMFileSystem;
	}

	@Override
	public Priority getPriority() {
		return Priority.MEDIUM;
	}

	@Override
	public RestoreScopeCalculation constructRestoreScopeCalculation(ASMFileSystem storageComponent, RestoreStepParameters restoreStepParameters) {

		return new ASMFileSystemRestoreScopeCalculation(storageComponent, restoreStepParameters);
	}

	/**
	 * The class is inner rather than static so its constructor can use the enclosing bean's
	 * injected localASMInstance.
	 */
	private class ASMFileSystemRestoreScopeCalculation extends AbstractRestoreScopeCalculation {

		private ASMFileSystem asmFileSystem;
		/**
		 * Holds every non-alias, non-directory file of the disk group, keyed by unique key. Files
		 * that are never reported to recalculateScope keep their seeded scope, so they still count
		 * in the merge and in the foreign-file lists.
		 */
		private Map<String, RestoreScope> containedFileScopes;
		/**
		 * Filled alongside containedFileScopes with the same keys; getContainedFilesWithScope uses
		 * it to turn a key into an absolute path.
		 */
		private Map<String, ASMFile> asmFileMap;
		private RestoreStepParameters restoreStepParameters;
		/**
		 * Collects the distinct snap points seen across recalculateScope calls; a second distinct
		 * one forces PARTIAL.
		 */
		private final Set<SnapPoint> snapPoints;
		/**
		 * A non-empty result here forces PARTIAL and adds a non-overridable requirement.
		 */
		private List<ASMVolumeInfo> asmVolumeList;
		private List<ASMDiskGroupInfo> asmVotingDiskList;

		public ASMFileSystemRestoreScopeCalculation(ASMFileSystem asmFileSystem, RestoreStepParameters restoreStepParameters) {

			this.asmFileSystem = asmFileSystem;
			this.restoreStepParameters = restoreStepParameters;
			containedFileScopes = new HashMap<String, RestoreScope>();
			asmFileMap = new HashMap<String, ASMFile>();
			snapPoints = new HashSet<SnapPoint>();

			// after retrieving list of files in the disk group, set initial scope (default is EMPTY), ASM parameterfile and ASM ocrfile
			// are explitly NON_REVERTIBLE
			List<ASMFileInfo> asmFilesInDiskGroup = localASMInstance.queryFilesByDiskGroup(this.asmFileSystem.getASMDiskGroup().getName());

			// Aliases and directories are skipped, so only real files get a seeded scope and a
			// path.
			for (ASMFileInfo asmFileInDiskGroup : asmFilesInDiskGroup) {
				// filter out alias and directory
				if (!asmFileInDiskGroup.isAlias() && !asmFileInDiskGroup.isDirectory()) {
					// A parameter file or OCR file seeded as NON_REVERTIBLE makes the
					// NON_REVERTIBLE early return in recalculateScope fire on every call. This
					// happens even if no file is ever reported for this disk group.
					if (asmFileInDiskGroup.getType() == OracleFileType.ASMPARAMETERFILE || asmFileInDiskGroup.getType() == OracleFileType.OCRFILE)
						containedFileScopes.put(asmFileInDiskGroup.getUniqueKey(), RestoreScope.NON_REVERTIBLE);
					else
						containedFileScopes.put(asmFileInDiskGroup.getUniqueKey(), RestoreScope.EMPTY);
					asmFileMap.put(asmFileInDiskGroup.getUniqueKey(), asmFileInDiskGroup.getASMFile());
				}
			}

			// check if the ADVM volumes have been created under the FS/DG
			asmVolumeList = localASMInstance.queryDiskGroupADVMVolumes(this.asmFileSystem.getASMDiskGroup().getName());

			// Get if the voting disk is created using ASM DiskGroup
			asmVotingDiskList = localASMInstance.queryDiskGroupVotingFile((this.asmFileSystem.getASMDiskGroup().getName()));
		}

		@Override
		protected RestoreScope recalculateScope(StorageComponent containedComponent, RestoreScope containedComponentScope, SnapPoint snapPoint, List<StorageComponent> storageComponentTrail,
				Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations, RestoreStepParameters restoreStepParameters) {
			// If any other component already on the trail is NON_REVERTIBLE, this file is recorded
			// as NON_REVERTIBLE, whatever scope was passed in.
			if (trailContainsNonRevertibleScope(storageComponentTrail, restoreScopeCalculations))
				containedComponentScope = RestoreScope.NON_REVERTIBLE;
			// Assumes every contained component is an ASMFileSystemFile; any other type throws
			// ClassCastException.
			ASMFileSystemFile asmFileSystemFile = (ASMFileSystemFile) containedComponent;
			// Replaces the seeded scope for this key, and a later call for the same file replaces
			// this one.
			containedFileScopes.put(asmFileSystemFile.getUniqueKey(), containedComponentScope);

			// combine all the contained files' scope into current asm file system scope 
			RestoreScope scope = RestoreScope.merge(containedFileScopes.values());

			// if one of the contained file is NON_REVERTIBLE, the combined scope has to be NON_REVERTIBLE
			if (containedFileScopes.containsValue(RestoreScope.NON_REVERTIBLE)) {
				// The checks run in priority order, and NON_REVERTIBLE wins over the voting-file,
				// volume, snap point and override cases below.
				return scope;
			}

			// ASM Voting disk present, then its partial scope
			if (!asmVotingDiskList.isEmpty()) {
				return RestoreScope.PARTIAL;
			}

			// if the ADVM volume has been created under the FS/DG, then partial scope is needed
			if (!asmVolumeList.isEmpty()) {
				return RestoreScope.PARTIAL;
			}

			// if one snap point has already been seen, which indicates that multiple snap points require involvement
			// in the restore, then this ASMFileSystem must be at least PARTIAL scope
			if (snapPoint != null) {
				// Example: a first call with snap point A leaves the size at 1 and falls through.
				// A later call with B makes it 2 and returns PARTIAL from then on. A null snap
				// point skips this check.
				snapPoints.add(snapPoint);
				if (snapPoints.size() != 1)
					return RestoreScope.PARTIAL;
			}

			// if foreign file restore enabled, then the scope will be FULL
			if (this.restoreStepParameters.getRestoreOverrides().getOverride("ForeignFile").overridesLunRestore()) {
				// Reached only when there is no NON_REVERTIBLE file, voting file, ADVM volume or
				// second snap point. The override then gives FULL even if some contained files are
				// EMPTY or PARTIAL.
				return RestoreScope.FULL;
			}

			// otherwise the merged scope of the contained files
			return scope;
		}

		private boolean trailContainsNonRevertibleScope(List<StorageComponent> storageComponentTrail, Map<StorageComponent, RestoreScopeCalculation> restoreScopeCalculations) {
			for (StorageComponent storageComponent : storageComponentTrail) {
				// The file system itself is excluded so its own earlier scope does not feed back
				// into its files. Every other trail component needs an entry in
				// restoreScopeCalculations.
				if ((!storageComponent.equals(asmFileSystem)) && RestoreScope.NON_REVERTIBLE.equals(restoreScopeCalculations.get(storageComponent).getScope())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public Set<RestoreMechanismRequirement> getUnsatisfiedRestoreMechanismRequirements() {
			// A FULL scope needs only the superclass's requirements; the foreign-file lists below
			// apply to narrower scopes.
			if (RestoreScope.FULL.equals(getScope())) {
				return super.getUnsatisfiedRestoreMechanismRequirements();
			} else {
				Set<RestoreMechanismRequirement> unsatisfiedRequirements = new HashSet<RestoreMechanismRequirement>();
				// multiple snap points would require restoring multiple LUNs
				if (snapPoints.size() != 1)
					;// not yet implemented
				// One builder serves every requirement added below, and each requirement describes
				// the same ASM file system.
				StorageComponentInfoBuilder storageComponentInfoBuilder = new StorageComponentInfoBuilder();
				// voting disks and ADVM volumes are reported as non-overridable requirements
				if (!asmVotingDiskList.isEmpty()) {
					final Set<String> votingDiskNames = CollectionUtils.transform(asmVotingDiskList, new HashSet<String>(), new Transformer<ASMDiskGroupInfo, String>() {

						@Override
						public String transform(ASMDiskGroupInfo asmDiskGroupInfo) {
							return MessageBundle.localizeMessage(MsgKey.RESTORE_ASM_VOTINGDISKPRESENT, new Object[] { asmDiskGroupInfo.getName() });
						}
					});
					// The false flag matches the non-overridable foreign-file case further down.
					// Each voting file is reported by a localized message naming its disk group
					// rather than by a path.
					unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(false, RestoreMechanism.FileSystemRestore,
							storageComponentInfoBuilder.buildStorageComponentInfo(asmFileSystem), votingDiskNames));
				}
				if (!asmVolumeList.isEmpty()) {
					final Set<String> asmVolumeNames = CollectionUtils.transform(asmVolumeList, new HashSet<String>(), new Transformer<ASMVolumeInfo, String>() {

						@Override
						public String transform(ASMVolumeInfo asmVolumeInfo) {
							return MessageBundle.localizeMessage(MsgKey.RESTORE_ASM_ADVMVOLPRESENT, new Object[] { asmVolumeInfo.getName(), asmVolumeInfo.getMountPath() });
						}
					});
					// Each volume is reported by a localized message with its name and mount path.
					unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(false, RestoreMechanism.FileSystemRestore,
							storageComponentInfoBuilder.buildStorageComponentInfo(asmFileSystem), asmVolumeNames));
				}
				// EMPTY or PARTIAL files go to the overridable list and NON_REVERTIBLE files to
				// the non-overridable one. A file recorded as FULL appears in neither list.
				Set<String> overridableForeignFiles = getOverridableForeignFiles();
				if (!overridableForeignFiles.isEmpty()) {
					unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(true, RestoreMechanism.FileSystemRestore,
							storageComponentInfoBuilder.buildStorageComponentInfo(asmFileSystem), overridableForeignFiles));
				}
				Set<String> nonOverridableForeignFiles = getNonOverridableForeignFiles();
				if (!nonOverridableForeignFiles.isEmpty()) {
					unsatisfiedRequirements.add(new ForeignFileRestoreMechanismRequirement(false, RestoreMechanism.FileSystemRestore,
							storageComponentInfoBuilder.buildStorageComponentInfo(asmFileSystem), nonOverridableForeignFiles));
				}
				return unsatisfiedRequirements;
			}
		}

		private Set<String> getOverridableForeignFiles() {
			return getContainedFilesWithScope(RestoreScope.EMPTY, RestoreScope.PARTIAL);
		}

		private Set<String> getNonOverridableForeignFiles() {
			return getContainedFilesWithScope(RestoreScope.NON_REVERTIBLE);
		}

		/**
		 * Returns the absolute paths of files whose current scope is any of the given scopes. A
		 * set is used, so equal paths appear once, and no match gives an empty set.
		 */
		private Set<String> getContainedFilesWithScope(RestoreScope... restoreScopes) {
			Set<String> foreignFiles = new HashSet<String>();
			for (Map.Entry<String, RestoreScope> entry : containedFileScopes.entrySet()) {
				RestoreScope containedFileScope = entry.getValue();
				String key = entry.getKey();
				if (ArrayUtils.contains(restoreScopes, containedFileScope)) {
					foreignFiles.add(asmFileMap.get(key).getAbsolutePath());
				}
			}
			return foreignFiles;
		}
	}
}
