/*
 * Names one snapshot on one volume. Its identity is the absolute path "volume identifier:snapshot
 * name", and equals, hashCode and compareTo all use that path. This keeps the three consistent, so
 * instances behave the same in hash sets and sorted sets.
 */
package com.soltevo.snapfile.api;

import java.io.Serializable;

/**
 * This is for use within the API layer.  This class implements no functionality, and is only
 * used for communicating snapshot information with the client.
 */
public class SnapshotInfo implements Comparable<SnapshotInfo>,Serializable
{
    private String name;
    private StorageComponentInfo volume;

    public SnapshotInfo() {
    }

    public SnapshotInfo(String name, StorageComponentInfo volume)
    {
        this.name = name;
        this.volume = volume;
    }

    public String getName() { return name; }

    public StorageComponentInfo getVolume() {
        return volume;
    }

    /**
     * Volume must be set, or this throws NullPointerException; for example, volume identifier
     * "vol1" and name "s1" give "vol1:s1", and a null name becomes the text "null".
     */
    public String getAbsolutePath() { return volume.getAbsoluteIdentifier() + ":" + name; }

    public void setName(String name) {
        this.name = name;
    }

    public void setVolume(StorageComponentInfo volume) {
        this.volume = volume;
    }
    
    public boolean equals(Object object) {
        if (!(object instanceof SnapshotInfo))
        {
            return false;
        }
        SnapshotInfo rhs = (SnapshotInfo) object;
        return getAbsolutePath().equals(rhs.getAbsolutePath());
    }
    
    public int hashCode() {
        return getAbsolutePath().hashCode();
    }

	/**
	 * Sorts by plain string order of the absolute path, so snapshots on the same volume sort
	 * together by name.
	 */
	public int compareTo(SnapshotInfo other) {
		return getAbsolutePath().compareTo(other.getAbsolutePath());
	}
}
