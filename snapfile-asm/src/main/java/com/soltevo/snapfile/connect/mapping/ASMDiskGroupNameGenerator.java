package com.soltevo.snapfile.connect.mapping;

import com.soltevo.snapfile.api.connect.mapping.ConnectMappings;
import com.soltevo.snapfile.model.ASMDiskGroup;
import com.soltevo.snapfile.model.Snapshot;
import com.soltevo.snapfile.model.StorageComponent;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Generates the names/identifiers for the connected {@link ASMDiskGroup}.
 */
@Component
@Scope("operation")
class ASMDiskGroupNameGenerator extends AbstractDateNameGenerator<ASMDiskGroup> {

    private static final int ASM_DISKGROUP_NAME_LIMIT = 30;

    /** {@inheritDoc} */
    public boolean canGenerateName(StorageComponent sourceComponent) {
        // Only ASM disk groups are named by this generator.
        return sourceComponent instanceof ASMDiskGroup;
    }

    /**
     * Generates a diskgroup name at the connection site, names must comply with ASM limitations,
     * so the name generated may be different from the source diskgroup's name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String generateConnectedName(ConnectMappings mappings, ASMDiskGroup sourceASMDiskGroup, Snapshot snapshot) {
        final String dateGeneratedName = super.generateConnectedName(mappings, sourceASMDiskGroup, snapshot);
        // The limit is checked before the "+" prefix is added, so a 30-character name yields a
        // 31-character result, always upper case.
        if (dateGeneratedName.length() <= ASM_DISKGROUP_NAME_LIMIT) {
            return "+" + dateGeneratedName.toUpperCase();
        }

        // Longer names fall back to a timestamp-based name that no longer carries the source name.
        return "+SM_DG_" + System.currentTimeMillis();
    }

    /** {@inheritDoc} */
    @Override
    protected String getIdentifier(final ASMDiskGroup sourceComponent) {
        return sourceComponent.getRelativeIdentifier();
    }

}
