/*
 * Marker type for restore steps; it declares no members of its own.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.model.StorageComponent;

interface TerminalRestoreStep<T extends StorageComponent, U> extends RestoreStep<T, U>
{
}
