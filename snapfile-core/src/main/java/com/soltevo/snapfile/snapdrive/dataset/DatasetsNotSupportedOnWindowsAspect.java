/*
 * Spring aspect that, before any public method of the dataset management or dataset snapshot
 * controller runs, checks the host operating system and throws a localized SnapDriveException on
 * non-Unix hosts. The two pointcuts are combined in one before-advice, so the check runs ahead of
 * every matched call.
 */
package com.soltevo.snapfile.snapdrive.dataset;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.platform.OperatingSystem;
import com.soltevo.snapfile.logging.MsgKey;
import com.soltevo.snapfile.snapdrive.SnapDriveException;

import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * DatasetsNotSupportedOnWindowsAspect ensures all SnapDrive dataset management and dataset snapshot controller entry points only run on Unix.
 *
 */
@Component
@Aspect
class DatasetsNotSupportedOnWindowsAspect {
    @Autowired
    private OperatingSystem operatingSystem;
    
    /**
     * Matches every public method of this controller, including its plain setter.
     */
    @Pointcut("execution(public * com.soltevo.snapfile.snapdrive.dataset.management.SnapDriveDatasetManagementController.*(..))")
    private void inSnapDriveDatasetManagementController() {}
    
    @Pointcut("execution(public * com.soltevo.snapfile.snapdrive.dataset.snapshot.SnapDriveDatasetSnapshotController.*(..))")
    private void inSnapDriveDatasetSnapshotController() {}
    
    /**
     * Ensure the current operating system supports the underlying snapdrive dataset commands.
     */
    @Before("inSnapDriveDatasetManagementController() || inSnapDriveDatasetSnapshotController()")
    public void assertIsUnix() {
        // Queried on each advised call rather than cached.
        if (!operatingSystem.isUnix()) {
            // Throwing from before-advice aborts the call, so the controller method never runs.
            throw new SnapDriveException(MessageBundle.localizeMessage(MsgKey.DATASET_NOT_SUPPORTED_ON_WINDOWS));
        }
    }
}
