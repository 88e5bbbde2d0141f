/*
 * Static helpers that split a filer path of the form /vol/volume/rest on '/'.
 */
package com.soltevo.snapfile.common;

import org.springframework.util.Assert;

public class SnapFileUtils {

    private SnapFileUtils() {}

    /**
     * For '/vol/vol1/dir/f' the split gives ['', 'vol', 'vol1', 'dir', 'f'], so the volume is
     * 'vol1' and extractWAFLFilePath returns '/dir/f'. A path without a leading slash fails the
     * assertion.
     */
    public static String extractVolumeName(String filerPath) {
        String[] dirTree = filerPath.split("/");
        Assert.isTrue(dirTree[1].equals("vol"), "Expected 'vol', was '" + dirTree[1] + "'");
        return dirTree[2];
    }

    public static String extractWAFLFilePath(String filerPath) {
        String[] dirTree = filerPath.split("/");
        StringBuffer wAFLFilePath = new StringBuffer("/");
        for (int j = 3; j < dirTree.length; j++ ) {
            wAFLFilePath.append(dirTree[j]);
            if (j != dirTree.length - 1) {
                wAFLFilePath.append("/");
            }
        }
        return wAFLFilePath.toString();
    }
}
