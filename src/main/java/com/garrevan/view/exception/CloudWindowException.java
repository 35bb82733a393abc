package com.garrevan.view.exception;

public class CloudWindowException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a {@link CloudWindowException} without detail message.
	 */
	public CloudWindowException() {
		super();
	}

	/**
	 * Constructs a {@link CloudWindowException} with the specified detail message.
	 * @param message  the detail message.
	 */
	public CloudWindowException(String message) {
		super(message);
	}

}
