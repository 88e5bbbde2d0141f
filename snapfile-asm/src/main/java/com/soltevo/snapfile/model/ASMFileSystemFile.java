/*
 * Describes one file stored in an ASM file system, pairing its ASMFile with a file number and an
 * Oracle file type. Path and identifiers are delegated to the ASMFile, while the owning file
 * system supplies the disk-group number used to build a compound file number. A visitor sees the
 * file first and, if visitFileSystemFile returns true, carries on into the file system and from
 * there to its group and disks.
 */
package com.soltevo.snapfile.model;

import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.database.OracleFileType;
import com.soltevo.snapfile.api.ASMStorageComponentType;
import com.soltevo.snapfile.api.StorageComponentType;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class ASMFileSystemFile implements FileSystemFile<ASMFileSystem> {

    private ASMFile asmFile;

    // within ASM, file numbers are only unique within a disk group
    private long fileNumber;

    private OracleFileType oracleFileType;

    private ASMFileSystem asmFileSystem;
    
    public ASMFileSystemFile(ASMFile file, long fileNumber, OracleFileType oracleFileType, ASMFileSystem asmFileSystem) {
        this.asmFile = file;
        this.fileNumber = fileNumber;
        this.asmFileSystem = asmFileSystem;
        this.oracleFileType = oracleFileType;
    }

    public ASMFile getASMFile() {
        return asmFile;
    }

    public long getFileNumber() {
        return fileNumber;
    }

    public long getCompoundFileNumber() {
        // Puts the group number above the low 24 bits that hold the file number, the same layout
        // ASMDisk reads its disk number from; group 2, file 256 gives 2 × 16777216 + 256 =
        // 33554688. File numbers must stay below 16777216 to keep the two parts apart.
        return (asmFileSystem.getASMDiskGroup().getGroupNumber() << 24) + fileNumber;
    }

    public String getUniqueKey() {
        return asmFile.getUniqueKey(getFileNumber());
    }

    public OracleFileType getOracleFileType() {
        return oracleFileType;
    }

    @Override
    public ASMFileSystem getFileSystem() {
        return asmFileSystem;
    }

    @Override
    public String getPathWithinFileSystem() {
        return asmFile.getPathWithinDiskGroup();
    }

    @Override
    public String getAbsoluteIdentifier() {
        return asmFile.getAbsolutePath();
    }

    @Override
    public String getRelativeIdentifier() {
        return getPathWithinFileSystem();
    }

    @Override
    public StorageComponentType getType() {
        return ASMStorageComponentType.ASM_FILE;
    }

    @Override
    public boolean isIdentifiedBy(String identifier) {
        // Matching goes through ASMFile equality on a new ASMFile built from the identifier, not a
        // string comparison with getAbsoluteIdentifier.
        return asmFile.equals(new ASMFile(identifier));
    }

    @Override
    public Set<? extends StorageComponent> getDiskwardComponents() {
        return Collections.singleton(this.asmFileSystem);
    }

    @Override
    public void accept(Visitor visitor) {
        if (visitor.visitFileSystemFile(this)) {
            asmFileSystem.accept(visitor);
        }
    }

    @Override
    public int hashCode() {
        // File number and Oracle file type take no part in equality or hashing; only the ASMFile
        // and owning file system count.
        return new HashCodeBuilder().append(asmFileSystem).append(asmFile).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASMFileSystemFile) {
            if (this == obj) {
                return true;
            }
            ASMFileSystemFile other = (ASMFileSystemFile) obj;
            return new EqualsBuilder().append(this.asmFile, other.asmFile).append(this.asmFileSystem, other.asmFileSystem)
                    .isEquals();
        } else {
            return false;
        }
    }

}
