package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/** A distinct root for a WAFLFile instance's tree, which can be nfsMounted and browsed. */
public class NFSExport implements FileSystemStore {
	private WAFLFile waflFile;
	private String exportPath;
	
	/**
	 * The export path and the actual path inside the volume can differ; only the actual path goes
	 * into the WAFLFile.
	 */
	public NFSExport(String exportPath, String actualPath, Volume volume) {
		this(exportPath, new WAFLFile(volume, actualPath));
	}
	
	public NFSExport(String exportPath, WAFLFile waflFile) {
		this.exportPath = exportPath;
		this.waflFile = waflFile;
	}
	
    /**
     * The exported WAFLFile is visited only when visitNFSExport returns true.
     */
    public void accept(Visitor visitor) {
        if (visitor.visitNFSExport(this)) {
            waflFile.accept(visitor);
        }
    }

    public String getRelativeIdentifier() {
        return exportPath;
    }

    /**
     * The storage system's string form, a colon, then the export path, e.g. "sys1" and "/home"
     * give "sys1:/home".
     */
    public String getAbsoluteIdentifier() {
        return waflFile.getStorageSystem() + ":" + getRelativeIdentifier();
    }
    
    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }

    /**
     * @return a singleton set containing the exported tree root
     */
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(waflFile);
    }

    /* (non-Javadoc)
     * @see com.soltevo.snapfile.model.StorageComponent#getType()
     */
    public StorageComponentType getType() {
        return StorageComponentType.NFS_EXPORT;
    }

    /** The root (disk-most) WAFLFile exported by an nfs mount. */
    public WAFLFile getExportedWAFLDirectory() {
        return waflFile;
    }

    /** The relative path of the export root with respect to the storage system. */
    public String getExportPath() {
        return exportPath;
    }

    /**
     * hashCode and equals use the same two fields, exportPath and waflFile.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(waflFile).append(exportPath).toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof NFSExport) {
            if (this == obj) {
                return true;
            }
            NFSExport other = (NFSExport) obj;
            return new EqualsBuilder().append(exportPath, other.exportPath).append(waflFile, other.waflFile).isEquals();
        }
        return false;
    }

}
