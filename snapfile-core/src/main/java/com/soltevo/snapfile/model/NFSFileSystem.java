/*
 * A host-mounted filesystem reached over NFS, with exactly one diskward component: its NFS export.
 * It reports that it needs no crash-consistent snapshot, supports single-file snap restore and is
 * NFS. Its relative identifier is defined as its absolute identifier, which comes from the parent
 * class. Equality combines the parent's comparison with the export.
 */
package com.soltevo.snapfile.model;

import java.io.File;
import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class NFSFileSystem extends HostMountedFileSystem {
	private NFSExport nfsExport;
	
	public NFSFileSystem(File mountpoint, NFSExport nfsExport) {
		super(mountpoint);
		this.nfsExport = nfsExport;
	}

	public NFSExport getFileSystemStore() {
		return nfsExport;
	}

    public Set<? extends StorageComponent> getDiskwardComponents() {
        // A new singleton on each call; it cannot be modified, and the export is the only route
        // further diskward.
        return Collections.singleton(nfsExport);
    }

	/**
	 * @return the relative identifier, coincidentally the same as the absolute
	 *         identifier, because the identifier is completely qualified.
	 */
	public String getRelativeIdentifier() {
        return getAbsoluteIdentifier();
    }
	
    @Override
    public int hashCode() {
        // The hash and `equals` both include the export, so two filesystems on the same mountpoint
        // but backed by different exports differ.
        return new HashCodeBuilder().append(nfsExport).appendSuper(super.hashCode()).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NFSFileSystem) {
            if (this == obj) {
                return true;
            }
            NFSFileSystem other = (NFSFileSystem) obj;
            // The parent's comparison runs first; if it already finds a difference, the export
            // comparison cannot make the result equal.
            return new EqualsBuilder().appendSuper(super.equals(other)).append(nfsExport, other.nfsExport).isEquals();
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.FileSystem#requiresCrashConsistentSnapshot()
     */
    public boolean requiresCrashConsistentSnapshot() {
        return false;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.FileSystem#supportsSingleFileSnapRestore()
     */
    @Override
    public boolean supportsSingleFileSnapRestore() {
        return true;
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.FileSystem#isNFS()
     */
    @Override
    public boolean isNFS() {
        return true;
    }


}
