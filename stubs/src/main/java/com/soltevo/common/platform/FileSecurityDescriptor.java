/*
 * Replacement of the maker's platform library, written from the project's callers.
 */
package com.soltevo.common.platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The owner and the permission bits of a file. A plain value, stored in serialized model objects (the permissions
 * are kept in a list, in declaration order, rather than in an EnumSet, so that serializers need no access to JDK
 * internals).
 */
public class FileSecurityDescriptor implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The POSIX permission bits (same names and order as {@link java.nio.file.attribute.PosixFilePermission}).
     */
    public enum AccessControl {
        OWNER_READ, OWNER_WRITE, OWNER_EXECUTE,
        GROUP_READ, GROUP_WRITE, GROUP_EXECUTE,
        OTHERS_READ, OTHERS_WRITE, OTHERS_EXECUTE
    }

    private FileOwner fileOwner;
    private List<AccessControl> accessControls;

    public FileSecurityDescriptor(FileOwner fileOwner, Collection<AccessControl> accessControls) {
        this.fileOwner = fileOwner;
        this.accessControls = new ArrayList<AccessControl>(
                accessControls.isEmpty() ? EnumSet.noneOf(AccessControl.class) : EnumSet.copyOf(accessControls));
    }

    public FileOwner getFileOwner() {
        return fileOwner;
    }

    public Set<AccessControl> getAccessControls() {
        Set<AccessControl> set = EnumSet.noneOf(AccessControl.class);
        if (accessControls != null) {
            set.addAll(accessControls);
        }
        return Collections.unmodifiableSet(set);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileSecurityDescriptor)) {
            return false;
        }
        FileSecurityDescriptor other = (FileSecurityDescriptor) obj;
        return Objects.equals(fileOwner, other.fileOwner) && getAccessControls().equals(other.getAccessControls());
    }

    @Override
    public int hashCode() {
        return Objects.hash(fileOwner, getAccessControls());
    }

    /**
     * @return for example {@code oracle:dba rw-r-----}
     */
    @Override
    public String toString() {
        Set<AccessControl> set = getAccessControls();
        StringBuilder sb = new StringBuilder();
        for (AccessControl ac : AccessControl.values()) {
            sb.append(set.contains(ac) ? "rwx".charAt(ac.ordinal() % 3) : '-');
        }
        return fileOwner + " " + sb;
    }
}
