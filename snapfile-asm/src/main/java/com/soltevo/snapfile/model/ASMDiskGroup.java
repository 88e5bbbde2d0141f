/*
 * Groups a set of ASM disks under an upper-cased name and a group number, acting as the store
 * beneath an ASM file system. Visiting a group visits each member disk in turn, and its diskward
 * components are those same disks. The absolute identifier is the name with a leading plus sign.
 */
package com.soltevo.snapfile.model;

import com.soltevo.snapfile.api.ASMStorageComponentType;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMDiskGroup implements FileSystemStore {

    private Set<ASMDisk> asmDisks;

    private long groupNumber;

    private String name;

    public ASMDiskGroup(String diskGroupName, long groupNumber, Set<ASMDisk> asmDisks) {
        // Upper-casing makes "data" and "DATA" the same group, so getAbsoluteIdentifier gives
        // "+DATA" for both; a null name throws here.
        this.name = diskGroupName.toUpperCase();
        this.groupNumber = groupNumber;
        // The given set is stored by reference and returned by getASMDisks, so later changes to it
        // also change equals and hashCode.
        this.asmDisks = asmDisks;
    }

    public String getName() {
        return name;
    }

    public long getGroupNumber() {
        return groupNumber;
    }

    public Set<ASMDisk> getASMDisks() {
        return asmDisks;
    }

    @Override
    public void accept(Visitor visitor) {
        for (ASMDisk asmDisk : asmDisks) {
            asmDisk.accept(visitor);
        }
    }

    @Override
    public StorageComponentType getType() {
        return ASMStorageComponentType.ASM_DISKGROUP;
    }
    
    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return this.asmDisks;
    }

    @Override
    public String getAbsoluteIdentifier() {
        return "+" + name;
    }

    @Override
    public String getRelativeIdentifier() {
        return name;
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        return getAbsoluteIdentifier().equals(identifier);
    }

    @Override
    public int hashCode() {
        // The group number is left out of both hash and equality, so two groups with the same name
        // and disks are equal whatever their numbers.
        return new HashCodeBuilder().append(name).append(asmDisks).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMDiskGroup) {
            if (this == obj) {
                return true;
            }
            ASMDiskGroup other = (ASMDiskGroup) obj;
            return new EqualsBuilder().append(this.name, other.name).append(this.asmDisks, other.asmDisks).isEquals();
        } else {
            return false;
        }
    }
}
