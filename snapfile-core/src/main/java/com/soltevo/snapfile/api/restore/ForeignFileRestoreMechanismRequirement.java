/*
 * Restore requirement recording files on a file system that are listed as foreign. It also records
 * which restore mechanism imposes it and whether it may be overridden. Unlike requirements with a
 * set mechanism, both values are stored per instance. The file names are marshalled inside a
 * foreignFiles wrapper, and equals and hashCode cover all four fields.
 */
package com.soltevo.snapfile.api.restore;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.api.StorageComponentInfo;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlAccessorType(XmlAccessType.FIELD)
public class ForeignFileRestoreMechanismRequirement extends RestoreMechanismRequirement {
    public static final String TYPE = "ForeignFile";

    private boolean overridable;
    private RestoreMechanism requiredBy;
    private StorageComponentInfo fileSystem;
    /**
     * nillable on the wrapper lets a null set be written as a nil foreignFiles element instead of
     * being left out.
     */
    @XmlElementWrapper(name = "foreignFiles", nillable = true)
    @XmlElement(name = "foreignFile")
    private Set<String> foreignFiles;

    public ForeignFileRestoreMechanismRequirement() {
        // for JAXB
    }

    public ForeignFileRestoreMechanismRequirement(final boolean overridable, final RestoreMechanism requiredBy,
            final StorageComponentInfo fileSystem, final Set<String> foreignFiles) {
        super();
        this.overridable = overridable;
        this.requiredBy = requiredBy;
        // The constructor copies the given set, so later changes to the caller's set do not alter
        // this requirement. A null set throws an exception here.
        this.foreignFiles = new HashSet<String>(foreignFiles);
        this.fileSystem = fileSystem;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        // Only the file system identifier goes into the message; the file names themselves are
        // left out of the description.
        return MessageBundle.localizeMessage(MsgKey.RESTORE_REQUIREMENT_FOREIGN_FILE,
                new Object[] { fileSystem.getAbsoluteIdentifier() });
    }

    @Override
    public RestoreMechanism getRequiredBy() {
        return requiredBy;
    }

    public void setRequiredBy(RestoreMechanism requiredBy) {
        this.requiredBy = requiredBy;
    }

    @Override
    public boolean isOverridable() {
        return overridable;
    }

    public void setOverridable(boolean overridable) {
        this.overridable = overridable;
    }

    public Set<String> getForeignFiles() {
        // Returns a read-only view over the stored set, so callers cannot change it through this
        // getter.
        return Collections.unmodifiableSet(foreignFiles);
    }

    public void setForeignFiles(Set<String> foreignFiles) {
        // Unlike the constructor, this setter keeps the caller's set itself without copying it, so
        // the caller's later changes show through getForeignFiles.
        this.foreignFiles = foreignFiles;
    }

    public StorageComponentInfo getFileSystem() {
        return fileSystem;
    }

    public void setFileSystem(StorageComponentInfo fileSystem) {
        this.fileSystem = fileSystem;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always hash alike.
        return new HashCodeBuilder().append(this.overridable).append(this.requiredBy).append(this.fileSystem)
                .append(this.foreignFiles).toHashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ForeignFileRestoreMechanismRequirement) {
            if (this == obj) {
                return true;
            }
            final ForeignFileRestoreMechanismRequirement rhs = (ForeignFileRestoreMechanismRequirement) obj;
            // Both the overridable flag and the imposing mechanism take part, so two requirements
            // on the same files differ if either value differs.
            return new EqualsBuilder().append(this.overridable, rhs.overridable)
                    .append(this.requiredBy, rhs.requiredBy).append(this.fileSystem, rhs.fileSystem)
                    .append(this.foreignFiles, rhs.foreignFiles).isEquals();
        } else {
            return false;
        }
    }
}
