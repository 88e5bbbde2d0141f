package com.soltevo.snapfile.api.restore;

import com.soltevo.snapfile.api.SnapFileError;

public class RestoreError extends SnapFileError {

    /**
     * Stays null until setRestorePlan is called; getRestorePlan returns it as is.
     */
    private RestorePlan restorePlan;

    public RestoreError() {
    }

    public void setRestorePlan(RestorePlan restorePlan) {
        this.restorePlan = restorePlan;
    }

    /**
     * Returns the {@link RestorePlan} for this error, or null if none has been
     * set.
     */
    public RestorePlan getRestorePlan() {
        return restorePlan;
    }

}
