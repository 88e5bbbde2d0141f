/*
 * Replacement of the maker's Oracle library's message keys, written from the project's callers.
 */
package com.soltevo.oracle.logging;

import com.soltevo.common.logging.Bundle;
import com.soltevo.common.logging.MessageKey;

/**
 * Defines message keys of the Oracle library.
 */
@Bundle("oracle-asm")
public enum MsgKey implements MessageKey {
    ASMLIB_UNKNOWN_A_S_M_LIB_DISK("asmlib.unknownASMLibDisk");

    private final String key;

    private MsgKey(final String key) {
        this.key = key;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPropertyName() {
        return this.key;
    }
}
