/*
 * Copies file-backed data from alternate locations onto their destination components. The
 * accumulated location map is turned into a map from source file to destination file and copied in
 * parallel through the operating-system helper. Afterwards each destination that carries a
 * security descriptor has it applied.
 */
package com.soltevo.snapfile.restore.altlocation;

import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.Transformer;
import com.soltevo.snapfile.common.OperatingSystemUtils;
import com.soltevo.snapfile.model.FileStorageComponent;
import com.soltevo.snapfile.restore.TerminalRestoreStepConstructorKey;

import java.io.File;
import java.util.Map;

class FileAltLocationCopyRestoreStep<D extends FileStorageComponent> extends AltLocationCopyRestoreStep<File, D> {

    private final OperatingSystemUtils operatingSystemUtils;

    public FileAltLocationCopyRestoreStep(
            TerminalRestoreStepConstructorKey<D> terminalRestoreStepConstructorKey,
            AltLocation alternateLocation,
            D dest,
            OperatingSystemUtils operatingSystemUtils
    ) {
        super(terminalRestoreStepConstructorKey, alternateLocation, dest);
        this.operatingSystemUtils = operatingSystemUtils;
    }

    @Override
    protected void copy(Map<AltLocation, D> copiesToMake) {

        // Keys become the absolute alternate path and values the component's own file, so the copy
        // runs from the alternate location onto the destination.
        Map<File,File> sourceToDestinationFileMap = CollectionUtils.transform(
                copiesToMake,
                new Transformer<AltLocation, File>() {
                    public File transform(AltLocation altLocation) {
                        return new File(altLocation.getAbsoluteAlternateLocation());
                    }
                },
                new Transformer<D, File>() {
                    public File transform(D d) {
                        return d.getFile();
                    }
                }
        );

        operatingSystemUtils.copyFilesInParallel(sourceToDestinationFileMap);

        // Security is applied only after the parallel copy has returned, and only to destinations
        // with a descriptor; the others keep what the copy left.
        for (D dest : copiesToMake.values()) {
            if (dest.getFileSecurityDescriptor() != null) {
                operatingSystemUtils.getOperatingSystem().changeFileSecurity(dest.getFile(), dest.getFileSecurityDescriptor());
            }
        }

    }
}
