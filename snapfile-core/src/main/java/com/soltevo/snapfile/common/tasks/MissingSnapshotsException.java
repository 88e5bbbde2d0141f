/*
 * Unchecked exception whose localized message names every missing snapshot, joined by a comma and
 * a space. Example: paths x and y appear as the list x, y.
 */
package com.soltevo.snapfile.common.tasks;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.snapfile.logging.MsgKey;

import java.util.Collection;

public class MissingSnapshotsException extends RuntimeException
{
  public MissingSnapshotsException(Collection<String> missingSnapshotNames)
  {
    super(MessageBundle.localizeMessage(MsgKey.RESTORE_MISSING_SNAPSHOTS, new Object[] {
        CollectionUtils.collectionToString(missingSnapshotNames, ", ")
    }));
  }
}
