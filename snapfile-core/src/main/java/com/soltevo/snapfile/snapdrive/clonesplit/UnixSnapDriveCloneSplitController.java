/*
 * Runs clone-split work on Unix hosts: it estimates space, starts an asynchronous split job, polls
 * the job's status, fetches its final result and stops it, all through the inherited
 * cloneSplitClient. It also finds clone types and destroys split resources through the legacy
 * command-line interface. Estimate and start send only the items whose own clone-type query
 * returns FLEX_CLONE. Status, final and stop work on the job id that start returns. Each client
 * call fills Holder out-parameters, which are then turned into output objects. A top-level
 * SDMessage with a nonzero SDError overrides the per-resource results.
 */
package com.soltevo.snapfile.snapdrive.clonesplit;

import static com.soltevo.snapdrive.common.ESDAPIErrors.SDAPI_CLONE_SPLIT_ALREADY_STOPPED;
import static com.soltevo.snapdrive.common.ESDAPIErrors.SDAPI_CLONE_SPLIT_STOP_FAILED;
import static com.soltevo.snapdrive.common.ESDAPIErrors.SDAPI_SUCCESS;
import static com.soltevo.snapfile.common.CloneType.FLEX_CLONE;
import static com.soltevo.snapfile.common.CloneType.LUN_CLONE;
import static com.soltevo.snapfile.common.CloneType.NOT_A_CLONE;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_AVAILABLE_SPACE;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_JOB_ID;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_OVERALL_RESULT;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_SPLIT_PERCENTAGE;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_STATUS;
import static com.soltevo.snapfile.logging.MsgKey.CLONESPLIT_STOP_STATUS;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_ESTIMATE_BEGIN;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_ESTIMATE_END;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_ESTIMATE_ERROR;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_BEGIN;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_END;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_ERROR;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_START_BEGIN;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_START_END;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_START_ERROR;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STATUS_BEGIN;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STATUS_END;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STATUS_ERROR;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STOP_BEGIN;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STOP_END;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_CLONE_SPLIT_STOP_ERROR;
import static com.soltevo.snapfile.logging.MsgKey.SNAPDRIVE_MESSAGE;
import static com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixCli.SDU_4_2;

import com.soltevo.common.flow.OperationState;
import com.soltevo.common.logging.NALogger;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Version;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitEstimateResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitJobResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStartResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStatusResult;
import com.soltevo.snapdrive.clonesplit.v_1.ArrayOfSplitStopResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitEstimateResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitMode;
import com.soltevo.snapdrive.clonesplit.v_1.SplitStartResult;
import com.soltevo.snapdrive.clonesplit.v_1.SplitStopResult;
import com.soltevo.snapdrive.common.v_1.ArrayOfSDStorageResource;
import com.soltevo.snapdrive.common.v_1.ResourceType;
import com.soltevo.snapdrive.common.v_1.SDMessage;
import com.soltevo.snapdrive.common.v_1.SDStorageResource;
import com.soltevo.snapfile.common.CloneType;
import com.soltevo.snapfile.common.CloneTypeParser;
import com.soltevo.snapfile.model.BaseDevice;
import com.soltevo.snapfile.model.HostMountedFileSystem;
import com.soltevo.snapfile.model.HostVolumeGroup;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.result.CloneSplitEstimateOutput;
import com.soltevo.snapfile.result.CloneSplitFinalOutput;
import com.soltevo.snapfile.result.CloneSplitStartOutput;
import com.soltevo.snapfile.result.CloneSplitStatusOutput;
import com.soltevo.snapfile.result.CloneSplitStopOutput;
import com.soltevo.snapfile.snapdrive.StorageResourceTranslator;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveResult;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveUnixCli;

import java.util.HashSet;
import java.util.Set;

import javax.xml.ws.Holder;

public class UnixSnapDriveCloneSplitController extends SnapDriveCloneSplitController {

	private static final NALogger logger = NALogger.getLogger();
	/**
	 * SDError value that means no error, checked against both the top-level message and each
	 * per-resource message.
	 */
	private static final int SUCCESS_CODE = 0;
	/**
	 * Verbose level passed to the estimate call.
	 */
	private static final int OFF = 0;
	/**
	 * Split percentage at or above which a job counts as complete: a status of 99 maps to RUNNING
	 * and 100 maps to COMPLETE.
	 */
	private static final int COMPLETE = 100;

	/**
	 * Nothing here sets the legacy interface, yet every clone-split operation first reads its
	 * version, so it must be set before any of them runs.
	 */
	UnixSnapDriveCloneSplitController() {
	}

	/**
	 * Wires the given command-line interface in as the legacy interface, which supplies the
	 * version check, the clone-type queries and the destroy calls.
	 */
	UnixSnapDriveCloneSplitController(SnapDriveUnixCli snapdriveCli) {
		setSnapDriveLegacyInterface(snapdriveCli);
	}

	/**
	 * Builds a request from the flex-clone items, asks the client for a split estimate and copies
	 * the consolidated and per-resource results into the output. The output counts as successful
	 * only when the top-level message is absent or zero and at least one per-resource result
	 * succeeded.
	 */
	@Override
	public CloneSplitEstimateOutput cloneSplitEstimate(Set<? extends SnapDriveOperable> sdOperableItems) {
		validateCloneSplitOperation();

		Holder<ArrayOfSplitEstimateResult> arrayOfSplitEstimateResult = new Holder<ArrayOfSplitEstimateResult>();
		Holder<SplitEstimateResult> consolidatedSplitEstimateResult = new Holder<SplitEstimateResult>();
		Holder<SDMessage> message = new Holder<SDMessage>();
		Holder<Boolean> canPerformCloneSplit = new Holder<Boolean>();
		String snapshotName = null;
		Boolean cloneSplitUsingSnapshot = false;
		long verbose = OFF;

		// Each item costs one clone-type query through the legacy interface, so five items mean
		// five queries. Items that are not FLEX_CLONE are dropped without notice, so the list can
		// go out empty.
		ArrayOfSDStorageResource fileSpecList = new ArrayOfSDStorageResource();
		for (SnapDriveOperable sdOperableItem : sdOperableItems) {
			SDStorageResource resource = StorageResourceTranslator
					.translateSnapDriveOperableToStorageResource(sdOperableItem);
			// Translation runs before this filter, so items that are then dropped are still
			// translated.
			if (CloneType.FLEX_CLONE.equals(findCloneTypeForSnapdriveOperable(sdOperableItem))) {
				fileSpecList.getSDStorageResource().add(resource);
			}
		}
		Set<String> fileSpecs = getFileSpecs(fileSpecList); // only used for
															// debugging
		logger.debug(SNAPDRIVE_CLONE_SPLIT_ESTIMATE_BEGIN, CollectionUtils.collectionToString(fileSpecs));
		// Passes no snapshot name, a false using-snapshot flag and verbose OFF. The client reports
		// back only through the four holders.
		cloneSplitClient.sdCloneSplitEstimate(fileSpecList, snapshotName, cloneSplitUsingSnapshot, verbose, message,
				arrayOfSplitEstimateResult, consolidatedSplitEstimateResult, canPerformCloneSplit);
		logger.debug(SNAPDRIVE_CLONE_SPLIT_ESTIMATE_END, CollectionUtils.collectionToString(fileSpecs));

		SplitEstimateResult consolidatedSplitEstimateResultValue = null;
		CloneSplitEstimateOutput cloneSplitEstimateOutput = new CloneSplitEstimateOutput();
		consolidatedSplitEstimateResultValue = consolidatedSplitEstimateResult.value;

		// Error starts as true and is cleared by any successful per-resource entry. With three
		// results of which one succeeds, the output is not an error; with zero results it stays an
		// error.
		cloneSplitEstimateOutput.setError(true);
		// A null top-level message counts as success and falls through to the per-resource checks.
		if (message.value != null && message.value.getSDError() != SUCCESS_CODE) {
			logger.debug(SNAPDRIVE_CLONE_SPLIT_ESTIMATE_ERROR, fileSpecs.toString());
			String msgID = message.value.getID();
			int errCode = message.value.getSDError();
			String category = message.value.getCategory();
			String msg = message.value.getMessage();
			String source = message.value.getSource();
			logger.error(SNAPDRIVE_MESSAGE, msgID, errCode, category, source, msg);
		} else {

			// Failed entries are logged at debug level only; they do not force the error flag back
			// on once another entry has cleared it.
			for (SplitEstimateResult result : arrayOfSplitEstimateResult.value.getSplitEstimateResult()) {
				if (result.getMessage().getSDError() != SUCCESS_CODE) {
					String msgID = result.getMessage().getID();
					int errCode = result.getMessage().getSDError();
					logger.debug(SNAPDRIVE_CLONE_SPLIT_ESTIMATE_ERROR, fileSpecs.toString());
					logger.debug(SNAPDRIVE_MESSAGE, msgID, errCode, result.getMessage().getCategory(),
							result.getMessage().getSource(), result.getMessage().getMessage());
				} else {
					cloneSplitEstimateOutput.setError(false);
				}

			}
			// Results and space figures are attached only when at least one resource succeeded;
			// otherwise the output carries just the error flag.
			if (!cloneSplitEstimateOutput.isError()) {

				cloneSplitEstimateOutput.setConsolidatedSplitEstimateResult(consolidatedSplitEstimateResultValue);
				cloneSplitEstimateOutput.setArrayOfSplitEstimateResult(arrayOfSplitEstimateResult.value);
				// A null holder value becomes false, not null.
				cloneSplitEstimateOutput.setCanPerformCloneSplit(Boolean.TRUE.equals(canPerformCloneSplit.value));

				logger.info(CLONESPLIT_AVAILABLE_SPACE, consolidatedSplitEstimateResult.value.getAvailableSpace());
				logger.internal("Estimated owned Space " + (consolidatedSplitEstimateResult.value.getOwnedSpace()));
				logger.internal("Estimated shared space " + (consolidatedSplitEstimateResult.value.getSharedSpace()));
				logger.internal("Estimated required space " + (consolidatedSplitEstimateResult.value.getRequiredSpace()));

			}

		}

		return cloneSplitEstimateOutput;

	}

	/**
	 * Sends the flex-clone items to the client as an asynchronous split and reports the job id
	 * that later status, final and stop calls need.
	 */
	@Override
	public CloneSplitStartOutput cloneSplitStart(Set<? extends SnapDriveOperable> sdOperableItems) {
		validateCloneSplitOperation();
		Holder<ArrayOfSplitStartResult> arrayOfSplitStartResult = new Holder<ArrayOfSplitStartResult>();
		Holder<String> jobID = new Holder<String>();
		// With ASYNC mode and foreground false, the call returns a job id rather than the finished
		// outcome; messages are suppressed.
		boolean foreground = false;
		boolean suppressMessage = true;

		// The same flex-clone-only filter as the estimate, with one clone-type query per item.
		ArrayOfSDStorageResource fileSpecList = new ArrayOfSDStorageResource();
		for (SnapDriveOperable sdOperableItem : sdOperableItems) {
			SDStorageResource resource = StorageResourceTranslator
					.translateSnapDriveOperableToStorageResource(sdOperableItem);
			if (CloneType.FLEX_CLONE.equals(findCloneTypeForSnapdriveOperable(sdOperableItem))) {
				fileSpecList.getSDStorageResource().add(resource);
			}
		}
		Set<String> fileSpecs = getFileSpecs(fileSpecList); // only used for
															// debugging
		logger.debug(SNAPDRIVE_CLONE_SPLIT_START_BEGIN, CollectionUtils.collectionToString(fileSpecs));
		cloneSplitClient.sdCloneSplitStart(fileSpecList, SplitMode.ASYNC, foreground, suppressMessage,
				arrayOfSplitStartResult, jobID);
		logger.debug(SNAPDRIVE_CLONE_SPLIT_START_END, CollectionUtils.collectionToString(fileSpecs));

		CloneSplitStartOutput cloneSplitStartOutput = new CloneSplitStartOutput();
		// Success is judged only by whether a job id came back; per-resource start results are
		// attached to the output only in that case.
		if (jobID.value != null) {

			cloneSplitStartOutput.setJobId(jobID.value);
			cloneSplitStartOutput.setSplitStarted(true);
			cloneSplitStartOutput.setError(false);

			cloneSplitStartOutput.setArrayOfSplitStartResult(arrayOfSplitStartResult.value);

			logger.info(CLONESPLIT_JOB_ID, jobID.value);

		} else {
			cloneSplitStartOutput.setJobId(null);
			cloneSplitStartOutput.setSplitStarted(false);
			cloneSplitStartOutput.setError(true);
			// With no job id, every per-resource message is logged as an error to show why the
			// start failed.
			for (SplitStartResult result : arrayOfSplitStartResult.value.getSplitStartResult()) {

				String msgID = result.getMessage().getID();
				int errCode = result.getMessage().getSDError();
				String category = result.getMessage().getCategory();
				logger.error(SNAPDRIVE_MESSAGE, msgID, errCode, category, result.getMessage().getSource(),
						result.getMessage().getMessage());
			}
			logger.debug(SNAPDRIVE_CLONE_SPLIT_START_ERROR, CollectionUtils.collectionToString(fileSpecs));

		}
		return cloneSplitStartOutput;

	}

	/**
	 * Polls a running split by job id alone, passing null for the resource list. It maps the
	 * returned percentage to a job state, so 42 gives RUNNING with status 42.
	 */
	@Override
	public CloneSplitStatusOutput cloneSplitStatus(String jobID) {
		validateCloneSplitOperation();
		Holder<ArrayOfSplitStatusResult> arrayOfSplitStatusResult = new Holder<ArrayOfSplitStatusResult>();
		Holder<SDMessage> sdMessage = new Holder<SDMessage>();
		Holder<Integer> status = new Holder<Integer>();
		logger.debug(SNAPDRIVE_CLONE_SPLIT_STATUS_BEGIN, jobID);
		cloneSplitClient.sdCloneSplitStatus(null, jobID, sdMessage, arrayOfSplitStatusResult, status);
		logger.debug(SNAPDRIVE_CLONE_SPLIT_STATUS_END, jobID);

		CloneSplitStatusOutput cloneSplitStatusOutput = new CloneSplitStatusOutput();
		// A top-level error marks the job FAILED and leaves the status percentage unset on the
		// output.
		if (sdMessage.value != null && sdMessage.value.getSDError() != SUCCESS_CODE) {
			cloneSplitStatusOutput.setError(true);
			cloneSplitStatusOutput.setJobStatus(OperationState.FAILED);

			String msgID = sdMessage.value.getID();
			int errCode = sdMessage.value.getSDError();
			String category = sdMessage.value.getCategory();
			String source = sdMessage.value.getSource();
			logger.error(SNAPDRIVE_MESSAGE, msgID, errCode, category, source, sdMessage.value.getMessage());
			logger.debug(SNAPDRIVE_CLONE_SPLIT_STATUS_ERROR, jobID);

		} else {
			cloneSplitStatusOutput.setStatus(status.value);
			cloneSplitStatusOutput.setError(false);
			// The status holder is unboxed here, so this branch depends on the client having
			// filled it whenever there is no top-level error.
			if (status.value < COMPLETE) {
				cloneSplitStatusOutput.setJobStatus(OperationState.RUNNING);
			} else {
				cloneSplitStatusOutput.setJobStatus(OperationState.COMPLETE);
			}
			cloneSplitStatusOutput.setArrayOfSplitStatusResult(arrayOfSplitStatusResult.value);

			logger.info(CLONESPLIT_STATUS, cloneSplitStatusOutput.getJobStatus());
			logger.info(CLONESPLIT_SPLIT_PERCENTAGE, status.value);

		}
		return cloneSplitStatusOutput;

	}

	/**
	 * Fetches the outcome of a split job by job id. The overall result and the per-job results
	 * pass through unchanged when there is no top-level error.
	 */
	@Override
	public CloneSplitFinalOutput cloneSplitFinal(String jobID) {
		validateCloneSplitOperation();
		Holder<ArrayOfSplitJobResult> arrayOfSplitJobResult = new Holder<ArrayOfSplitJobResult>();
		Holder<SDMessage> sdMessage = new Holder<SDMessage>();
		Holder<Boolean> overallResult = new Holder<Boolean>();

		logger.debug(SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_BEGIN, jobID);

		cloneSplitClient.sdCloneSplitResult(null, jobID, sdMessage, arrayOfSplitJobResult, overallResult);
		logger.debug(SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_END, jobID);

		CloneSplitFinalOutput cloneSplitFinalOutput = new CloneSplitFinalOutput();
		if (sdMessage.value != null && sdMessage.value.getSDError() != SUCCESS_CODE) {
			cloneSplitFinalOutput.setError(true);
			logger.debug(SNAPDRIVE_CLONE_SPLIT_JOB_RESULT_ERROR, jobID);

			String msgID = sdMessage.value.getID();
			int errCode = sdMessage.value.getSDError();
			String category = sdMessage.value.getCategory();
			String source = sdMessage.value.getSource();
			logger.error(SNAPDRIVE_MESSAGE, msgID, errCode, category, source, sdMessage.value.getMessage());
		} else {
			// The overall result is copied as returned, so it can be null if the client left the
			// holder empty.
			cloneSplitFinalOutput.setOverallResult(overallResult.value);
			cloneSplitFinalOutput.setError(false);
			cloneSplitFinalOutput.setArrayOfSplitJobResult(arrayOfSplitJobResult.value);

			logger.info(CLONESPLIT_OVERALL_RESULT, overallResult.value);
		}

		return cloneSplitFinalOutput;

	}

	/**
	 * Asks the client to stop a split job, retries once after a pause if the first attempt reports
	 * overall failure, then decides success from the overall status and the per-resource codes.
	 */
	@Override
	public CloneSplitStopOutput cloneSplitStop(String jobID) {
		validateCloneSplitOperation();

		Holder<ArrayOfSplitStopResult> arrayOfSplitStopResult = new Holder<ArrayOfSplitStopResult>();
		Holder<SDMessage> sdMessage = new Holder<SDMessage>();
		Holder<Boolean> overallStopStatus = new Holder<Boolean>();
		logger.debug(SNAPDRIVE_CLONE_SPLIT_STOP_BEGIN, jobID);
		cloneSplitClient.sdCloneSplitStop(null, jobID, sdMessage, arrayOfSplitStopResult, overallStopStatus);
		logger.debug(SNAPDRIVE_CLONE_SPLIT_STOP_END, jobID);
		// The retry result is not checked again; whatever the second call returns is what the rest
		// of the method evaluates.
		if (!overallStopStatus.value) {
			try {
				// Wait for 20 secs before retrying the stop
				long TWENTY_SECONDS = 20000;
				// An interrupt during the wait is swallowed and the retry still runs, because it
				// sits in the finally block.
				Thread.sleep(TWENTY_SECONDS);
			} catch (InterruptedException e) {
			} finally {
				// Fresh holders keep values from the first attempt from mixing with the retry's
				// outputs.
				arrayOfSplitStopResult = new Holder<ArrayOfSplitStopResult>();
				sdMessage = new Holder<SDMessage>();
				overallStopStatus = new Holder<Boolean>();

				logger.internal("Stopping split again");
				cloneSplitClient.sdCloneSplitStop(null, jobID, sdMessage, arrayOfSplitStopResult, overallStopStatus);
			}
		}
		CloneSplitStopOutput cloneSplitStopOutput = new CloneSplitStopOutput();
		// Per-resource results are attached before the error check, so they are present even on a
		// top-level error; that path leaves the error flag and stop status untouched.
		cloneSplitStopOutput.setArrayOfSplitStopResult(arrayOfSplitStopResult.value);
		if (sdMessage.value != null && sdMessage.value.getSDError() != SUCCESS_CODE) {
			logger.debug(SNAPDRIVE_CLONE_SPLIT_STOP_ERROR, jobID);

			String msgID = sdMessage.value.getID();
			int errCode = sdMessage.value.getSDError();
			String category = sdMessage.value.getCategory();
			String source = sdMessage.value.getSource();
			logger.error(SNAPDRIVE_MESSAGE, msgID, errCode, category, source, sdMessage.value.getMessage());

		} else {

			// Set when any resource reports SUCCESS or ALREADY_STOPPED, which lets a partial stop
			// count as success.
			boolean stoppedAnyOne = false;

			for (SplitStopResult result : arrayOfSplitStopResult.value.getSplitStopResult()) {

				// Entries with STOP_FAILED are logged at debug level; codes other than the three
				// checked here are ignored.
				if (result.getMessage().getSDError() == SDAPI_CLONE_SPLIT_STOP_FAILED.getCode()) {
					logger.debug(SNAPDRIVE_MESSAGE, result.getMessage().getID(), result.getMessage().getSDError(),
							result.getMessage().getCategory(), result.getMessage().getSource(),
							result.getMessage().getMessage());
				} else if (result.getMessage().getSDError() == SDAPI_CLONE_SPLIT_ALREADY_STOPPED.getCode()
						|| result.getMessage().getSDError() == SDAPI_SUCCESS.getCode()) {
					stoppedAnyOne = true;
				}
			}
			// Fails only when both the overall status is false and no resource stopped. If the
			// overall status is false but one entry says ALREADY_STOPPED, the output reports
			// stopped with no error.
			if (!overallStopStatus.value && !stoppedAnyOne) {
				cloneSplitStopOutput.setOverallStopStatus(false);
				cloneSplitStopOutput.setError(true);
			} else {
				cloneSplitStopOutput.setOverallStopStatus(true);
				cloneSplitStopOutput.setError(false);
			}
			// Logs the raw overall status from the client, which can differ from the stop status
			// set on the output.
			logger.info(CLONESPLIT_STOP_STATUS, overallStopStatus.value);

		}

		return cloneSplitStopOutput;
	}

	/**
	 * Wraps the single item in a one-element set of its concrete type and delegates to the
	 * matching set-based query, so each call makes one legacy query. Resource types other than
	 * file system, base device and disk group give NOT_A_CLONE. The casts rely on the reported
	 * resource type matching the item's class.
	 */
	public CloneType findCloneTypeForSnapdriveOperable(SnapDriveOperable snapdriveOperableObject) {
		if (StorageResourceTranslator.getResourceType(snapdriveOperableObject).equals(ResourceType.SD_FILE_SYSTEM)) {
			Set<HostMountedFileSystem> fileSpec = new HashSet<HostMountedFileSystem>();
			fileSpec.add((HostMountedFileSystem) snapdriveOperableObject);
			return findCloneTypeForFileSystems(fileSpec);
		} else if (StorageResourceTranslator.getResourceType(snapdriveOperableObject).equals(ResourceType.SD_BASE_DEVICE)) {
			Set<BaseDevice> baseDevice = new HashSet<BaseDevice>();
			baseDevice.add((BaseDevice) snapdriveOperableObject);
			return findCloneTypeForBaseDevices(baseDevice);

		} else if (StorageResourceTranslator.getResourceType(snapdriveOperableObject).equals(ResourceType.SD_DISK_GROUP)) {
			Set<HostVolumeGroup> volumeGroup = new HashSet<HostVolumeGroup>();
			volumeGroup.add((HostVolumeGroup) snapdriveOperableObject);
			return findCloneTypeForVolumeGroups(volumeGroup);
		}
		return CloneType.NOT_A_CLONE;
	}

	/**
	 * Runs the three per-kind queries over the whole set and merges them with LUN_CLONE taking
	 * priority. For example, file systems FLEX_CLONE and devices LUN_CLONE give LUN_CLONE. All
	 * NOT_A_CLONE gives NOT_A_CLONE, and any other mix gives FLEX_CLONE.
	 */
	@Override
	public CloneType findCloneType(Set<? extends SnapDriveOperable> sdOperableItems) {
		validateCloneSplitOperation();

		// check each resource kind by calling findCloneTypeForFileSystems,
		// findCloneTypeForBaseDevices and findCloneTypeForVolumeGroups
		CloneType cloneTypeFileSystem = findCloneTypeForFileSystems(sdOperableItems);
		CloneType cloneTypeBaseDevice = findCloneTypeForBaseDevices(sdOperableItems);
		CloneType cloneTypeVolumeGroup = findCloneTypeForVolumeGroups(sdOperableItems);

		// if none of the types is a clone then it's Not A Clone
		if (cloneTypeFileSystem.equals(NOT_A_CLONE) && cloneTypeBaseDevice.equals(NOT_A_CLONE)
				&& cloneTypeVolumeGroup.equals(NOT_A_CLONE)) {

			logger.debug(CLONESPLIT_STATUS, NOT_A_CLONE);
			return NOT_A_CLONE;
		} else if (cloneTypeFileSystem.equals(LUN_CLONE) || cloneTypeBaseDevice.equals(LUN_CLONE)
				|| cloneTypeVolumeGroup.equals(LUN_CLONE)) {
			logger.debug(CLONESPLIT_STATUS, LUN_CLONE);
			return LUN_CLONE;
		} else {
			logger.debug(CLONESPLIT_STATUS, FLEX_CLONE);
			return FLEX_CLONE;

		}

	}

	/**
	 * Keeps only the file-system items; an empty selection returns NOT_A_CLONE without calling the
	 * legacy interface.
	 */
	public CloneType findCloneTypeForFileSystems(Set<? extends SnapDriveOperable> fileSpecs) {
		Set<HostMountedFileSystem> fileSystemSet = getHostMountedFileSystem(fileSpecs);
		SnapDriveResult snapDriveResult = null;
		if (!CollectionUtils.isEmpty(fileSystemSet)) {
			snapDriveResult = getSnapDriveLegacyInterface().findCloneTypeForFileSystems(fileSystemSet);
			return getCloneType(snapDriveResult);
		}
		return NOT_A_CLONE;

	}

	/**
	 * Keeps only the base-device items; with none, it returns NOT_A_CLONE and makes no legacy
	 * call.
	 */
	public CloneType findCloneTypeForBaseDevices(Set<? extends SnapDriveOperable> deviceSpecs) {
		Set<BaseDevice> baseDeviceSet = getBaseDevice(deviceSpecs);
		SnapDriveResult snapDriveResult = null;
		if (!CollectionUtils.isEmpty(baseDeviceSet)) {
			snapDriveResult = getSnapDriveLegacyInterface().findCloneTypeForBaseDevices(baseDeviceSet);
			return getCloneType(snapDriveResult);
		}
		return NOT_A_CLONE;
	}

	/**
	 * Keeps only the disk-group items; with none, it returns NOT_A_CLONE and makes no legacy call.
	 */
	public CloneType findCloneTypeForVolumeGroups(Set<? extends SnapDriveOperable> volumeGroupSpecs) {
		Set<HostVolumeGroup> hostVolumeGroupSet = getHostVolumeGroup(volumeGroupSpecs);
		SnapDriveResult snapDriveResult = null;

		if (!CollectionUtils.isEmpty(hostVolumeGroupSet)) {
			snapDriveResult = getSnapDriveLegacyInterface().findCloneTypeForHostVolumeGroups(hostVolumeGroupSet);
			return getCloneType(snapDriveResult);
		}
		return NOT_A_CLONE;
	}

	/**
	 * Guard called first by each clone-split operation, by findCloneType and by the destroy
	 * methods; the per-kind clone-type helpers skip it. Versions below SDU_4_2 throw
	 * UnsupportedOperationException before any client call is made.
	 */
	public void validateCloneSplitOperation() {
		Version version = getSnapDriveLegacyInterface().getVersion();
		if (version.isGreaterThanOrEqualTo(SDU_4_2)) {
			return;
		}
		throw new UnsupportedOperationException("Clone Split Operation is not supported for Snapdrive versions below 4.2.0");
	}

	/**
	 * Collects resource names for log messages, so duplicate names collapse into one entry and an
	 * empty request gives an empty set.
	 */
	public Set<String> getFileSpecs(ArrayOfSDStorageResource fileSpecList) {
		Set<String> fileSpecs = new HashSet<>();
		for (SDStorageResource sdStorageDevice : fileSpecList.getSDStorageResource()) {

			fileSpecs.add(sdStorageDevice.getResourceName());
		}
		return fileSpecs;
	}

	/**
	 * A null command result means NOT_A_CLONE; otherwise CloneTypeParser reads the clone type from
	 * the command output.
	 */
	public CloneType getCloneType(SnapDriveResult snapDriveResult) {
		CloneType cloneType;
		if (snapDriveResult != null) {
			CloneTypeParser cloneTypeParser = new CloneTypeParser();
			cloneType = cloneTypeParser.parseStorageShowAllOutput(snapDriveResult);
		} else
			return NOT_A_CLONE;
		return cloneType;
	}

	/**
	 * Selects items whose resource type is a file system and casts them, so the cast is correct
	 * only when that type matches the class.
	 */
	public Set<HostMountedFileSystem> getHostMountedFileSystem(Set<? extends SnapDriveOperable> sdOperableItems) {

		Set<HostMountedFileSystem> hostMountedFileSystem = new HashSet<HostMountedFileSystem>();

		for (SnapDriveOperable sdOperableItem : sdOperableItems) {

			if (StorageResourceTranslator.getResourceType(sdOperableItem).equals(ResourceType.SD_FILE_SYSTEM)) {

				hostMountedFileSystem.add((HostMountedFileSystem) sdOperableItem);
			}
		}

		return hostMountedFileSystem;

	}

	/**
	 * Selects base-device items by resource type; the result is empty when the input has none.
	 */
	public Set<BaseDevice> getBaseDevice(Set<? extends SnapDriveOperable> sdOperableItems) {
		Set<BaseDevice> baseDevice = new HashSet<BaseDevice>();
		for (SnapDriveOperable sdOperableItem : sdOperableItems) {

			if (StorageResourceTranslator.getResourceType(sdOperableItem).equals(ResourceType.SD_BASE_DEVICE)) {
				baseDevice.add((BaseDevice) sdOperableItem);

			}

		}
		return baseDevice;

	}

	/**
	 * Selects disk-group items by resource type and casts them to HostVolumeGroup.
	 */
	public Set<HostVolumeGroup> getHostVolumeGroup(Set<? extends SnapDriveOperable> sdOperableItems) {
		Set<HostVolumeGroup> hostVolumeGroup = new HashSet<HostVolumeGroup>();

		for (SnapDriveOperable sdOperableItem : sdOperableItems) {

			if (StorageResourceTranslator.getResourceType(sdOperableItem).equals(ResourceType.SD_DISK_GROUP)) {
				hostVolumeGroup.add((HostVolumeGroup) sdOperableItem);
			}
		}

		return hostVolumeGroup;

	}

	/**
	 * Destroy calls check the version and then hand the whole set to the legacy interface in one
	 * call, with no result returned here.
	 */
	@Override
	public void cloneSplitDestroyBaseDevices(Set<BaseDevice> baseDevices) {
		validateCloneSplitOperation();
		getSnapDriveLegacyInterface().cloneSplitDestroyBaseDevice(baseDevices);
	}

	/**
	 * Checks the version, then passes all the file systems to the legacy interface in one destroy
	 * call.
	 */
	@Override
	public void cloneSplitDestroyFileSystems(Set<HostMountedFileSystem> fileSystems) {
		validateCloneSplitOperation();
		getSnapDriveLegacyInterface().cloneSplitDestroyFileSystem(fileSystems);
	}

	/**
	 * Checks the version, then passes all the volume groups to the legacy interface in one destroy
	 * call.
	 */
	@Override
	public void cloneSplitDestroyHostVolumeGroups(Set<HostVolumeGroup> volumeGroups) {
		validateCloneSplitOperation();
		getSnapDriveLegacyInterface().cloneSplitDestroyHostVolume(volumeGroups);
	}

}
