/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): the SDMessages its daemon answers with,
 * and the error codes it uses.
 */
package standin.snapdrive;

import com.soltevo.snapdrive.common.ESDAPIErrors;
import com.soltevo.snapdrive.common.v_1.SDMessage;

/**
 * Builds the daemon's {@link SDMessage}s: the id is the code as a decimal string, {@code sdError} the code (0 is
 * success), the category says what kind of failure it is and the source names the operation.
 * <p>
 * Codes: those of {@link ESDAPIErrors} (0 success, 1 nothing done, 100 no host entity, 200 clone split already
 * stopped, 201 clone split stop failed); a {@link SnapDriveError} code {@code NNNN-MMM} becomes
 * {@code NNNN * 1000 + MMM} (e.g. {@code 0001-616}, snapshot not found, is 1616); and the daemon's own codes below.
 */
final class DaemonMessages {

    /** A malformed request (same as the command's usage error 0001-010). */
    static final int BAD_REQUEST = 1010;
    /** A job id the daemon does not know. */
    static final int JOB_NOT_FOUND = 2001;
    /** A volume-based restore whose checks failed (the job result lists them). */
    static final int RESTORE_CHECKS_FAILED = 2002;
    /** A storage resource that is not a clone (clone split). */
    static final int NOT_A_CLONE = 2003;
    /** A clone that a running split job splits already. */
    static final int SPLIT_IN_PROGRESS = 2004;
    /** A storage system without the free space a split needs. */
    static final int NOT_ENOUGH_SPACE = 2005;
    /** A split that failed. */
    static final int SPLIT_FAILED = 2006;
    /** A storage system the stand-in does not know. */
    static final int UNKNOWN_STORAGE_SYSTEM = 2007;
    /** A request the stand-in cannot carry out. */
    static final int NOT_SUPPORTED = 2008;

    static final String INFO = "SDAPI_INFO";
    static final String REQUEST = "SDAPI_REQUEST_ERROR";
    static final String STORAGE = "SDAPI_STORAGE_ERROR";
    static final String HOST = "SDAPI_HOST_ERROR";
    static final String JOB = "SDAPI_JOB_ERROR";
    static final String INTERNAL = "SDAPI_INTERNAL_ERROR";

    private DaemonMessages() {
    }

    static SDMessage success(String source, String text) {
        return message(ESDAPIErrors.SDAPI_SUCCESS.getCode(), INFO, source, text);
    }

    static SDMessage noOperation(String source, String text) {
        return message(ESDAPIErrors.SDAPI_NO_OPERATION.getCode(), INFO, source, text);
    }

    static SDMessage error(int code, String category, String source, String text) {
        return message(code, category, source, text);
    }

    /**
     * @return the message of a failed stand-in operation
     */
    static SDMessage error(SnapDriveError error, String source) {
        String category;
        switch (error.getCode()) {
            case SnapDriveError.USAGE:
                category = REQUEST;
                break;
            case SnapDriveError.HOST_FAILURE:
                category = HOST;
                break;
            case SnapDriveError.INTERNAL:
                category = INTERNAL;
                break;
            default:
                category = STORAGE;
                break;
        }
        return message(code(error), category, source, error.getMessage());
    }

    /**
     * @return the message of an unexpected failure
     */
    static SDMessage internal(RuntimeException e, String source) {
        if (e instanceof SnapDriveError) {
            return error((SnapDriveError) e, source);
        }
        return message(code(SnapDriveError.INTERNAL), INTERNAL, source, "internal error: " + e);
    }

    /**
     * @return the numeric code of a {@link SnapDriveError}: {@code NNNN-MMM} gives {@code NNNN * 1000 + MMM}
     */
    static int code(SnapDriveError error) {
        return code(error.getCode());
    }

    private static int code(String code) {
        int dash = code.indexOf('-');
        try {
            return Integer.parseInt(code.substring(0, dash)) * 1000 + Integer.parseInt(code.substring(dash + 1));
        } catch (RuntimeException e) {
            return code(SnapDriveError.INTERNAL);
        }
    }

    static boolean isSuccess(SDMessage message) {
        return message.getSDError() == ESDAPIErrors.SDAPI_SUCCESS.getCode();
    }

    private static SDMessage message(int code, String category, String source, String text) {
        SDMessage message = new SDMessage();
        message.setID(Integer.toString(code));
        message.setSDError(code);
        message.setCategory(category);
        message.setSource(source);
        message.setMessage(text);
        return message;
    }
}
