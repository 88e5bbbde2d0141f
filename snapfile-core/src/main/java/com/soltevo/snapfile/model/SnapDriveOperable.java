package com.soltevo.snapfile.model;

/**
 * Adds no methods; it only tags which storage components qualify.
 */
public interface SnapDriveOperable extends StorageComponent {
	/* Empty, so all operations are inherited from StorageComponent */
}
