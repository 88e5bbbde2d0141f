package com.soltevo.snapfile.snapdrive.dataset.management;

import com.soltevo.common.logging.MessageBundle;
import com.soltevo.snapfile.logging.MsgKey;

/**
 * Exception thrown when setting protection policy would lead to a protection policy change, which is not allowed.
 */
public class ProtectionPolicyAlreadySetException extends RuntimeException {
    public ProtectionPolicyAlreadySetException(String datasetName, String existingProtectionPolicy, String newProtectionPolicy) {
        // The message gets dataset, new policy, then existing policy, unlike the constructor's
        // order; its placeholders depend on this order.
        super(MessageBundle.localizeMessage(MsgKey.DATASET_PROTECTION_POLICY_CHANGE, new Object[] {datasetName, 
                                                                                                   newProtectionPolicy,
                                                                                                   existingProtectionPolicy}));
    }
}
