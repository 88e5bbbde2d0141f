package com.soltevo.snapfile.restore.scope;

import java.util.Collection;

/**
 * <code>RestoreScope</code> lists the possible types of restore scopes for physical resources in a structure.
 * There are 5 possible scopes:
 *
 * <dl>
 * <dt>full</dt><dd>This structure may be fully restored
 * <dt>revertible</dt><dd>This structure may be reverted to using the snapshot</dd>
 * <dt>empty</dt><dd>This device does not support the restore mechanism and will be empty</dd>
 * <dt>non-revertible</dt><dd>Cannot be reverted because one of the parents is not reverting</dd>
 * <dt>partial</dt><dd>This structure may not be reverted as a whole but some contained components will be reverted</dd>
 * </dl>
 *
 * Only FULL and REVERTIBLE do not prevent a full restore.
 */
public enum RestoreScope {
    /**
     * The flag records whether the scope blocks a full restore. Only FULL and REVERTIBLE leave it
     * false.
     */
    FULL(false),
    REVERTIBLE(false),
    PARTIAL(true),
    NON_REVERTIBLE(true),
    EMPTY(true);

    private final boolean preventsFullRestore;

    RestoreScope(boolean preventsFullRestore) {
        this.preventsFullRestore = preventsFullRestore;
    }

    public boolean preventsFullRestore() {
        return preventsFullRestore;
    }

    /**
     * Merge the set of restore scopes according to the rules imposed
     * by <code>StorageComponent</code> containment.
     */
    public static RestoreScope merge(Collection<RestoreScope> scopes) {
        // Precedence is PARTIAL, then NON_REVERTIBLE, then EMPTY, then FULL, then REVERTIBLE.
        // NON_REVERTIBLE or EMPTY mixed with FULL gives PARTIAL, but mixed with REVERTIBLE they
        // win outright. Example: {REVERTIBLE, EMPTY} gives EMPTY.
        if (scopes.contains(PARTIAL)) {
            return RestoreScope.PARTIAL;
        } else if (scopes.contains(NON_REVERTIBLE)) {
            if (scopes.contains(FULL)) {
                return RestoreScope.PARTIAL;
            } else {
                return RestoreScope.NON_REVERTIBLE;
            }
        } else if (scopes.contains(EMPTY)) {
            if (scopes.contains(FULL)) {
                return RestoreScope.PARTIAL;
            } else {
                return RestoreScope.EMPTY;
            }
        } else if (scopes.contains(FULL)) {
            return RestoreScope.FULL;
        } else if (scopes.contains(REVERTIBLE)) {
            return RestoreScope.REVERTIBLE;
        } else {
            // An empty collection, or one holding only nulls, merges to FULL.
            return RestoreScope.FULL;
        }
    }
}
