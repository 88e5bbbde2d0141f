package com.soltevo.snapfile.model;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a WAFL Snapshot.
 */
public class Snapshot {

    private String name;
    private Volume volume;

    public Snapshot(String name, Volume volume) {
        this.name = name;
        this.volume = volume;
    }

    public Volume getVolume() {
        return volume;
    }

    /**
     * Absolute path for this snapshot.
     *
     * @return absolute path for this snapshot
     */
    public String getAbsolutePath() {
        // For a volume path "storage:/vol/vol0" and name "nightly", this gives
        // "storage:/vol/vol0:nightly".
        return volume.getAbsolutePath() + ":" + name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        // Volume equality ignores clone state, so two snapshots on the same volume with different
        // clone states are equal.
        return new HashCodeBuilder().append(name).append(volume).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Snapshot)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        Snapshot other = (Snapshot) obj;
        return new EqualsBuilder().append(name, other.name).append(volume, other.volume).
                isEquals();
    }

    /**
     * Checks to see if this snapshot is equivalent to otherSnapshot.
     *
     * @param other the otherSnapshot to compare against
     * @return true if this snapshot is equivalent to otherSnapshot, false otherwise
     */
    public boolean isEquivalentTo(Snapshot other) {
        // Unlike equals, the storage system names are compared with Utils.hostEquals. A null other
        // throws NullPointerException.
        return name.equals(other.name) && volume.isEquivalentTo(other.volume);
    }
}
