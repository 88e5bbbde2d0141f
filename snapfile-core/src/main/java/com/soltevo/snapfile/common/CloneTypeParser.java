/*
 * Classifies the raw stdout of a SnapDriveResult as a LUN clone, a flex clone or no clone. Header
 * lines come first, up to a line starting with a dash. Table rows follow until a blank line. Empty
 * output gives NOT_A_CLONE.
 */
package com.soltevo.snapfile.common;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.util.StringUtils;
import com.soltevo.snapfile.snapdrive.legacy.unix.SnapDriveResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloneTypeParser {

    /**
     * Group 3 is the token just before a whitespace-separated token containing a colon; for the
     * row 'lun1 x ready lun-clone filer:/vol/v1' group 3 is 'lun-clone', group 4 'filer' and group
     * 5 '/vol/v1'.
     */
    private static final Pattern TABLE_ROW =
            Pattern.compile("(\\S+)\\s+\\S+\\s+(\\S+)\\s.*?(\\S+)\\s+(\\S+):(\\S+).*");

    private static final String LUN_CLONE = "lun-clone";
    private static final String FLEX_CLONE = "flex-clone";

    public CloneType parseStorageShowAllOutput(SnapDriveResult snapDriveResult) {

        ShellResult shellResult = snapDriveResult.getRawShellResult();
        boolean flexClone = false;

        if (shellResult.getStdOut().size() > 0) {
            boolean inTable = false;
            for (String line : shellResult.getStdOut()) {

                // Before the dashed separator, only an 'NFS device:' line matters, and it marks
                // the result as a flex clone.
                if (!inTable) {
                    if (line.startsWith("-")) {
                        inTable = true;
                        continue;
                    } else {
                        if (line.startsWith("NFS device:")) {
                            flexClone = true;
                        }
                        continue;
                    }
                }

                // A blank line ends the table, and any lines after it are ignored.
                if (StringUtils.isBlank(line)) {
                    break;
                }

                Matcher matcher = TABLE_ROW.matcher(line);

                // A row that does not fit the pattern counts as a flex clone. A lun-clone row
                // returns at once, so LUN_CLONE wins even if earlier lines set the flex flag.
                if (!matcher.matches()) {
                    flexClone = true;
                }
                else if (LUN_CLONE.equalsIgnoreCase(matcher.group(3))) {
                    return CloneType.LUN_CLONE;
                } else if (FLEX_CLONE.equalsIgnoreCase(matcher.group(3))) {
                    flexClone = true;
                }
            }
        }

        if (flexClone) {
            return CloneType.FLEX_CLONE;
        }

        return CloneType.NOT_A_CLONE;
    }
}
