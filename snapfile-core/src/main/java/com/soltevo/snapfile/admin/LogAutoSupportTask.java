/*
 * Sends one AutoSupport log entry through the SnapDrive admin controller as a step in a task flow.
 * The flow fills the inputs through the @TaskInput setters, then calls execute, then reads the
 * @TaskOutput getter, which returns null until execute has finished. execute copies the inputs
 * into an AutosupportMessage and replaces missing values with fixed defaults. It then picks the
 * first SnapDriveOperable found diskward from the given storage component and stores the string
 * the controller returns as the storage system name.
 */
package com.soltevo.snapfile.admin;

import com.soltevo.common.flow.Task;
import com.soltevo.common.flow.TaskInput;
import com.soltevo.common.flow.TaskOutput;
import com.soltevo.common.util.Utils;
import com.soltevo.snapdrive.common.v_1.AutosupportMessage;
import com.soltevo.snapfile.api.AutoSupportLogLevel;
import com.soltevo.snapfile.model.ModelUtils;
import com.soltevo.snapfile.model.SnapDriveOperable;
import com.soltevo.snapfile.model.StorageComponent;
import com.soltevo.snapfile.snapdrive.admin.SnapDriveAdminController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring hand out a fresh instance per lookup, so the input and output
 * fields of one run are not shared with another.
 */
@Scope(value = "prototype")
@Component
public class LogAutoSupportTask implements Task {
	@Autowired
	private SnapDriveAdminController snapDriveAdminController;

	private StorageComponent storageComponent;
	private String applicationName, applicationVersion, eventCategory, eventDescription;
	private Integer eventId;
	private AutoSupportLogLevel logLevel;
	private Boolean generateAsupMessage;
	private String storageSystemName;

	@Override
	public void execute() throws Exception {
		//Null asupMessage parameters are replaced with defaults
		AutosupportMessage asupMessage = new AutosupportMessage();
		asupMessage.setEventSource(Utils.nullSafeString(applicationName));
		asupMessage.setAppVersion(Utils.nullSafeString(applicationVersion));
		asupMessage.setCategory(Utils.nullSafeString(eventCategory));
		asupMessage.setEventDesc(Utils.nullSafeString(eventDescription));
		// A missing event id is sent as 0, a missing log level as the numeric code 7, and a
		// missing flag as false, so the message is then not marked as generated.
		asupMessage.setEventID(eventId == null ? 0 : eventId);
		asupMessage.setLogLevel(logLevel == null ? 7L : logLevel.getNumericCode());
		asupMessage.setMessageGenerated(generateAsupMessage == null ? false : generateAsupMessage);

		// The controller receives this SnapDriveOperable, looked up from the input component,
		// rather than the input component itself.
		SnapDriveOperable snapDriveOperable = ModelUtils.firstDiskwardStorageComponentOfType(SnapDriveOperable.class, storageComponent);

		storageSystemName = snapDriveAdminController.logAutoSupport(asupMessage, snapDriveOperable);
	}

	@TaskInput
	public void setStorageComponent(StorageComponent storageComponent) {
		this.storageComponent = storageComponent;
	}

	@TaskInput
	public void setApplicationVersion(String applicationVersion) {
		this.applicationVersion = applicationVersion;
	}

	@TaskInput
	public void setEventCategory(String eventCategory) {
		this.eventCategory = eventCategory;
	}

	@TaskInput
	public void setEventDescription(String eventDescription) {
		this.eventDescription = eventDescription;
	}

	@TaskInput
	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	@TaskInput
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	@TaskInput
	public void setLogLevel(AutoSupportLogLevel logLevel) {
		this.logLevel = logLevel;
	}

	@TaskInput
	public void setGenerateAsupMessage(Boolean generateAsupMessage) {
		this.generateAsupMessage = generateAsupMessage;
	}

	@TaskOutput
	public String getStorageSystemName() {
		return storageSystemName;
	}
}
