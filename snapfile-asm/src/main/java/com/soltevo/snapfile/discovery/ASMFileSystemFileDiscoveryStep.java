/*
 * Discovers individual files stored in ASM by checking their paths against one snapshot of the
 * local ASM file system state. The snapshot is queried once per step instance through
 * getASMFileSystemState, then shared by exists, map and construct. Files created after that first
 * query are therefore not seen by the same instance, while the prototype scope gives each bean
 * lookup a fresh one. map links each known file to the file system of its disk group, and
 * construct reads the file number and type from the same snapshot.
 */
package com.soltevo.snapfile.discovery;

import com.soltevo.common.spring.lazilyautowire.LazilyAutowired;
import com.soltevo.oracle.asm.ASMFile;
import com.soltevo.oracle.asm.ASMFileInfo;
import com.soltevo.oracle.asm.ASMFileSystemState;
import com.soltevo.oracle.asm.LocalASMInstance;
import com.soltevo.snapfile.model.ASMFileSystem;
import com.soltevo.snapfile.model.ASMFileSystemFile;
import com.soltevo.snapfile.model.DefiniteIdentifier;
import com.soltevo.snapfile.model.IndefiniteIdentifier;
import com.soltevo.snapfile.steps.Priority;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
class ASMFileSystemFileDiscoveryStep extends OneToOneDiscoveryStep<ASMFileSystemFile, ASMFileSystem> {

    @LazilyAutowired
    private LocalASMInstance localASMInstance;

    /** Cached file system state, queried on first use. */
    private ASMFileSystemState asmFileSystemState;

    /** {@inheritDoc} */
    public Class<ASMFileSystemFile> getDiscoverableClass() {
        return ASMFileSystemFile.class;
    }

    /**
     * ASMFileSystemFiles are uniquely identified by their file path
     * 
     * {@inheritDoc}
     */
    public boolean exists(final DefiniteIdentifier<ASMFileSystemFile> identifier, final DiscoverySession discoverySession) {
        ASMFile asmFile = new ASMFile(identifier.getString());
        return getASMFileSystemState().exists(asmFile);
    }

    /**
     * The query is deferred until first use, so an instance that is never asked anything never
     * queries the ASM instance.
     */
    private ASMFileSystemState getASMFileSystemState() {
        if (asmFileSystemState == null) {
            asmFileSystemState = localASMInstance.queryFileSystemState();
        }
        return asmFileSystemState;
    }

    @Override
    protected ASMFileSystemFile construct(DefiniteIdentifier<ASMFileSystemFile> identifier, ASMFileSystem asmFileSystem, DiscoverySession discoverySession) {
        ASMFile asmFile = new ASMFile(identifier.getString());
        // The number and type come from the same cached state that exists and map consulted, so
        // all three agree on which files are present.
        ASMFileInfo asmFileInfo = getASMFileSystemState().getASMFileInfo(asmFile);
        return new ASMFileSystemFile(asmFile, asmFileInfo.getFileNumber(), asmFileInfo.getType(), asmFileSystem);
    }

    /**
     * The corresponding {@link ASMFileSystem} is identified by the ASMDiskGroup which hosts it.
     * 
     * {@inheritDoc}
     */
    @Override
    protected Map<DefiniteIdentifier<ASMFileSystemFile>, IndefiniteIdentifier<ASMFileSystem>> map(final Set<DefiniteIdentifier<ASMFileSystemFile>> identifiers, final DiscoverySession discoverySession) {
        Map<DefiniteIdentifier<ASMFileSystemFile>, IndefiniteIdentifier<ASMFileSystem>> map = new HashMap<DefiniteIdentifier<ASMFileSystemFile>, IndefiniteIdentifier<ASMFileSystem>>();
        for (DefiniteIdentifier<ASMFileSystemFile> identifier : identifiers) {
            String filePath = identifier.getString();
            // Only paths beginning with "+" count as ASM paths. "+DATA/orcl/system.dbf" is
            // considered, while "/u01/system.dbf" is skipped and gets no entry.
            if (filePath.startsWith("+")) {
                ASMFile asmFile = new ASMFile(filePath);
                if (getASMFileSystemState().exists(asmFile)) {
                    // The key is the disk group's absolute path, the form
                    // ASMFileSystemDiscoveryStep reads. A file under "+DATA" maps to the file
                    // system for the +DATA path.
                    map.put(identifier, new DefiniteIdentifier<ASMFileSystem>(asmFile.getDiskGroup().getAbsolutePath(), ASMFileSystem.class));
                }
            }
        }
        return map;
    }

    /** {@inheritDoc} */
    @Override
    public Priority getPriority() {
        return Priority.HIGH;
    }

}
