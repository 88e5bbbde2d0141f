/*
 * Package-private marker interface that narrows StepConstructor to restore steps without adding
 * any members.
 */
package com.soltevo.snapfile.restore;

import com.soltevo.snapfile.steps.StepConstructor;

interface RestoreStepConstructor extends StepConstructor {
}
