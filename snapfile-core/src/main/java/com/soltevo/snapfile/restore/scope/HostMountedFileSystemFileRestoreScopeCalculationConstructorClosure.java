/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.soltevo.snapfile.restore.scope;

class HostMountedFileSystemFileRestoreScopeCalculationConstructorClosure {
}
