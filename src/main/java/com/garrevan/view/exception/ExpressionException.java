package com.garrevan.view.exception;

public class ExpressionException extends CloudWindowException {
	private static final long serialVersionUID = 1L;
	/**
	 * Constructs a {@link ExpressionException} with a fixed detail message.
	 */
	public ExpressionException() {
		super("Expression error.");
	}

}
