package com.melrerel;

/**
 * Thrown when a resource the SDK needs is missing; type and id name the resource.
 */
public class IdentifierNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Both fields are public and mutable and hold whatever was passed, null included.
	 */
	public String type;
	public String id;

	public IdentifierNotFoundException(String message, String type, String id) {
		super(message);
		this.type = type;
		this.id = id;
	}
}
