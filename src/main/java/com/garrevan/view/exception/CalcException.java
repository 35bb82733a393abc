package com.garrevan.view.exception;

public class CalcException extends CloudWindowException {
	private static final long serialVersionUID = 1L;
	/**
	 * Constructs a {@link CalcException} for the given expression.
	 * @param express  the expression that failed.
	 */
	public CalcException(String express) {
		super("Calc express "+express+" exception.");
	}

}
