/*
 * Unchecked exception raised for a SnapDrive message that reports an error, exposing every field
 * of that message through a SnapDriveError. The constructor localizes a summary from the message
 * ID, error code and description, and keeps all fields plus the call's return value. Each getter
 * reads from that SnapDriveError, which is also what getClientAccessibleError hands out.
 */
package com.soltevo.snapfile.snapdrive;

import com.soltevo.common.flow.ClientAccessibleErrorProvider;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapfile.api.SnapDriveError;
import com.soltevo.snapfile.logging.MsgKey;

public class SnapDriveMessageException extends SnapDriveException
  implements ClientAccessibleErrorProvider<SnapDriveError> {

    SnapDriveError snapDriveError;

    public SnapDriveMessageException(final Integer id,
                                     final int errorCode,
                                     final String category,
                                     final String source,
                                     final String description,
                                     final Object returnValue) {
        super(MessageBundle.localizeMessage(MsgKey.SNAPDRIVE_MESSAGE_EXCEPTION, id, errorCode, description));

        // The return value is kept so callers can still inspect whatever the failed call produced.
        snapDriveError = new SnapDriveError(id,
                                            errorCode,
                                            category,
                                            source,
                                            description,
                                            returnValue);
    }

    @Override
    public SnapDriveError getClientAccessibleError() {
        return snapDriveError;
    }

    public String getCategory() {
        return snapDriveError.getCategory();
    }

    public String getDescription() {
        return snapDriveError.getDescription();
    }

    public int getErrorCode() {
        return snapDriveError.getErrorCode();
    }

    public ESDAPIErrors getError() {
        return snapDriveError.getError();
    }

    public Integer getId() {
        return snapDriveError.getId();
    }

    public String getSource() {
        return snapDriveError.getSource();
    }

    /**
     * Null when the failing call returned nothing.
     */
    public Object getReturnValue() {
        return snapDriveError.getReturnValue();
    }
}
