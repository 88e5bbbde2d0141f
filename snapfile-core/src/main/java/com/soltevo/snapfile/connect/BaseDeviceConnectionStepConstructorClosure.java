/*
 * Declares an empty package-private class with no members.
 */
package com.soltevo.snapfile.connect;

class BaseDeviceConnectionStepConstructorClosure {}
