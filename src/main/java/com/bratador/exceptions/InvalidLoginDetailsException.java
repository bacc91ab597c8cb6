package com.bratador.exceptions;

/**
* <summary>
* InvalidLoginDetailsException class is an exception that gets thrown when invalid login details
* are given.
* </summary>
*/
public class InvalidLoginDetailsException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Carries no message or cause; the exception type alone signals the condition.
	 */
	public InvalidLoginDetailsException() {

	}
}
