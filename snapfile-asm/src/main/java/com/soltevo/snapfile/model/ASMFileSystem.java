/*
 * Presents an ASM disk group as a file system that always calls for a crash-consistent snapshot.
 * It wraps exactly one disk group and takes its identity from it: equality, hashing and both
 * identifiers come from that group. A visitor first sees the file system and descends into the
 * group's disks only if visitFileSystem returns true.
 */
package com.soltevo.snapfile.model;

import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.snapfile.api.ASMStorageComponentType;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMFileSystem implements FileSystem {

    private ASMDiskGroup asmDiskGroup;
    
    public ASMFileSystem(ASMDiskGroup asmDiskGroup) {
        this.asmDiskGroup = asmDiskGroup;
    }

    public ASMDiskGroup getASMDiskGroup() {
        return asmDiskGroup;
    }

    @Override
    public ASMDiskGroup getFileSystemStore() {
        return asmDiskGroup;
    }

    @Override
    public void accept(Visitor visitor) {
        if (visitor.visitFileSystem(this)) {
            asmDiskGroup.accept(visitor);
        }
    }

    @Override
    public StorageComponentType getType() {
        return ASMStorageComponentType.ASM_FILE_SYSTEM;
    }
    
    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(this.asmDiskGroup);
    }

    @Override
    public boolean requiresCrashConsistentSnapshot() {
        // Returned unconditionally, whatever the disk group holds.
        return true;
    }

    @Override
    public String getAbsoluteIdentifier() {
        // Both identifiers come out the same, e.g. "+DATA" for group DATA, since the group's
        // absolute form already carries the plus sign.
        return asmDiskGroup.getAbsoluteIdentifier();
    }

    @Override
    public String getRelativeIdentifier() {
        return "+" + asmDiskGroup.getRelativeIdentifier();
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }

    public ASMFile getASMFile() {
        // Builds a fresh ASMFile from the "+NAME" identifier on each call rather than holding one.
        return new ASMFile(this.getAbsoluteIdentifier());
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(asmDiskGroup).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMFileSystem) {
            if (this == obj) {
                return true;
            }
            ASMFileSystem other = (ASMFileSystem) obj;
            return new EqualsBuilder().append(this.asmDiskGroup, other.asmDiskGroup).isEquals();
        } else {
            return false;
        }
    }

}
