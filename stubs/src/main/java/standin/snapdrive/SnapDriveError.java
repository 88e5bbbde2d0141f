/*
 * Stand-in for SnapDrive for UNIX (a host program the project commands): a failed operation, reported the way
 * SnapDrive reports errors (an NNNN-NNN code at the start of a stderr line, and a non-zero exit status).
 */
package standin.snapdrive;

/**
 * A failed stand-in operation. {@link #getCode()} is the SnapDrive error code (e.g. {@code 0001-616}),
 * {@link #getExitStatus()} the exit status of the command.
 */
public class SnapDriveError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** A file system, host volume or volume group that SnapDrive does not manage. */
    public static final String NOT_MANAGED = "0001-640";
    /** A LUN that does not exist. */
    public static final String LUN_NOT_FOUND = "0001-373";
    /** A snapshot that does not exist. */
    public static final String SNAPSHOT_NOT_FOUND = "0001-616";
    /** A file spec (file system, file, LUN) that the snapshot does not hold. */
    public static final String NOT_IN_SNAPSHOT = "0001-608";
    /** A malformed command line (the stand-in's own code). */
    public static final String USAGE = "0001-010";
    /** An object that already exists or a destination in use (the stand-in's own code). */
    public static final String EXISTS = "0001-020";
    /** A snapshot that clones still depend on (the stand-in's own code). */
    public static final String BUSY = "0001-030";
    /** A host operation (mount, umount, copy) that failed (the stand-in's own code). */
    public static final String HOST_FAILURE = "0001-040";
    /** Any other failure (the stand-in's own code). */
    public static final String INTERNAL = "0001-050";

    /** Exit status of a command that failed in general. */
    public static final int EXIT_FAILURE = 1;
    /** Exit status of a malformed command line. */
    public static final int EXIT_USAGE = 3;
    /** Exit status when a named object does not exist. */
    public static final int EXIT_NOT_FOUND = 6;
    /** Exit status when an object exists already or is in use. */
    public static final int EXIT_EXISTS = 9;

    private final String code;
    private final int exitStatus;

    public SnapDriveError(String code, int exitStatus, String message) {
        super(message);
        this.code = code;
        this.exitStatus = exitStatus;
    }

    public SnapDriveError(String code, int exitStatus, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
        this.exitStatus = exitStatus;
    }

    static SnapDriveError usage(String message) {
        return new SnapDriveError(USAGE, EXIT_USAGE, message);
    }

    static SnapDriveError notFound(String code, String message) {
        return new SnapDriveError(code, EXIT_NOT_FOUND, message);
    }

    static SnapDriveError exists(String message) {
        return new SnapDriveError(EXISTS, EXIT_EXISTS, message);
    }

    public String getCode() {
        return code;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    /**
     * @return the stderr line of this error, code first
     */
    public String toErrorLine() {
        return code + " Command error: " + getMessage();
    }
}
