/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.soltevo.snapfile.connect;

class HostMountedFileSystemConnectionStepConstructorClosure {
}
