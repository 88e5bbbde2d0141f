package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.StorageComponentType;
import com.soltevo.snapfile.common.SnapFileUtils;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a WAFL file.
 */
public class WAFLFile implements StorageComponent {

    private String path;
    private Volume volume;

    /**
     * Constructs a WAFLFile.
     *
     * @param absolutePath absolute path of the WAFL file we're representing
     */
    WAFLFile(String absolutePath) {
        // The part before the first colon is the system, and the part after it is the filer side
        // path. For example, "storage:/vol/vol0/dir/file" gives system "storage". A path with no
        // colon throws ArrayIndexOutOfBoundsException, and text after a second colon is dropped.
        // Clone state starts as UNKNOWN.
        this(new Volume(new StorageSystem(absolutePath.split(":")[0]), SnapFileUtils.extractVolumeName(absolutePath.split(":")[1]), CloneState.UNKNOWN), SnapFileUtils.extractWAFLFilePath(absolutePath.split(":")[1]));
    }

    /**
     * Constructs a WAFLFile.
     *
     * @param storageSystem Storage system the WAFL file is on
     * @param absoluteFilerSidePath filer side path to the WAFL file
     */
    WAFLFile(StorageSystem storageSystem, String absoluteFilerSidePath) {
        // The filer side path is expected to start with the volume path, for example
        // "/vol/vol0/dir/file".
        this(new Volume(storageSystem, SnapFileUtils.extractVolumeName(absoluteFilerSidePath), CloneState.UNKNOWN), SnapFileUtils.extractWAFLFilePath(absoluteFilerSidePath));
    }

    public WAFLFile(Volume volume, String path) {
        this.volume = volume;
        this.path = path;
    }

    /**
     * Returns the path of this WAFL file.  Path is relative to the volume.
     *
     * @return the path of this WAFL file
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the path of this WAFL file, but the leading slash has been removed.
     *
     * @return the path of this WAFL file, without a leading slash
     */
    public String getPathWithoutLeadingSlash() {
        // The first character is dropped whether or not it is a slash, so "/dir/file" gives
        // "dir/file". An empty path throws StringIndexOutOfBoundsException.
        return path.substring(1, path.length());
    }

    /**
     * Returns the path of this WAFL file with slashes replaced with underscores.
     *
     * @return the normalized path of this WAFL file
     */
    public String getNormalizedPath() {
        // We want to get rid of the leading slash and then replace the rest
        // with underscores.
        return getPathWithoutLeadingSlash().replace("/", "_");
    }

    /**
     * Returns the filer side absolute path of this WAFL file.
     *
     * @return the filer side absolute path of this WAFL file
     */
    public String getAbsoluteFilerSidePath() {
        // Plain concatenation, so path must begin with "/". For example, "/vol/vol0" + "/dir/file"
        // gives "/vol/vol0/dir/file".
        return volume.getAbsoluteFilerSidePath() + path;
    }

    /**
     * Returns the absolute path of this WAFL file.
     *
     * @return the absolute path of this WAFL file
     */
    public String getAbsolutePath() {
        // For example, this gives "storage:/vol/vol0/dir/file".
        return volume.getAbsolutePath() + path;
    }

    /**
     * @return volume this represented file is in
     */
    public Volume getVolume() {
        return volume;
    }

    /**
     * @return Storage system this represented file is in
     */
    public StorageSystem getStorageSystem() {
        return volume.getStorageSystem();
    }

    @Override
    public void accept(Visitor visitor) {
        // The volume, and through it the storage system, is walked only when visitWAFLFile returns
        // true.
        if (visitor.visitWAFLFile(this)) {
            volume.accept(visitor);
        }
    }

    @Override
    public String getRelativeIdentifier() {
        return path;
    }

    @Override
    public String getAbsoluteIdentifier() {
        return getAbsolutePath();
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(volume);
    }

    @Override
    public StorageComponentType getType() {
        return StorageComponentType.WAFL_DIRECTORY;
    }

    @Override
    public int hashCode() {
        // Equality uses path and volume, and volume equality ignores clone state.
        return new HashCodeBuilder().append(path).append(volume).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof WAFLFile)) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        WAFLFile other = (WAFLFile) obj;
        return new EqualsBuilder().append(path, other.path).
                append(volume, other.volume).isEquals();
    }

    @Override
    public String toString() {
        return getAbsolutePath();
    }

    /**
     * Checks to see if this wafl file is equivalent to otherWAFLFile.
     *
     * @param other the otherWAFLFile to compare against
     * @return true if this wafl file is equivalent to otherWAFLFile, false otherwise
     */
    public boolean isEquivalentTo(WAFLFile other) {
        // The path must match exactly, while the volume is compared with its host-aware
        // isEquivalentTo. A null other throws NullPointerException.
        return path.equals(other.path) && volume.isEquivalentTo(other.volume);
    }
}
