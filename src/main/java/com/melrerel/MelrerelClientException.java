package com.melrerel;

/**
 * Thrown when the SDK has no client to reach the push server with.
 */
public class MelrerelClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public MelrerelClientException() {
		super("Melrerel client is not set");
	}
}
