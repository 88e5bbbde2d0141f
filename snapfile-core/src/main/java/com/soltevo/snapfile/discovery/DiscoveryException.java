/*
 * Unchecked exception for discovery failures. The class and its constructors are not public, so
 * only code in this package creates it, and callers elsewhere see a RuntimeException.
 */
package com.soltevo.snapfile.discovery;

@SuppressWarnings("serial")
class DiscoveryException extends RuntimeException {

	protected DiscoveryException() {
	}

	protected DiscoveryException(String message, Throwable cause) {
		super(message, cause);
	}

	protected DiscoveryException(String message) {
		super(message);
	}

	protected DiscoveryException(Throwable cause) {
		super(cause);
	}

}
